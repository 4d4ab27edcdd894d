package com.peldevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.peldevo.mobile.activity.HomeActivity;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.service.CacheService;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsDefaultSectionsWithCovers() {
        HomeActivity home = startHome(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        waitFor("the section covers", () -> rowTexts(list).size() == 3 && rowTexts(list).get(2).endsWith("| 10 |"));
        List<String> rows = rowTexts(list);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Android开发"));
        assertTrue(rows.get(0), rows.get(0).contains("摘要") && rows.get(0).endsWith("| 20 |"));
        // the start also caches the section groups for Add sections
        waitFor("the section groups", () -> CacheService.unserializeSectionGroupList(home) != null);
        List<SectionGroup> groups = CacheService.unserializeSectionGroupList(home);
        assertEquals("社交网络", groups.get(0).getTitle());
        assertEquals(3, groups.get(1).getSubList().size());
    }
}
