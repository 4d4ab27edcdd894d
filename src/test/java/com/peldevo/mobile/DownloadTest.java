/*
 * Exercises offline download end to end: from Home's menu, from a section row's context menu, from
 * an item list's menu, through the download manager screen and from the daily alarm service. Each
 * test opens Home against the seeded server and waits for its three section rows. It then starts a
 * download and checks progress bars, notification 1, row texts, the database and the image cache.
 * To look at a download midway, a test holds a class lock that the download thread also takes, so
 * the thread stalls at a known point until the synchronized block ends. After each test, settle
 * waits for the image pool and clears the proxy properties that serverDown sets.
 */
package com.peldevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import com.peldevo.imageloader.CacheHelper;
import com.peldevo.imageloader.ImageDownloader;
import com.peldevo.mobile.activity.BeingsItemListActivity;
import com.peldevo.mobile.activity.DetailActivity;
import com.peldevo.mobile.activity.DownloadManagerActivity;
import com.peldevo.mobile.activity.HomeActivity;
import com.peldevo.mobile.activity.PreferencesActivity;
import com.peldevo.mobile.activity.TimeDownloadService;
import com.peldevo.mobile.dao.DBOpenHelper;
import com.peldevo.mobile.dao.ItemDao;
import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.service.DownloadManager;
import com.peldevo.mobile.service.ItemService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {

    /**
     * Also used by other tests. Waits until the list has three rows and the third ends in "| 10
     * |", the state the list reaches once the section covers have loaded.
     */
    static HomeActivity home(AppTestBase test) {
        HomeActivity home = test.startHome(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        waitFor("the section covers", () -> rowTexts(list).size() == 3 && rowTexts(list).get(2).endsWith("| 10 |"));
        return home;
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download posts notification id 1. Its remote view is inflated into a throwaway
        // FrameLayout so that its texts can be read. No notification gives null, which the tests
        // use as the sign that nothing is running.
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : texts(n.contentView.apply(context, new FrameLayout(context)));
    }

    private static ProgressBar progress(ListView list, int row) {
        // row is a child index in the ListView, not an adapter position.
        return (ProgressBar) list.getChildAt(row).findViewById(R.id.section_load_progress);
    }

    /** The server can no longer be reached: requests through the proxy are refused at once. */
    private void serverDown() {
        // The port is read before stop and set back afterwards with host 127.0.0.1.
        // HttpURLConnection still goes through that proxy, where nothing listens any more, so
        // every request is refused.
        String port = System.getProperty("http.proxyPort");
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    /** Waits until the loader class's image pool has nothing left to do. */
    static void awaitImages(Class<?> loader) throws Exception {
        // executor is a private static field read by reflection. Null means the pool was never
        // created, which counts as idle.
        Field field = loader.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        // Idle means no running task and an empty queue.
        waitFor("the image downloads", () -> pool == null || pool.getActiveCount() + pool.getQueue().size() == 0);
    }

    @After
    public void settle() throws Exception {
        // Lets image threads started in this test finish before the next test begins.
        awaitImages(ImageDownloader.class);
        // These properties are JVM-wide. Left set, they would send the next test's requests to the
        // closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Waits until the download thread has ended and Home has taken its last message. */
    private void awaitDownloads() {
        // The removal of notification 1 is taken as the end of the download thread. The idle that
        // follows handles whatever the thread posted to the main looper last.
        waitFor("the download to finish", () -> notificationText() == null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a list row, returns the titles its context menu offers and picks the one given. */
    static List<String> contextMenu(View row, String pick) {
        row.performLongClick();
        // The long press shows the menu as an AlertDialog, which getLatestDialog returns.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        // The entry is picked by its position among the titles just read.
        shadowOf(menu).clickOnItem(titles.indexOf(pick));
        // Runs the work the click posted, so the download state is updated before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    @Test
    public void downloadAllFromHomeThenReadTheSectionOffline() {
        HomeActivity home = home(this);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        synchronized (ItemService.class) { // holds the download thread before it stores the first section
            shadowOf(home).clickMenuItem(R.id.menu_home_download);
            // Progress 100 on row 0 is reached while the lock is held, so the thread stays paused
            // before storing the first section.
            waitFor("the first section's articles", () -> progress(list, 0).getProgress() == 100);
            // the notification is redrawn at every fourth article: 19 of the 42 new items done
            assertEquals("Android开发 | 19/42 |", notificationText());
            // All three sections are queued, so every row shows its progress bar, not only the
            // running one.
            for (int i = 0; i < 3; i++) {
                assertEquals(View.VISIBLE, progress(list, i).getVisibility());
            }
            assertTrue(rowTexts(list).get(0).endsWith("| 20 |"));
        }
        // With the lock released, the thread goes on through the remaining sections. This waits
        // until all of them are done.
        awaitDownloads();
        // After a full download, every row ends in the same "详见全文。" text.
        for (String row : rowTexts(list)) {
            assertTrue(row, row.endsWith("详见全文。 |"));
        }
        String image = "http://res.feedapp.example/img/article/5994869-1";
        // The cache file name comes from CacheHelper's mapping of the image URL, the same mapping
        // used when the image is stored.
        File cached = new File(CacheService.getImageCacheDirectory(context), CacheHelper.getFileNameFromUrl(image));
        // Images are fetched by their own pool, so the file can appear after the download itself
        // has ended.
        waitFor("the article image", () -> cached.exists());

        // From here nothing can be fetched: the server is gone and no network is active, so
        // everything shown must come from storage.
        serverDown();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        BeingsItemListActivity items = follow(home, BeingsItemListActivity.class);
        ListView itemList = (ListView) items.findViewById(R.id.item_list);
        waitFor("the stored items", () -> itemList.getAdapter() != null);
        // The adapter holds one entry more than the 20 stored items.
        assertEquals(20, itemList.getAdapter().getCount() - 1);
        itemList.performItemClick(itemList.getChildAt(0), 0, 0);
        DetailActivity detail = follow(items, DetailActivity.class);
        waitFor("the article", () -> detail.findViewById(R.id.article_content_webview) != null);
        String html = shadowOf((WebView) detail.findViewById(R.id.article_content_webview)).getLastLoadDataWithBaseURL().data;
        // The stored article HTML must name the cached file and no longer contain the remote URL,
        // so its img src was rewritten to the local copy.
        assertTrue(html, html.contains("Robolectric 测试实践（30）") && html.contains(cached.getName()) && !html.contains(image));
    }

    @Test
    public void downloadAllWithHomeAndTheDownloadScreenShownSideBySide() {
        HomeActivity home = home(this);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        // in split screen both stay resumed, so the manager reports to both
        DownloadManagerActivity screen = launch(DownloadManagerActivity.class, new Intent());
        // Both screens take progress messages during the run. The run must end with Home's rows
        // updated and the manager screen empty.
        shadowOf(home).clickMenuItem(R.id.menu_home_download);
        awaitDownloads();
        for (String row : rowTexts(list)) {
            assertTrue(row, row.endsWith("详见全文。 |"));
        }
        // The queue is empty after the run, so the manager screen shows its empty text.
        assertEquals("暂无内容 |", texts(screen.findViewById(R.id.empty_text)));
    }

    @Test
    public void contextMenuQueuesASectionAndCancelsItRunningOrWaiting() {
        HomeActivity home = home(this);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        synchronized (DBOpenHelper.class) { // holds the download thread at its first article
            // An idle row offers 离线下载. Picking it on row 1 starts that section.
            assertEquals(Arrays.asList("离线下载", "置顶", "删除栏目"), contextMenu(list.getChildAt(1), "离线下载"));
            // Row 2 is queued behind row 1 and waits.
            contextMenu(list.getChildAt(2), "离线下载");
            // Progress 10 means the thread has fetched the first section's list and is now stuck
            // on the lock before its first article.
            waitFor("the first section's list", () -> progress(list, 1).getProgress() == 10);
            assertEquals(View.VISIBLE, progress(list, 2).getVisibility());
            // a waiting section leaves the queue and the total at once
            assertEquals(Arrays.asList("取消下载", "置顶", "删除栏目"), contextMenu(list.getChildAt(2), "取消下载"));
            assertEquals(View.GONE, progress(list, 2).getVisibility());
            // The notification now counts only the running section: 0 of its 12 items done.
            assertEquals("互联网新闻 | 0/12 |", notificationText());
            // the running one is dropped at the download thread's next check
            assertEquals(Arrays.asList("取消下载", "置顶", "删除栏目"), contextMenu(list.getChildAt(1), "取消下载"));
            assertEquals(View.GONE, progress(list, 1).getVisibility());
            // Cancelling the last section removes the notification at once, while the thread is
            // still held.
            assertNull(notificationText());
        }
        // The lock is released at this point. The thread notices the cancel, exits, and leaves the
        // queue empty.
        DownloadManager manager = DownloadManager.getInstance(context);
        waitFor("the download thread to end", () -> manager.getDownloadSectionList().isEmpty());
        List<String> rows = rowTexts(list);
        // Both rows keep their previous endings, so neither cancelled section changed what the
        // rows show.
        assertTrue(rows.get(1), rows.get(1).endsWith("| 12 |"));
        assertTrue(rows.get(2), rows.get(2).endsWith("| 10 |"));
        // 1040920 is row 1's section, as sectionListMenuDownloadsItsSection also shows. The cancel
        // left no items stored for it.
        assertTrue(ItemDao.getItemList("1040920", null, 20, context).isEmpty());
    }

    @Test
    public void failingSectionReportsOnItsRow() {
        HomeActivity home = home(this);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        // The server is down before the section is queued, so its first request fails.
        serverDown();
        contextMenu(list.getChildAt(2), "离线下载");
        // The toast is raised on the main looper, which waitFor keeps running.
        waitFor("the failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the row's progress bar is hidden and the row keeps its "| 10 |"
        // ending.
        assertEquals(View.GONE, progress(list, 2).getVisibility());
        assertTrue(rowTexts(list).get(2).endsWith("| 10 |"));
        // The failed section reports -1 from getSectionProgress once the failure has been handled.
        assertEquals(-1, DownloadManager.getInstance(context).getSectionProgress("1050101"));
    }

    @Test
    public void sectionListMenuDownloadsItsSection() {
        HomeActivity home = home(this);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        // Opens row 1's section, 1040920, as an item list.
        list.performItemClick(list.getChildAt(1), 1, 1);
        BeingsItemListActivity items = follow(home, BeingsItemListActivity.class);
        // The menu is used only after the list has an adapter, that is, after the items have
        // loaded.
        waitFor("the list", () -> ((ListView) items.findViewById(R.id.item_list)).getAdapter() != null);
        shadowOf(items).clickMenuItem(R.id.menu_download);
        // Stored content for article 5995101 shows that the menu download reached that section's
        // articles.
        waitFor("the articles", () -> ItemDao.isArticleContentExist("1040920", "5995101", context));
    }

    @Test
    public void downloadManagerListsTheQueueAndATapCancels() {
        HomeActivity home = home(this);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        DownloadManagerActivity screen;
        // While the lock is held, the first section stays running and the other two stay waiting
        // as the screen is inspected.
        synchronized (DBOpenHelper.class) {
            shadowOf(home).clickMenuItem(R.id.menu_home_download);
            waitFor("the first section's list", () -> progress(list, 0).getProgress() == 10);
            // the notification opens the download manager over Home
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The intent saved in the notification's PendingIntent is the one launched here, as a
            // tap on the notification would launch it.
            Intent open = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
            // Home is paused first, because the manager screen opens over it.
            instrumentation.callActivityOnPause(home);
            screen = launch(DownloadManagerActivity.class, open);
            ListView queue = (ListView) screen.findViewById(R.id.download_list);
            assertEquals(Arrays.asList("Android开发 |", "互联网新闻 |", "股市快讯 |"), rowTexts(queue));
            // Only the running section shows a progress bar. Waiting sections keep theirs hidden.
            assertEquals(View.VISIBLE, queue.getChildAt(0).findViewById(R.id.download_manager_progress).getVisibility());
            assertEquals(View.GONE, queue.getChildAt(1).findViewById(R.id.download_manager_progress).getVisibility());
            // A tap cancels. The waiting 互联网新闻 row is tapped first, then the running Android开发
            // row.
            queue.performItemClick(queue.getChildAt(1), 1, 1);
            queue.performItemClick(queue.getChildAt(0), 0, 0);
            // Once both cancels have been handled, only 股市快讯 is left.
            waitFor("the rows to go", () -> rowTexts(queue).equals(Arrays.asList("股市快讯 |")));
        }
        // After the lock is released, the thread moves on to 股市快讯 and downloads it alone.
        awaitDownloads();
        assertEquals("暂无内容 |", texts(screen.findViewById(R.id.empty_text)));
        // Home is resumed so that its rows can be checked after the run: the two cancelled
        // sections keep their endings and only the third shows the downloaded text.
        instrumentation.callActivityOnResume(home);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = rowTexts(list);
        assertTrue(rows.get(0), rows.get(0).endsWith("| 20 |"));
        assertTrue(rows.get(1), rows.get(1).endsWith("| 12 |"));
        assertTrue(rows.get(2), rows.get(2).endsWith("详见全文。 |"));
    }

    @Test
    public void timeSetInSettingsStartsTheDownloadDailyAndTheServiceStopsWhenDone() {
        HomeActivity home = home(this);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty()); // Wi-Fi download is off at first
        shadowOf(home).clickMenuItem(R.id.menu_home_setting);
        PreferencesActivity settings = follow(home, PreferencesActivity.class);
        // Switches Wi-Fi download on. The time entry tapped next opens a dialog that holds a
        // TimePicker.
        SettingsTest.tap(settings, "wifi_network_download");
        SettingsTest.tap(settings, "time_auto_download_one");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is the first child of the first child of the dialog's custom view.
        ViewGroup view = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        TimePicker picker = (TimePicker) view.getChildAt(0);
        assertTrue(picker.is24HourView());
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, -2); // already past today: the first run is tomorrow
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value is zero-padded "HH:mm", for example 07:05, the form that
        // getMilliSeconds reads.
        String time = String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        assertEquals(time, Config.getStrPreference("time_auto_download_one", context));
        // The preference title shows the time after six spaces.
        assertEquals("      " + time, settings.findPreference("time_auto_download_one").getTitle());

        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Two hours ago is already past, so the trigger is that minute plus one day. minute()
        // drops seconds and milliseconds, as getMilliSeconds does.
        assertEquals(minute(at) + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The alarm's PendingIntent holds the intent the service receives when the alarm fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Starts the service with flags 0 and startId 1, as the alarm would.
        Robolectric.buildService(TimeDownloadService.class, fired).create().startCommand(0, 1);
        Intent[] stopped = new Intent[1];
        // The array lets the lambda hand the stopped-service intent out. getNextStoppedService
        // consumes it, so it is read only once.
        waitFor("the service to stop", () -> (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimeDownloadService.class.getName(), stopped[0].getComponent().getClassName());
        for (String row : rowTexts(list)) {
            assertTrue(row, row.endsWith("详见全文。 |"));
        }

        SettingsTest.tap(settings, "wifi_network_download"); // off: the alarm set earlier still fires
        // A second start, with startId 2. With the setting off, the service stops itself and
        // queues nothing.
        TimeDownloadService service = Robolectric.buildService(TimeDownloadService.class, fired).create().startCommand(0, 2).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(DownloadManager.getInstance(context).getDownloadSectionList().isEmpty());
    }

    /**
     * Truncates the Calendar to the minute in place, changing the object passed in, so it matches
     * a time built from "HH:mm".
     */
    private static long minute(Calendar at) {
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }

    @Test
    public void startWithWifiDownloadSchedulesTheAlarm() {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2); // later today, or (past midnight) tomorrow
        Config.saveBoolPreference("wifi_network_download", true, context);
        // Both settings are saved before Home starts, so the alarm must come from start-up reading
        // them.
        Config.savePreference("time_auto_download_one",
                String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)), context);
        startHome(HomeActivity.class);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // In both cases the expected trigger is `at` itself to the minute: later today, or
        // tomorrow when two hours cross midnight.
        assertEquals(minute(at), alarm.triggerAtTime);
        assertEquals(TimeDownloadService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void timedDownloadOffWifiStopsAtOnce() {
        Config.saveBoolPreference("wifi_network_download", true, context);
        startHome(HomeActivity.class);
        // Mobile data is set only after start-up, so only the service's own check sees it.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        TimeDownloadService service = Robolectric.buildService(TimeDownloadService.class, new Intent())
                .create().startCommand(0, 1).get();
        // The service stops itself before queuing any section.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(DownloadManager.getInstance(context).getDownloadSectionList().isEmpty());
    }
}
