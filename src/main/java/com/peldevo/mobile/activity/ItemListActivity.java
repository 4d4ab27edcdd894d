/*
 * Abstract list screen for the items of one Section taken from the launching intent. onCreate
 * builds the title bar, an empty view, an optional tap-to-refresh header and a tap-for-more
 * footer, then starts the first load. Every load runs in TweetListTask, which picks loadFirst,
 * ItemService.loadNew or loadMore by mode and, back on the UI thread, creates the adapter once and
 * later replaces or appends its items. Subclasses supply the avatar flag and both loaders, and may
 * drop the header through includeHeaderView. Item taps open DetailActivity with the adapter's id
 * lists, and long presses offer forward, comment, favourite and share actions, with favourites
 * going through FavTask.
 */
package com.peldevo.mobile.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.adapter.ItemListAdapter;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.service.ItemService;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.util.IntentUtils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ItemListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Load modes passed to TweetListTask; any value other than refresh or more is handled as a
	 * first load.
	 */
	public static final int MODE_FIRST = 0;
	public static final int MODE_REFRESH = 1;
	public static final int MODE_MORE = 2;

	/**
	 * Request code used to start DetailActivity; onActivityResult reads the read-state map that
	 * screen returns.
	 */
	public static int DETAIL_CODE = 0x000003;

	/**
	 * Read from the intent in onCreate and used by the title, the loaders and the detail screen,
	 * so it must not be null.
	 */
	Section currentSection;
	/**
	 * Cached from includeHeaderView so every position conversion below agrees with whether a
	 * header row was actually added to the list.
	 */
	boolean hasHeaderView;

	ListView listView;
	/**
	 * 更多footer
	 */
	private View footerView;
	private TextView footerTextView;
	private View footerProgressView;

	/**
	 * 刷新header
	 */
	private View headerView;
	private TextView headerTextView;
	private View headerProgressView;

	private ProgressBar emptyProgressBar;
	private TextView emptyTextView;

	/**
	 * Null until the first successful load; TweetListTask.onPostExecute creates it, and later
	 * loads update it in place.
	 */
	ItemListAdapter listAdapter;

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_list);

		// Both values must be set before the view setup below, which reads them.
		hasHeaderView = includeHeaderView();
		currentSection = obtainCurrentSection();

		View titleLayout = findViewById(R.id.common_title);
		titleLayout.setOnClickListener(this);
		ImageView logoImageView = (ImageView) findViewById(R.id.title_logo);
		// A remote image is loaded with the default avatar as placeholder; otherwise the section's
		// bundled drawable is shown.
		if (currentSection.getImage() != null) {
			ImageLoader.start(currentSection.getImage(), logoImageView,
					getResources().getDrawable(R.drawable.avatar_default));
		} else {
			logoImageView.setImageResource(currentSection.getLocalImage());
		}
		logoImageView.setVisibility(View.VISIBLE);
		TextView titleNameTextView = (TextView) findViewById(R.id.title_name);
		titleNameTextView.setText(currentSection.getTitle());
		SectionManager sectionManager = SectionManager.getInstance(this);
		// The compose button appears only for weibo-type sections once a social section has been
		// added; its clicks reach onClick under R.id.title_image.
		if (sectionManager.isSocialSectionAdded()
				&& currentSection.getType().isWeibo()) {
			ImageView postStatusImageView = (ImageView) findViewById(R.id.title_image);
			postStatusImageView.setImageResource(R.drawable.news_pub);
			postStatusImageView.setVisibility(View.VISIBLE);
			postStatusImageView.setOnClickListener(this);
		}

		listView = (ListView) findViewById(R.id.item_list);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// The empty view is added to the list's parent so the list can show it in its own place
		// while the adapter has no rows; its spinner keeps showing until a load comes back empty.
		View emptyView = layoutInflater.inflate(R.layout.empty_view, null);
		((ViewGroup) listView.getParent()).addView(emptyView);
		emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
		emptyProgressBar = (ProgressBar) emptyView
				.findViewById(R.id.empty_progress);
		listView.setEmptyView(emptyView);

		// The header occupies list position 0, which is why item and context-menu positions are
		// shifted down by one when it is present.
		if (hasHeaderView) {
			headerView = layoutInflater.inflate(R.layout.header_view, null);
			headerTextView = (TextView) headerView.findViewById(R.id.header_text);
			headerProgressView = headerView.findViewById(R.id.header_progress);
			listView.addHeaderView(headerView);
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refresh();
				}
			});
		}

		footerView = layoutInflater.inflate(R.layout.footer_view, null);
		footerTextView = (TextView) footerView.findViewById(R.id.footer_text);
		footerTextView.setText("更多");
		footerProgressView = footerView.findViewById(R.id.footer_progress);
		listView.addFooterView(footerView);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the footer keeps a second more-load from starting until onPostExecute
				// enables it again.
				footerView.setEnabled(false);
				new TweetListTask(MODE_MORE).execute();
			}
		});

		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		// No adapter is set during this first load, so the empty view with its spinner is what the
		// user sees meanwhile.
		new TweetListTask(MODE_FIRST).execute();
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.common_title:
			// Tapping the title bar scrolls the list back to its top.
			listView.setSelection(0);
			break;
		case R.id.title_image:
			Intent intent = new Intent(this, NewsPubActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Converts a list position to an adapter index; with a header the first item is at
		// position 1, giving index 0.
		int itemIndex = hasHeaderView ? position - 1 : position;
		Intent intent = new Intent();
		intent.setClass(this, DetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("Position", itemIndex);
		// The detail screen gets the full id lists plus the tapped index so it can page through
		// neighbouring items.
		bundle.putStringArrayList("ItemIdList", listAdapter.getItemIdList());
		bundle.putStringArrayList("SectionIdList", listAdapter.getSectionIdList());
		bundle.putSerializable("CurrentSection", currentSection);

		intent.putExtras(bundle);
		startActivityForResult(intent, DETAIL_CODE);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.operation);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_item_list_context, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Same header offset as in onItemClick, so the menu is built for the item under the long
		// press.
		int position = info.position;
		if (hasHeaderView) {
			position--;
		}
		Item item = (Item) listAdapter.getItem(position);
		// Only the action opposite to the item's current state stays in the menu.
		if (item.isFav()) {
			menu.removeItem(R.id.menu_context_favorite);
		} else {
			menu.removeItem(R.id.menu_context_unfavorite);
		}
	}

	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		int position = info.position;
		if (hasHeaderView) {
			position--;
		}
		Item item = (Item) listAdapter.getItem(position);
		// Each action works on the long-pressed item; favourite changes run asynchronously through
		// favItem.
		switch (menuItem.getItemId()) {
		case R.id.menu_context_forward:
			IntentUtils.startForwardActivity(item, this);
			break;
		case R.id.menu_context_comment:
			IntentUtils.startCommentActivity(item, this);
			break;
		case R.id.menu_context_favorite:
			favItem(true, item);
			break;
		case R.id.menu_context_unfavorite:
			favItem(false, item);
			break;
		case R.id.menu_context_share:
			IntentUtils.callSystemShare(item.getShareTitle(), item
					.getShareContent(), this);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(menuItem);
	}

	protected void onResume() {
		super.onResume();

		// The hide-status-bar preference is applied on every resume, so a change made on another
		// screen takes effect on return.
		boolean status = Config.getBoolPreference(Config.IS_STATE_HIDDEN, this);
		if (status) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 or a missing result intent leaves the list as it is; otherwise the
		// returned read states are passed to the adapter.
		if (requestCode == 0 || data == null) {
			return;
		}
		HashMap<Integer, Boolean> itemReadMap = (HashMap<Integer, Boolean>) data
				.getSerializableExtra("ItemReadMap");
		listAdapter.updateItemsRead(itemReadMap);
	}

	/**
	 * Loads one batch of items off the UI thread for the mode given at construction; an
	 * XGException is kept in exception instead of being thrown so onPostExecute can report it.
	 */
	class TweetListTask extends AsyncTask<Integer, Integer, ArrayList<Item>> {
		int mode;
		XGException exception = null;

		public TweetListTask(int mode) {
			this.mode = mode;
		}

		protected ArrayList<Item> doInBackground(Integer... params) {
			ArrayList<Item> result = null;
			try {
				// A refresh asks only for items newer than the first one shown; with no adapter
				// yet, that id is null.
				if (mode == MODE_REFRESH) {
					String firstItemId = null;
					if (listAdapter != null) {
						firstItemId = listAdapter.getFirstItemId();
					}
					result = ItemService.loadNew(currentSection, firstItemId,
							ItemListActivity.this);
				} else if (mode == MODE_MORE) {
					// The adapter is passed in so the subclass can work out where the next batch
					// starts.
					result = loadMore(currentSection,
							listAdapter);
				} else {
					result = loadFirst(currentSection);
				}
			} catch (XGException e) {
				this.exception = e;
			}
			return result;
		}

		protected void onPreExecute() {
			// Only refreshes mark the header busy and only more-loads mark the footer; a first
			// load changes neither row.
			if (mode == MODE_REFRESH && hasHeaderView) {
				headerTextView.setText("获取数据");
				headerProgressView.setVisibility(View.VISIBLE);
			} else if (mode == MODE_MORE) {
				footerTextView.setText("获取数据");
				footerProgressView.setVisibility(View.VISIBLE);
			}
			showProgress(true);
		}

		protected void onPostExecute(ArrayList<Item> result) {
			// Resets the row that onPreExecute marked busy and re-enables the header or footer
			// that refresh or the footer click disabled.
			if (mode == MODE_REFRESH && hasHeaderView) {
				headerTextView.setText("刷新");
				headerProgressView.setVisibility(View.GONE);
				headerView.setEnabled(true);
			} else if (mode == MODE_MORE) {
				footerTextView.setText("更多");
				footerProgressView.setVisibility(View.GONE);
				footerView.setEnabled(true);
			}
			showProgress(false);

			// On failure the error message is shown and the adapter is left untouched.
			if (exception != null) {
				Toast.makeText(ItemListActivity.this, exception.getMessage(),
						Toast.LENGTH_SHORT).show();
				// 初次加载失败，直接关闭
				if (mode == MODE_FIRST) {
					finish();
				}
			} else {
				// The first successful load of any mode creates the adapter; after that a
				// more-load appends and every other mode replaces the whole list.
				if (listAdapter == null) {
					// 初次加载
					listAdapter = getItemListAdapter(result);
					listView.setAdapter(listAdapter);
				} else {
					if (mode == MODE_MORE) {
						listAdapter.appendItemList(result);
					} else {
						// 刷新、重新加载
						listAdapter.setItemList(result);
					}
					listAdapter.notifyDataSetChanged();
				}
				// When a load leaves no rows, the empty view's spinner is swapped for the
				// no-content text.
				if (listAdapter.getCount() <= 0) {
					emptyTextView.setText(R.string.none_content);
					emptyProgressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The item's flag changes only after the service call reports success.
	 */
	public void favItem(boolean toFav, Item item) {
		new FavTask(toFav, item).execute();
	}

	/**
	 * Calls the favourite or unfavourite service for one item in the background, then on the UI
	 * thread updates the item's flag and shows a success or failure toast.
	 */
	class FavTask extends AsyncTask<String, Integer, Boolean> {
		boolean toFav;
		Item item;
		public FavTask(boolean toFav, Item item) {
			this.toFav = toFav;
			this.item = item;
		}

		protected Boolean doInBackground(String... params) {
			if (toFav) {
				return ItemService.favItem(item.getSectionId(), item.getItemId(), ItemListActivity.this);
			} else {
				return ItemService.unFavItem(item.getSectionId(), item.getItemId(), ItemListActivity.this);
			}
		}

		protected void onPostExecute(Boolean result) {
			if (!result) {
				if (toFav) {
					Toast.makeText(ItemListActivity.this, "收藏失败！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ItemListActivity.this, "取消收藏失败！", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Updating the item in place makes the next context menu offer the opposite
				// action.
				item.setFav(toFav);
				if (toFav) {
					Toast.makeText(ItemListActivity.this, "收藏成功！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ItemListActivity.this, "取消收藏成功！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Subclasses override this to drop the refresh header; onCreate reads it once.
	 */
	public boolean includeHeaderView() {
		return true;
	}

	/**
	 * Called after the first successful load; subclasses may override it to return another
	 * adapter.
	 */
	public ItemListAdapter getItemListAdapter(ArrayList<Item> itemList) {
		return new ItemListAdapter(itemList, this, isShowAvatar(),
				currentSection.getType());
	}

	/**
	 * The header stays disabled until the refresh task finishes, so taps on it cannot start
	 * overlapping refreshes.
	 */
	public void refresh() {
		if (hasHeaderView) {
			headerView.setEnabled(false);
		}
		new TweetListTask(MODE_REFRESH).execute();
	}

	/**
	 * Subclasses may override this to supply the section another way; the result must not be null.
	 */
	public Section obtainCurrentSection() {
		return (Section) getIntent().getSerializableExtra("CurrentSection");
	}

	/**
	 * 是否显示头像
	 */
	public abstract boolean isShowAvatar();

	/**
	 * 第一次加载
	 */
	public abstract ArrayList<Item> loadFirst(Section currentSection)
			throws XGException;

	/**
	 * 加载更多
	 */
	public abstract ArrayList<Item> loadMore(Section currentSection, ItemListAdapter listAdapter)
			throws XGException;

}
