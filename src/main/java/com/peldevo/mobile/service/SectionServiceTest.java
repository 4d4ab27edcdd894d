/*
 * Calls getDefaultSectionList against the live service. Request failures return an empty list, so
 * a network problem shows up as a failed assertion.
 */
package com.peldevo.mobile.service;

import android.test.AndroidTestCase;

import com.peldevo.mobile.model.Section;

import java.util.ArrayList;

public class SectionServiceTest extends AndroidTestCase {

    public void testGetDefaultSectionList() {
        ArrayList<Section> sectionList = SectionService.getDefaultSectionList(getContext());
        assertTrue(sectionList.size() > 0);
    }
}
