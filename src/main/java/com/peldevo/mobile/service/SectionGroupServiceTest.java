/*
 * Calls searchSection against the live service with the keyword "android" and passes only if at
 * least one section comes back, so network access is required.
 */
package com.peldevo.mobile.service;

import android.test.AndroidTestCase;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.SectionGroup;

import java.util.List;

public class SectionGroupServiceTest extends AndroidTestCase {

    public void testSearchSection() throws XGException {
        List<SectionGroup> sectionGroupList = SectionGroupService.searchSection(
                "android", getContext());
        assertTrue(sectionGroupList.size() > 0);
    }
}
