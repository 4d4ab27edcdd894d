package com.peldevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.peldevo.mobile.activity.HomeActivity;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsDefaultSectionsWithCovers() {
        HomeActivity home = startHome(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        waitFor("the section covers", () -> rowTexts(list).size() == 3 && rowTexts(list).get(2).endsWith("| 10 |"));
        List<String> rows = rowTexts(list);
        System.out.println(rows);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Android开发"));
    }
}
