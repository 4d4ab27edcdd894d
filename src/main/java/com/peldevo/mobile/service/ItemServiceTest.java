/*
 * Integration test that forwards a fixed PELDEVO item through ItemService.forwardStatus, which
 * makes a real request. It passes only if the server reports result true.
 */
package com.peldevo.mobile.service;

import android.test.AndroidTestCase;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.SectionType;

public class ItemServiceTest extends AndroidTestCase {
	
	public void testForwardStatus() throws XGException {
		Item item = new Item();
		item.setSectionId("1000017");
		item.setItemId("6328864");
		item.setSectionType(SectionType.PELDEVO);
		boolean result = ItemService.forwardStatus(item, "forward test", getContext());
		assertTrue(result);
	}
}
