/*
 * Clears cached data when the app version changes: the section group cache always goes; a
 * preVersionCode of -1 also drops the cached section list and installs the non-empty default one,
 * and an upgrade from below 7 to exactly 7 writes the unserialized list back through
 * SectionService when there is one.
 */
package com.peldevo.mobile.service;

import android.content.Context;

import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.util.FileUtils;

import java.util.ArrayList;

public class Update {
	public static void doUpdate(int newVersionCode, int preVersionCode,
			Context context) {
		// 任何情况下都要清除的cache
		FileUtils.delFile(CacheService.getSectionGroupPath(context));
		if (preVersionCode == -1) {
			FileUtils.delFile(CacheService.getSectionListPath(context));
			ArrayList<Section> defaultSections = SectionService
					.getDefaultSectionList(context);
			if (!defaultSections.isEmpty()) {
				SectionService.replaceSectionList(defaultSections, context);
			}
		} else if (preVersionCode < 7 && newVersionCode == 7) {
			ArrayList<Section> oldSectionList = CacheService
					.unserializeSectionList(context);
			if (oldSectionList != null) {
				SectionService.replaceSectionList(oldSectionList, context);
			}
		}
	}
}
