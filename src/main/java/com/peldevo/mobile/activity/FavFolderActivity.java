/*
 * Supplies the user's favorites to the shared ItemListActivity screen. The first page is read from
 * offset 0 and each further page from an offset equal to the rows already in the adapter. The
 * screen has no header view, shows avatars, and builds its own FAVORITE Section instead of reading
 * one.
 */
package com.peldevo.mobile.activity;

import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.adapter.ItemListAdapter;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.ItemService;

import java.util.ArrayList;

public class FavFolderActivity extends ItemListActivity {

	public ArrayList<Item> loadFirst(Section section)
			throws XGException {
		return ItemService.getFavItemList(0, this);
	}

	public ArrayList<Item> loadMore(Section section,
			ItemListAdapter listAdapter) throws XGException {
		// For example, with 20 rows loaded, the next request starts at offset 20. The section
		// argument is not used.
		return ItemService.getFavItemList(listAdapter.getCount(), this);
	}

	public boolean includeHeaderView() {
		return false;
	}

	public Section obtainCurrentSection() {
		Section section = new Section();
		section.setTitle(this.getResources().getString(R.string.my_favorite));
		section.setType(SectionType.FAVORITE);
		return section;
	}
	
	public boolean isShowAvatar() {
		return true;
	}
}
