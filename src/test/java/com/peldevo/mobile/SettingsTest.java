/*
 * Checks that choices made on the settings screen reach the screens that read them: orientation
 * lock on Home, paging, full screen and keep-screen-on in the article view, the article limit,
 * image downloads on mobile networks, clearing the cache, and the about screen. Each test opens
 * PreferencesActivity from a menu and taps preference rows through tap. It then finishes the
 * settings and resumes the screen beneath, so the new values are read there. The After method
 * awaits image work before the next test starts.
 */
package com.peldevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peldevo.imageloader.CacheHelper;
import com.peldevo.imageloader.ImageDownloader;
import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.activity.AboutUsActivity;
import com.peldevo.mobile.activity.BeingsItemListActivity;
import com.peldevo.mobile.activity.DetailActivity;
import com.peldevo.mobile.activity.HomeActivity;
import com.peldevo.mobile.activity.PreferencesActivity;
import com.peldevo.mobile.dao.ItemDao;
import com.peldevo.mobile.service.CacheService;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /** Taps the preference's row in the settings list. */
    static void tap(PreferenceActivity settings, String key) {
        // Finds the row by comparing the adapter's items with the Preference object by identity,
        // because its position in the list is not known in advance.
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                // The row's view is built from the adapter and clicked, and idling the looper then
                // applies any dialog or change the click posted.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key with no row in the list fails the test.
        fail("no row for " + key);
    }

    private PreferencesActivity settings(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.menu_home_setting);
        return follow(home, PreferencesActivity.class);
    }

    @After
    public void settle() throws Exception {
        // Awaits ImageDownloader's work through DownloadTest, so downloads started by one test
        // don't run on into the next.
        DownloadTest.awaitImages(ImageDownloader.class);
    }

    @Test
    public void portraitLockSetInSettingsTurnsTheScreens() {
        HomeActivity home = startHome(HomeActivity.class);
        // Home is paused before settings open and resumed after they close, as when it is covered
        // and then uncovered, so it rereads the setting.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        PreferencesActivity settings = settings(home);
        tap(settings, "portrait_fixed");
        // The choice is stored under portrait_fixed in the xglb_config shared preferences.
        assertTrue(context.getSharedPreferences("xglb_config", 0).getBoolean("portrait_fixed", false));
        settings.finish();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
    }

    @Test
    public void detailFollowsPagingFullScreenAndScreenOnSettings() {
        HomeActivity home = startHome(HomeActivity.class);
        BeingsItemListActivity items = ReadingTest.section(home, 0, BeingsItemListActivity.class);
        ListView list = ReadingTest.list(items);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The click only records an intent, so DetailActivity is built from it through a
        // controller, which the test can pause and resume later.
        ActivityController<DetailActivity> controller =
                Robolectric.buildActivity(DetailActivity.class, shadowOf(items).getNextStartedActivity()).setup();
        DetailActivity detail = controller.get();
        waitFor("the article", () -> detail.findViewById(R.id.article_content_webview) != null);
        // A leftward down/up pair and a volume-down key are made once and reused both before and
        // after the settings change.
        MotionEvent from = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
        MotionEvent to = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 240, 0);
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // the defaults: volume keys and flings page, a double tap goes full screen, the screen may sleep
        assertFalse(flag(detail, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        detail.onDoubleTap(from);
        assertTrue(flag(detail, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // A true result shows that the key and the fling were consumed as paging.
        assertTrue(detail.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume));
        assertTrue(detail.onFling(from, to, 0, 0));

        shadowOf(detail).clickMenuItem(R.id.menu_article_setting);
        controller.pause();
        PreferencesActivity settings = follow(detail, PreferencesActivity.class);
        // Each tap toggles that preference away from its default.
        for (String key : Arrays.asList("screen_light", "state_bar_hidden", "voice_key_paging", "flip_paging")) {
            tap(settings, key);
        }
        settings.finish();
        controller.resume();
        // After resuming, keep-screen-on is set and a double tap still goes full screen, but
        // volume keys and flings are no longer consumed.
        assertTrue(flag(detail, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        detail.onDoubleTap(from);
        assertTrue(flag(detail, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertFalse(detail.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume));
        assertFalse(detail.onFling(from, to, 0, 0));
    }

    private static boolean flag(DetailActivity detail, int flag) {
        // Masks the window's flags with the one bit and is true only when that bit is set.
        return (detail.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void articleLimitShowsInItsSummaryAndSizesTheList() {
        HomeActivity home = startHome(HomeActivity.class);
        PreferencesActivity settings = settings(home);
        Preference limit = settings.findPreference("article_top_limit");
        // The summary shows the current limit, which starts at 20.
        assertEquals("每个栏目每次获取最新的20条", limit.getSummary());
        tap(settings, "article_top_limit");
        // Item 0 of the dialog's list stores the limit as the string "10", and the summary follows
        // it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10", Config.getStrPreference("article_top_limit", context));
        assertEquals("每个栏目每次获取最新的10条", limit.getSummary());
        settings.finish();

        ListView sections = (ListView) home.findViewById(R.id.section_list);
        // Home's first row has to finish loading before it is opened.
        waitFor("the covers", () -> rowTexts(sections).get(0).endsWith("| 20 |"));
        sections.performItemClick(sections.getChildAt(0), 0, 0);
        BeingsItemListActivity items = follow(home, BeingsItemListActivity.class);
        ListView list = (ListView) items.findViewById(R.id.item_list);
        waitFor("the items", () -> list.getAdapter() != null);
        // The list holds one row beyond the items, so 10 items make 11 rows.
        assertEquals(10, list.getAdapter().getCount() - 1);
    }

    @Test
    public void mobileNetworkDownloadsImagesOnlyWhenSet() throws Exception {
        HomeActivity home = DownloadTest.home(this);
        // On a mobile network with the default setting, a download should store article text but
        // no images.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The expected image file name is derived from the image URL by CacheHelper inside the
        // image cache directory.
        File image = new File(CacheService.getImageCacheDirectory(context),
                CacheHelper.getFileNameFromUrl("http://res.feedapp.example/img/article/5996010-1"));
        shadowOf(home).clickMenuItem(R.id.menu_home_download);
        waitFor("the articles", () -> ItemDao.isArticleContentExist("1050101", "5996010", context));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download counts as over once no notifications remain, and image work is awaited
        // before the file is checked.
        waitFor("the download to end", () -> nm.getActiveNotifications().length == 0);
        DownloadTest.awaitImages(ImageDownloader.class);
        assertFalse(image.exists());

        // Turning on moblie_network_download and downloading again writes the image.
        tap(settings(home), "moblie_network_download");
        shadowOf(home).clickMenuItem(R.id.menu_home_download);
        waitFor("the article image", () -> image.exists());
    }

    @Test
    public void clearCacheKeepsOnlyFavourites() throws Exception {
        HomeActivity home = startHome(HomeActivity.class);
        BeingsItemListActivity items = ReadingTest.section(home, 0, BeingsItemListActivity.class);
        ListView list = ReadingTest.list(items);
        // The first item is made a favourite and its images are loaded first, so there is both a
        // favourite and cached files to test clearing against.
        DownloadTest.contextMenu(list.getChildAt(0), "收藏");
        waitFor("the favourite", () -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
        DownloadTest.awaitImages(ImageLoader.class);
        File[] cached = new File(CacheService.getImageCacheDirectory(context)).listFiles();
        assertTrue(cached.length > 0);

        PreferencesActivity settings = settings(home);
        // Clearing shows a progress dialog, which has been dismissed by the time the done toast
        // appears.
        tap(settings, "clear_cache");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在清除缓存…", shadowOf(progress).getMessage());
        waitFor("the cache to clear", () -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(progress).hasBeenDismissed());
        // Every image file cached before clearing is gone, and section 1040919's items are
        // removed, but the favourite 5994869 is kept.
        for (File f : cached) {
            assertFalse(f.getName(), f.exists());
        }
        assertTrue(ItemDao.getItemList("1040919", null, 20, context).isEmpty());
        assertEquals("5994869", ItemDao.getFavItemList(0, 20, context).get(0).getItemId());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        HomeActivity home = startHome(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_home_about);
        AboutUsActivity about = follow(home, AboutUsActivity.class);
        // The expected version is read from the package info rather than written into the test.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        String shown = texts(about.getWindow().getDecorView());
        // The window's texts must start with the title row and contain the version line.
        assertTrue(shown, shown.startsWith("关于我们 |") && shown.contains("版本 " + version));
    }
}
