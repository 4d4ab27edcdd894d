/*
 * List screen for a beings section. The first page comes from ItemService.loadFirst, and each
 * further page comes from ItemService.loadMore. The options menu offers download and refresh, and
 * the list shows no header view and no avatars.
 */
package com.peldevo.mobile.activity;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.adapter.ItemListAdapter;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.service.DownloadManager;
import com.peldevo.mobile.service.ItemService;

import java.util.ArrayList;

public class BeingsItemListActivity extends ItemListActivity {

  @Override
  public ArrayList<Item> loadFirst(Section currentSection) throws XGException {
    return ItemService.loadFirst(currentSection, this);
  }

  @Override
  public ArrayList<Item> loadMore(Section currentSection,
      ItemListAdapter listAdapter) throws XGException {
    // The adapter's last item id serves as the paging cursor, so each request continues after the
    // last row already shown.
    return ItemService.loadMore(currentSection,
        listAdapter.getLastItemId(), this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_beings_list, menu);
    return true;
  }

  @Override
  public boolean includeHeaderView() {
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_download:
      // currentSection is inherited from ItemListActivity; DownloadManager is asked to fetch that
      // whole section.
      downloadSection();
      break;
    case R.id.menu_refresh:
      refresh();
      break;
    default:
      break;
    }
    // Returns true for every item, unknown ids included.
    return true;
  }

  private void downloadSection() {
    DownloadManager.getInstance(this).downloadSection(currentSection);
  }

  @Override
  public boolean isShowAvatar() {
    return false;
  }
}
