/*
 * Fills a social section's list through ItemService. The first page uses the stored timeline, and
 * older pages use the last shown item's id as the cursor. The rest of the list behaviour is
 * inherited from ItemListActivity.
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
import com.peldevo.mobile.service.ItemService;

import java.util.ArrayList;

/**
 * Timeline of a social section. It keeps the refresh header of ItemListActivity and shows the
 * authors' avatars. The publish button in the title bar is set up by ItemListActivity.
 */
public class TweetListActivity extends ItemListActivity {

    /**
     * Shows the stored timeline first, and fetches from the network only when nothing is stored.
     */
    @Override
    public ArrayList<Item> loadFirst(Section currentSection) throws XGException {
        return ItemService.loadFirstFromDB(currentSection, this);
    }

    /**
     * Loads the page older than the last item shown.
     */
    @Override
    public ArrayList<Item> loadMore(Section currentSection,
            ItemListAdapter listAdapter) throws XGException {
        // The adapter's last item id is the cursor, so each call continues from the bottom row
        // currently shown.
        return ItemService.loadMore(currentSection,
                listAdapter.getLastItemId(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_tweet_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reuses the inherited refresh(); any other item id is passed on to
        // ItemListActivity.
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            refresh();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean isShowAvatar() {
        // Returning true makes the inherited list show an author avatar on each row.
        return true;
    }
}
