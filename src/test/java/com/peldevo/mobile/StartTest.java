package com.peldevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.peldevo.mobile.activity.HomeActivity;
import com.peldevo.mobile.dao.SectionDao;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.service.SectionService;
import com.peldevo.mobile.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsDefaultSectionsWithCovers() {
        HomeActivity home = startHome(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        // Waits for three rows and for the third row's count, so the asserts below see loaded
        // covers.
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

    @Test
    public void upgradeReplacesTheStoredSectionsWithTheOldList() {
        // an install of version 5: its section list kept in sections.dat, and a row it no longer lists
        ArrayList<Section> old = SectionService.getDefaultSectionList(context);
        // Two sections are kept in sections.dat and the third is stored only in the database, with
        // first_init_flag set to true before Home starts.
        Section dropped = old.remove(2);
        SectionDao.insertSection(dropped, 0, context);
        FileUtils.serializeObject(CacheService.getSectionListPath(context), old);
        Config.saveBoolPreference("first_init_flag", true, context);
        HomeActivity home = startHome(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        // Read without waiting: the two rows from the stored list are there at once and the
        // database row is not listed; only the covers load later.
        List<String> rows = rowTexts(list);
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("互联网新闻"));
        waitFor("the section covers", () -> rowTexts(list).get(1).endsWith("| 12 |"));
    }
}
