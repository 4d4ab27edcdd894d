/*
 * Singleton that queues BEINGS sections for offline reading and runs one background thread that
 * fetches each section's item list, then each item's article and images. The queue's head is the
 * section in progress, and sectionProgressMap holds a progress value for every queued section.
 * Progress goes to an optional home handler, an optional download-screen handler and an ongoing
 * notification whose bar uses downloadFinish over downloadTotal. downloadSection queues a section
 * and starts the thread if none runs; the thread ends once the queue is empty, releasing the wake
 * lock and stopping TimeDownloadService. removeSection drops waiting sections at once and only
 * flags the current one for the thread.
 */
package com.peldevo.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.peldevo.imageloader.ImageDownloader;
import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.XGExceptionType;
import com.peldevo.mobile.activity.DownloadManagerActivity;
import com.peldevo.mobile.activity.TimeDownloadService;
import com.peldevo.mobile.model.DownloadItem;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DownloadManager {
	public static final int MSG_SECTION_FINISH = 0;
	public static final int MSG_SECTION_FAIL = 1;
	public static final int MSG_SECTION_PROGRESS = 2;
	/**
	 * These codes go in Message.what, with the section id in obj and the progress or size in arg1.
	 */
	public static final int MSG_DOWNLOAD_ALL = 3;

	/**
	 * The progress value a section reports when its fetch begins; it reaches 10 once the list
	 * arrives and climbs to 100 across the articles.
	 */
	public static final int START_PROGRESS = 5;

	private static DownloadManager instance = null;

	private Context appContext;
	private SectionManager sectionManager;
	private NotificationManager notificationManager;
	private Notification notification;
	private PowerManager.WakeLock wakeLock;

	private Handler homeHandler;
	private Handler downloadHandler;

	/**
	 * downloadTotal is the expected item count over all queued sections; downloadFinish counts
	 * articles handled in this run.
	 */
	int downloadTotal = 0;
	int downloadFinish = 0;

	private static final int NOTIFY_ID = 1;

	private DownloadItem currentDownloadItem = null;
	/**
	 * Counts skipped progress notifications; unless an update is forced, only every fourth call
	 * posts one.
	 */
	private int sendNotifyNum = 0;

	private ArrayList<DownloadItem> downloadSectionList = 
		new ArrayList<DownloadItem>();
	/**
	 * Section id to progress: 0 means queued and waiting, START_PROGRESS to 100 means running, and
	 * the entry is removed when the section finishes, fails or is removed.
	 */
	private HashMap<String, Integer> sectionProgressMap = 
		new HashMap<String, Integer>();

	private boolean started = false; // the flag of the download thread started

	private DownloadManager(Context context) {
		appContext = context;
		notificationManager =
			(NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		sectionManager = SectionManager.getInstance(context);
		ImageDownloader.initialize(appContext);
		PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		// Acquired in start and released in downloadFinish, so the lock is held for exactly one
		// thread run.
		wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE|PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DwonloadSection");
	}

	public static DownloadManager getInstance(Context context) {
		if (instance == null) {
			// The application context is stored, so the singleton does not hold on to the caller's
			// Activity.
			instance = new DownloadManager(context.getApplicationContext());
		}
		return instance;
	}

	public void toHome(Handler handler) {
		homeHandler = handler;
	}

	public void toDownload(Handler handler) {
		downloadHandler = handler;
	}

	public void exitHome() {
		homeHandler = null;
	}

	public void exitDownload() {
		downloadHandler = null;
	}

	public int getSectionProgress(String sectionId) {
		Integer progress = sectionProgressMap.get(sectionId);
		// -1 means the section is neither queued nor running.
		return progress == null ? -1 : progress;
	}

	public boolean isDownloading(String sectionId) {
		// A running section reports at least START_PROGRESS, so any value above zero means it is
		// downloading.
		return getSectionProgress(sectionId) > 0;
	}

	public boolean isWaiting(String sectionId) {
		return getSectionProgress(sectionId) == 0;
	}

	/**
	 * A waiting section is taken off the queue and its expected size subtracted from the total at
	 * once. The current section is only flagged, and the thread removes it and fixes the totals.
	 */
	public synchronized void removeSection(String sectionId) {
		Iterator<DownloadItem> it = downloadSectionList.iterator();
		while (it.hasNext()) {
			DownloadItem dlItem = it.next();
			if (sectionId != null && sectionId.equals(dlItem.getSectionId())) {
				if (currentDownloadItem != null && sectionId.equals(currentDownloadItem.getSectionId())) {
					currentDownloadItem.setToRemove(true);	
					sectionProgressMap.remove(sectionId);
					// When the current section is the only one queued, the notification is cleared
					// right away.
					if (downloadSectionList.size() == 1) {
						removeNotification();
					}
				} else {
					sectionProgressMap.remove(sectionId);
					it.remove();
					downloadTotal -= dlItem.getDownloadSize();
					notifyProgress(true);
				}
				break;
			}
		}
	}

	public synchronized void downloadSection(Section section) {
		if (section.getType() == SectionType.BEINGS
				&& !sectionProgressMap.containsKey(section.getSectionId())) {
			DownloadItem downloadItem = new DownloadItem();
			downloadItem.setSectionId(section.getSectionId());
			downloadItem.setTitle(section.getTitle());
			downloadItem.setDownloadSize(section.getNewItemNum());

			// The expected size is the section's new-item count until the real item list arrives.
			downloadTotal += section.getNewItemNum();

			downloadSectionList.add(downloadItem);
			sectionProgressMap.put(downloadItem.getSectionId(), 0);
			// If the thread is already running, it picks this item from the list; start does
			// nothing.
			start();
		}
	}

	/**
	 * Not synchronized itself; each downloadSection call takes the lock on its own.
	 */
	public void downloadAllSections() {
		ArrayList<Section> sectionList = sectionManager.getAllSections();
		for (Section s: sectionList) {
			downloadSection(s);
		}

		if (homeHandler != null) {
			sendMsg(MSG_DOWNLOAD_ALL, null, null);
		}
	}

	/**
	 * Reached only under the lock from downloadSection, so checking and setting started cannot
	 * interleave with the thread's final empty-queue check.
	 */
	private void start() {
		if (!started) {
			Toast.makeText(appContext, "开始下载离线内容！", Toast.LENGTH_SHORT).show();
			started = true;
			wakeLock.acquire();
			createNotification();
			new DownloadThread().start();
		}
	}

	/**
	 * Called from the download thread; START_PROGRESS forces the notification, while other values
	 * are throttled.
	 */
	public synchronized void updateProgress(int progress) {
		if (currentDownloadItem != null) {
			currentDownloadItem.setProgress(progress);
			sectionProgressMap.put(currentDownloadItem.getSectionId(), progress);
			sendMsg(MSG_SECTION_PROGRESS,  currentDownloadItem.getSectionId(), progress);

			if (progress == START_PROGRESS) {
				notifyProgress(true);
			} else {
				notifyProgress(false);
			}
		}
	}

	/**
	 * Runs under the lock when the queue is empty, so a section queued next sees started false and
	 * launches a new thread.
	 */
	private void downloadFinish() {
		started = false;
		downloadTotal = 0;
		downloadFinish = 0;
		currentDownloadItem = null;
		sendNotifyNum = 0;
		removeNotification();
		wakeLock.release();
		
		Intent i = new Intent();
		i.setClass(appContext, TimeDownloadService.class);
		appContext.stopService(i);
	}

	private ArrayList<Item> getSectionItems(DownloadItem downloadItem)
			throws XGException {
		ArrayList<Item> itemList = null;
		// Up to three attempts; three failures raise SYNC_EXCEPTION, and a null list becomes an
		// empty one.
		int tryNum = 3;
		while (tryNum > 0) {
			try {
				itemList = ItemService.downloadSection(downloadItem.getSectionId(), appContext);
				break;
			} catch (XGException e) {
				Log.e(null, "Download Article List Error!", e);
				tryNum --;
			}
		}
		if (tryNum == 0) {
			throw new XGException(XGExceptionType.SYNC_EXCEPTION, null);
		}
		if (itemList == null) {
			itemList = new ArrayList<Item>();
		}
		return itemList;
	}

	private void getArticle(Item item) {
		// After three failed attempts the article content stays unset, and the item is still
		// counted as finished by the caller.
		int tryNum = 3;
		while (tryNum > 0) {
			try {
				String articleContent = ItemService.getItemArticleContent(
						item.getSectionId(), item.getItemId(), appContext);
				item.setArticleContent(articleContent);
				if (Config.loadListImage(appContext)) {
					getArticleImages(item);
				}
				break;
			} catch (XGException e) {
				Log.e(null, "Download Article Content Error!", e);
				tryNum --;
			}
		}
	}

	/**
	 * The item's own image and each image found in the article content are queued with
	 * ImageDownloader.
	 */
	private void getArticleImages(Item item) {
		if (item.getImage() != null) {
			ImageDownloader.start(item.getImage());
		}

		ArrayList<String> imageList = StringUtils.getImageList(item.getArticleContent());
		for (String i: imageList) {
			ImageDownloader.start(i);
		}
	}

	private void sendMsg(int msgType, String sectionId, Integer progress) {
		Message msg = new Message();
		if (sectionId != null) {
			msg.obj = sectionId;
		}
		if (progress != null) {
			// When progress is null, arg1 stays 0.
			msg.arg1 = progress;
		}
		msg.what = msgType;
		if (homeHandler != null) {
			homeHandler.sendMessage(msg);
		}
		// The download screen receives only finish, fail, and progress 0 or START_PROGRESS messages, each as a
		// copy of its own. The home screen receives every message.
		if (downloadHandler != null &&
				(msgType == MSG_SECTION_FINISH || msgType == MSG_SECTION_FAIL || (progress != null && (progress == 0 || progress == START_PROGRESS)))) {
			downloadHandler.sendMessage(Message.obtain(msg));
		}
	}

	private void createNotification() {
		notification =
			new Notification(R.drawable.download_notify, "正在下载",
					System.currentTimeMillis());

		RemoteViews contentView =
			new RemoteViews(appContext.getPackageName(), R.layout.download_notification);
		notification.contentView = contentView;

		Intent notificationIntent =
			new Intent(appContext, DownloadManagerActivity.class);
		// Tapping the notification opens DownloadManagerActivity.
		PendingIntent contentIntent =
			PendingIntent.getActivity(appContext, 0, notificationIntent, 0);

		notification.contentIntent = contentIntent;
	}

	private void notifyProgress(boolean now) {
		// Example: 3 of 8 items gives 37. With both counts at 0, 0/0f is NaN and the cast gives 0.
		int totalProgress = (int) (downloadFinish / (float) downloadTotal * 100);
		// A forced call, or the fourth unforced one, posts the update and resets the counter.
		if (sendNotifyNum < 3 && !now) {
			sendNotifyNum ++;
		} else {

			sendNotifyNum = 0;
			String downloadTitle = null;
			if (currentDownloadItem != null) {
				downloadTitle = currentDownloadItem.getTitle();
			}

			notification.contentView.setProgressBar(
					R.id.download_progress, 100, totalProgress, false);
			notification.contentView
			.setTextViewText(R.id.download_title, downloadTitle);
			notification.contentView
			.setTextViewText(R.id.download_note, downloadFinish + "/"
					+ downloadTotal);
			
			// A failed notify is logged so the download thread keeps going.
			try {
			    notificationManager.notify(NOTIFY_ID, notification);
			} catch (Exception e) {
			    Log.e(null, "Notify Error!", e);
			}
		}
	}

	private void removeNotification() {
		notificationManager.cancel(NOTIFY_ID);
	}

	class DownloadThread extends Thread {
		@Override
		public void run() {
			// The head of the list is the current item. It stays in the list until it is done, so
			// removeSection still finds it. The queue is changed and found empty under the manager's
			// lock, so a section queued meanwhile is either taken here or starts a new thread.
			while (true) {
				synchronized (DownloadManager.this) {
					if (downloadSectionList.isEmpty()) {
						downloadFinish();
						return;
					}
					// currentDownloadItem is used outside the lock after this point; removeSection
					// only flags it.
					currentDownloadItem = downloadSectionList.get(0);
				}
				currentDownloadItem.setHasStarted(true);
				updateProgress(START_PROGRESS);

				ArrayList<Item> itemList;
				try {
					itemList = getSectionItems(currentDownloadItem);
					// Flagged for removal while the list was fetched: the section is dropped with
					// no message, and the total loses its expected size.
					if (currentDownloadItem.isToRemove()) {
						synchronized (DownloadManager.this) {
							downloadTotal -= currentDownloadItem.getDownloadSize();
							downloadSectionList.remove(0);
							sectionProgressMap.remove(currentDownloadItem.getSectionId());
						}
						continue;
					}
				} catch (XGException e) {
					synchronized (DownloadManager.this) {
						downloadTotal -= currentDownloadItem.getDownloadSize();
						downloadSectionList.remove(0);
						sectionProgressMap.remove(currentDownloadItem.getSectionId());
					}
					// The fail message carries the expected item count in arg1.
					sendMsg(MSG_SECTION_FAIL, currentDownloadItem.getSectionId(),
							currentDownloadItem.getDownloadSize());
					continue;
				}

				if (!currentDownloadItem.isToRemove()) {
					updateProgress(10);
				}

				int itemSize = itemList.size();
				// The estimate is replaced by the real count; for example, an estimate of 20 and a
				// list of 15 lowers downloadTotal by 5.
				downloadTotal -= currentDownloadItem.getDownloadSize();
				downloadTotal += itemSize;
				currentDownloadItem.setDownloadSize(itemSize);
				for (int i = 0; i < itemSize; i ++) {
					if (currentDownloadItem.isToRemove()) {
						// Removal mid-way: the i articles already counted are taken back, and the
						// size is subtracted from the total below.
						downloadFinish -= i;
						break;
					}
					Item item = itemList.get(i);
					getArticle(item);
					downloadFinish ++;
					if (!currentDownloadItem.isToRemove()) {
						// Example with 4 items: the first gives 10 + 22 = 32, and the last gives
						// 100.
						int progress = 10 + (int) (((float) (i + 1) / itemSize) * 90);
						updateProgress(progress);
					}
				}

				synchronized (DownloadManager.this) {
					downloadSectionList.remove(0);
					sectionProgressMap.remove(currentDownloadItem.getSectionId());
				}

				if (currentDownloadItem.isToRemove()) {
					downloadTotal -= currentDownloadItem.getDownloadSize();
				} else {
					// Saves the fetched items, zeroes the section's new-item count, then sends
					// finish with 100 and forces a notification.
					ItemService.replaceItemList(itemList, appContext);
					sectionManager.zeroNewItemNum(
							currentDownloadItem.getSectionId(), SectionType.BEINGS);
					sendMsg(MSG_SECTION_FINISH, currentDownloadItem.getSectionId(), 100);
					notifyProgress(true);
				}
			}
		}
	}

	public ArrayList<DownloadItem> getDownloadSectionList() {
		// A copy, so callers can iterate while the thread changes the queue.
		return new ArrayList<DownloadItem>(downloadSectionList);
	}
}
