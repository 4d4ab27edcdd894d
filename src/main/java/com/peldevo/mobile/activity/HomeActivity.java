/*
 * Home screen listing the user's sections. A tap opens BEINGS sections in BeingsItemListActivity
 * and every other type in TweetListActivity, passing the section under the extra "CurrentSection".
 * The options menu and a long-press context menu queue or cancel downloads, move a section to the
 * top, or delete it. Download events reach mDownloadHandler between onResume (toHome) and onPause
 * (exitHome), and adjustView keeps the adapter's mDownloadSectionId and mDownloadView pointed at
 * the row being downloaded. A receiver registered between onStart and onStop redraws the list on
 * the cover broadcast. Leaving may show an exit dialog, and finish clears notifications and can
 * cancel the scheduled download alarm.
 */
package com.peldevo.mobile.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.adapter.SectionAdapter;
import com.peldevo.mobile.model.DownloadView;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.DownloadManager;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.util.CommonUtils;

public class HomeActivity extends BaseActivity {

	private ListView mSectionListView;
	private SectionAdapter mSectionAdapter;
	private DataReceiver dataReceiver;
	private TextView mTitleTextView;
	private ImageView mTitleImageView;
	private ImageView mNewsPubImageView;
	private DownloadManager mDownloadManager;
	/**
	 * Holds the section last tapped in the list. It is only written by the item click listener.
	 */
	private Section mSection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.update(this);
		
		setContentView(R.layout.home);

		mDownloadManager = DownloadManager.getInstance(this);

		// 初始化界面元素
		View titleLayout = this.findViewById(R.id.common_title);
		titleLayout.setOnClickListener(mTopTitleClickListener);
		mTitleTextView = (TextView) findViewById(R.id.title_name);
		mTitleTextView.setText(R.string.home_title);

		mTitleImageView = (ImageView) findViewById(R.id.title_image2);
		mTitleImageView.setVisibility(View.VISIBLE);
		mTitleImageView.setImageResource(R.drawable.to_oper);
		mTitleImageView.setOnClickListener(mTitleImageListener);

		mNewsPubImageView = (ImageView) findViewById(R.id.title_image);
		mNewsPubImageView.setImageResource(R.drawable.news_pub);
		mNewsPubImageView.setOnClickListener(mNewsPubListener);

		mSectionListView = (ListView) findViewById(R.id.section_list);

		LinearLayout footView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.section_foot, null);
		footView.setOnClickListener(mFootViewListener);
		// The footer is added before setAdapter because older ListView versions reject
		// addFooterView once an adapter is set. Its own listener opens the section-add screen.
		mSectionListView.addFooterView(footView);

		mSectionListView.setOnItemClickListener(mItemClickListener);
		mSectionAdapter = new SectionAdapter(this);
		mSectionListView.setAdapter(mSectionAdapter);
		// A long press on a row now goes through onCreateContextMenu and onContextItemSelected
		// below.
		registerForContextMenu(mSectionListView);
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mSection = (Section) mSectionAdapter.getItem(position);
			// Only BEINGS gets the normal item list. Every other type, including unknown ones,
			// falls to the tweet list.
			switch (mSection.getType()) {
			case BEINGS:
				OnNormalClick(mSection);
				break;
			default:
				OnTwitterClick(mSection);
				break;
			}
		}
	};

	private void OnNormalClick(Section section) {
		Intent intent = new Intent(this, BeingsItemListActivity.class);
		intent.putExtra("CurrentSection", section);
		this.startActivity(intent);
	}

	private void OnTwitterClick(Section section) {
		Intent intent = new Intent();
		intent.setClass(this, TweetListActivity.class);
		intent.putExtra("CurrentSection", section);
		this.startActivity(intent);
	}

	private View.OnClickListener mTopTitleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mSectionListView.setSelection(0);
		}
	};

	private View.OnClickListener mNewsPubListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(HomeActivity.this, NewsPubActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener mFootViewListener = new View.OnClickListener() {
		public void onClick(View v) {
			startSectionAddActivity(); // 启动分类添加界面
		}
	};

	private View.OnClickListener mTitleImageListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(HomeActivity.this, SectionDragOperActivity.class);
			startActivity(intent);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home_download:
			// The result comes back as MSG_DOWNLOAD_ALL in mDownloadHandler, which redraws every
			// row.
			mDownloadManager.downloadAllSections();
			break;
		case R.id.menu_home_section_add:
			startSectionAddActivity();
			break;
		case R.id.menu_home_favorite:
			startFavActivity();
			break;
		case R.id.menu_home_setting:
			startPreferenceActivity();
			break;
		case R.id.menu_home_about:
			startAboutUsActivity();
			break;
		default:
			displayMsg(R.string.error);
			break;
		}
		// Returns true for every item, including unknown ones after the error toast.
		return true;
	}

	// 分类添加界面
	private void startSectionAddActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SectionGroupActivity.class);
		this.startActivity(intent);
	}

	// 设置界面
	private void startPreferenceActivity() {
		Intent intent = new Intent(this, PreferencesActivity.class);
		startActivity(intent);
	}

	// 收藏夹界面
	private void startFavActivity() {
		Intent intent = new Intent(this, FavFolderActivity.class);
		startActivity(intent);
	}

	// 关于我们界面
	private void startAboutUsActivity() {
		Intent intent = new Intent(this, AboutUsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		Section section = (Section) mSectionAdapter.getItem(position);
		SectionType sectionType = section.getType();

		menu.setHeaderTitle(R.string.operation);
		getMenuInflater().inflate(R.menu.menu_home_context, menu);

		// For BEINGS sections, the first row loses "up", and exactly one of download or cancel is
		// kept. If the manager reports the section as downloading or waiting, only cancel stays;
		// otherwise only download stays.
		if (sectionType == SectionType.BEINGS) {
			if (position == 0)
				menu.removeItem(R.id.menu_home_context_up);

			String sectionId = section.getSectionId();
			if (mDownloadManager.isDownloading(sectionId))
				menu.removeItem(R.id.menu_home_context_download);
			else if (mDownloadManager.isWaiting(sectionId))
				menu.removeItem(R.id.menu_home_context_download);
			else
				menu.removeItem(R.id.menu_home_context_download_cancel);
		} else if (sectionType == SectionType.SINA
				|| sectionType == SectionType.PELDEVO
				|| sectionType == SectionType.SOHU
				|| sectionType == SectionType.QQ) {
			// These four types lose both download entries. Any other non-BEINGS type keeps both.
			menu.removeItem(R.id.menu_home_context_download);
			menu.removeItem(R.id.menu_home_context_download_cancel);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		switch (item.getItemId()) {
		case R.id.menu_home_context_download:
			downloadItems(position);
			break;
		case R.id.menu_home_context_download_cancel:
			cancelDownload(position);
			break;
		case R.id.menu_home_context_up:
			mSectionAdapter.topSection(position);
			break;
		case R.id.menu_home_context_delete:
			removeSection(position);
			break;
		default:
			displayMsg(R.string.error);
			break;
		}
		return super.onContextItemSelected(item);
	}

	// 删除分类
	private void removeSection(int position) {
		mSectionAdapter.removeSection(position);
		// Deleting may remove the last social section, so the publish button's visibility is
		// recomputed.
		handleNewsPubButton();
	}

	// 下载操作
	private void downloadItems(int position) {
		Section section = (Section) mSectionAdapter.getItem(position);
		mDownloadManager.downloadSection(section);

		DownloadView downloadView = mSectionAdapter.getItemView(position);
		// The row is marked as waiting at once instead of waiting for the manager's first message.
		downloadView.setDownloadWait();
	}

	// 取消下载操作
	private void cancelDownload(int position) {
		Section section = (Section) mSectionAdapter.getItem(position);
		boolean isDownloading = mDownloadManager.isDownloading(section
				.getSectionId());
		// If this section is the active download, the adapter's reference to its row is dropped,
		// so the handler's next message finds the row again through adjustView.
		if (isDownloading)
			mSectionAdapter.mDownloadView = null;

		// The manager entry is removed before the row is reset to the no-download state.
		mDownloadManager.removeSection(section.getSectionId());

		DownloadView downloadView = mSectionAdapter.getItemView(position);
		downloadView.setNoneDownload();
	}

	/**
	 * Keeps one tracked row per downloading section. When a message names a different section than
	 * mDownloadSectionId, the old row is reset and forgotten. The new row is then found by id,
	 * marked downloading and given a range of 0–100. Example: tracking "A", a message for "B"
	 * arrives. A's row is reset, the id becomes "B", and B's row is fetched and marked
	 * downloading.
	 */
	private void adjustView(String sectionId) {
		// 还原旧的下载显示
		if (!sectionId.equals(mSectionAdapter.mDownloadSectionId)) {
			mSectionAdapter.mDownloadSectionId = sectionId;
			if (mSectionAdapter.mDownloadView != null) {
				mSectionAdapter.mDownloadView.setNoneDownload();
				mSectionAdapter.mDownloadView = null;
			}
		}

		// 滚动窗口后应该重新获取对应的下载条目的view对象
		if (mSectionAdapter.mDownloadView == null) {

			Integer position = mSectionAdapter.getPositionBySectionId(sectionId);
			// A section no longer in the adapter gives null, so mDownloadView stays null and the
			// handler branches skip the row.
			if (position != null) {
				mSectionAdapter.mDownloadView = mSectionAdapter.getItemView(position);
				mSectionAdapter.mDownloadView.setDownloading();
				// The maximum is 100, so the arg1 of a progress message is read as a percentage.
				mSectionAdapter.mDownloadView.mDownloadProgress.setMax(100);
			}
		}
	}

	private void displayMsg(int msgResId) {
		Toast.makeText(this, getResources().getString(msgResId),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// An unset preference counts as true, so the dialog appears until the user turns it off.
		boolean isAlert = getSharedPreferences(Config.CONFIG_FILE_NAME, MODE_PRIVATE)
				.getBoolean(Config.EXIT_ALERT, true);
		if (isAlert) {
			// With the WIFI_NETWORK preference on, the dialog also offers the time-download
			// option. Otherwise it offers only "don't ask again".
			if (Config.getBoolPreference(Config.WIFI_NETWORK, this)) {
				exitAppWithTimeDownloadOn();
			} else {
				exitAppWithAlert();
			}
		} else {
			exitApp();
		}
	}

	private void exitApp() {
		// finish runs before System.exit, so the overridden finish still clears notifications and
		// the alarm before the process ends.
		finish();
		System.exit(0);
	}

	private void exitAppWithAlert() {
		Resources resource = getResources();
		View dialogView = getLayoutInflater().inflate(
				R.layout.exit_dialog_none_download, null);
		final CheckBox alertCheckBox = (CheckBox) dialogView.findViewById(R.id.exit_none_alert);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(resource.getString(R.string.exit_title));
		alert.setView(dialogView);
		alert.setPositiveButton(resource.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The checkbox means "don't ask again", so its value is stored inverted.
						// Checked saves false and skips the dialog next time.
						Config.saveBoolPreference(Config.EXIT_ALERT,
								!alertCheckBox.isChecked(), HomeActivity.this);
						exitApp();
					}
				});
		// A null listener just dismisses the dialog and keeps the app open.
		alert.setNegativeButton(resource.getString(R.string.cancel), null);
		alert.show();
	}

	private void exitAppWithTimeDownloadOn() {
		Resources resource = getResources();
		View dialogView = getLayoutInflater().inflate(R.layout.exit_dialog,
				null);
		final CheckBox downloadCheckBox = (CheckBox) dialogView.findViewById(R.id.exit_time_download);
		// The box starts from the saved EXIT_TIME_DOWNLOAD value.
		downloadCheckBox.setChecked(Config.getBoolPreference(Config.EXIT_TIME_DOWNLOAD, this));
		final CheckBox alertCheckBox = (CheckBox) dialogView.findViewById(R.id.exit_none_alert);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(resource.getString(R.string.exit_title));
		alert.setView(dialogView);
		alert.setPositiveButton(resource.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both values are saved before exitApp, because finish reads
						// EXIT_TIME_DOWNLOAD when it decides whether to cancel the alarm.
						Config.saveBoolPreference(Config.EXIT_TIME_DOWNLOAD,
								downloadCheckBox.isChecked(), HomeActivity.this);
						Config.saveBoolPreference(Config.EXIT_ALERT, !alertCheckBox
								.isChecked(), HomeActivity.this);
						exitApp();
					}
				});
		alert.setNegativeButton(resource.getString(R.string.cancel), null);
		alert.show();
	}

	private void handleNewsPubButton() {
		// The publish button shows only while a social section is in the list.
		if (SectionManager.getInstance(this).isSocialSectionAdded())
			mNewsPubImageView.setVisibility(View.VISIBLE);
		else
			mNewsPubImageView.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SectionCoverThread.SECTION_COVER_ACTION);
		// Registered here and unregistered in onStop. The two must stay paired, since
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		registerReceiver(dataReceiver, filter);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Section data is reloaded every time the screen comes back to the foreground.
		mSectionAdapter.updateData();
		// This is paired with exitHome in onPause.
		mDownloadManager.toHome(mDownloadHandler);

		handleNewsPubButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDownloadManager.exitHome();
	}

	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A failure writes arg1 into the row's count text; progress takes arg1 as the
			// percentage; download all redraws the list.
			// obj carries the section id and goes through String.valueOf, so a null becomes
			// "null".
			switch (msg.what) {
			// On finish or fail the tracked row is updated and then released, so the next
			// section's message starts a fresh lookup.
			case DownloadManager.MSG_SECTION_FINISH:
				adjustView(String.valueOf(msg.obj));
				if (mSectionAdapter.mDownloadView != null) {
					mSectionAdapter.mDownloadView.setDownloadFinish();
					mSectionAdapter.mDownloadView = null;
				}
				break;
			case DownloadManager.MSG_SECTION_FAIL:
				displayMsg(R.string.download_fail);
				adjustView(String.valueOf(msg.obj));
				if (mSectionAdapter.mDownloadView != null) {
					mSectionAdapter.mDownloadView.setDownloadFail();
					mSectionAdapter.mDownloadView.mNumberTextView
							.setText(String.valueOf(msg.arg1));
					mSectionAdapter.mDownloadView = null;
				}
				break;
			case DownloadManager.MSG_SECTION_PROGRESS:
				adjustView(String.valueOf(msg.obj));
				if (mSectionAdapter.mDownloadView != null) {
					// Progress keeps the row reference, so later progress for the same section
					// skips the lookup. For example, arg1 of 40 on a maximum of 100 shows 40%.
					mSectionAdapter.mDownloadView.mDownloadProgress.setProgress(msg.arg1);
				}
				break;
			case DownloadManager.MSG_DOWNLOAD_ALL:
				mSectionAdapter.notifyDataSetChanged();
				break;
			default:
				displayMsg(R.string.error);
				break;
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(dataReceiver);
	}

	@Override
	public void finish() {
		super.finish();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted.
		notificationManager.cancelAll();

		//取消时间下载
		if (Config.getBoolPreference(Config.WIFI_NETWORK, this)
				&& Config.getBoolPreference(Config.EXIT_TIME_DOWNLOAD, this)) {
			// Only the alarm stored under AUTO_DOWNLOAD_TIME_ONE with request code 1 is cancelled
			// here.
			removeTimeTask(Config.AUTO_DOWNLOAD_TIME_ONE, 1);
		}
	}

	/**
	 * Rebuilds the PendingIntent for TimeDownloadService so that AlarmManager.cancel can match it.
	 * The match depends on the intent's component and the request code, and extras such as
	 * DownloadTime play no part. A missing or empty stored time cancels nothing.
	 */
	private void removeTimeTask(String cfgKey, int requestCode) {
		String autoDownload = Config.getStrPreference(
				cfgKey, this);
		if (!TextUtils.isEmpty(autoDownload)) {
			long autoDownloadTime = CommonUtils
					.getMilliSeconds(autoDownload);
			// 时间已过则顺延一天
			if (autoDownloadTime - System.currentTimeMillis() < 0)
				autoDownloadTime += AlarmManager.INTERVAL_DAY;
			Intent intent = new Intent(getApplicationContext(),
					TimeDownloadService.class);
			intent.putExtra("DownloadTime", autoDownloadTime);
			PendingIntent alarmSender = PendingIntent.getService(
					getApplicationContext(), requestCode, intent, 0);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(alarmSender);
		}
	}

	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter lists only this action, and the check ignores any other action that
			// reaches the receiver.
			if (SectionCoverThread.SECTION_COVER_ACTION.equals(action)) {
				mSectionAdapter.notifyDataSetChanged();
			}
		}
	}
}
