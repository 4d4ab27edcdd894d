/*
 * Drives the app's reading flows end to end under Robolectric against the fake server reached
 * through server.store(), using context, waitFor, follow, launch and setNetwork inherited from
 * AppTestBase. Each test enters through home() or homeWithAccount(), taps into a list with
 * section() or tap(), then works on rows built fresh by the adapter, dialogs found through
 * ShadowDialog, and options menus built by menu(). Detail tests read the current ViewFlipper page
 * and its WebView's loaded data through shown(), and page it with synthetic keys and touches.
 * Waits poll until the async loads land, so assertions never depend on timing.
 */
package com.peldevo.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.*;

import com.peldevo.imageloader.WebImageView;
import com.peldevo.mobile.activity.*;
import com.peldevo.mobile.dao.ItemDao;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.*;
import com.peldevo.mobile.util.HttpClient;
import com.peldevo.mobile.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading from Home: news lists, social timelines, favourites, the list context menu, the detail screen and the image viewer. */
public class ReadingTest extends AppTestBase {

    /**
     * Section id of Home's first row; its items run downwards from 5994869 (row 0, "（30）"), so row
     * n holds id 5994869 - n and title number 30 - n.
     */
    static final String NEWS = "1040919";

    // ---- the ways in ----

    /** Home after the start, with the covers of the default sections in. */
    HomeActivity home() {
        // Home's covers arrive asynchronously; the wait needs three rows whose last fields read 20
        // and 10, so the tests start only after the covers have been fetched and not merely read
        // from storage.
        HomeActivity home = startHome(HomeActivity.class);
        ListView list = list(home);
        waitFor("the covers", () -> rowTexts(list).size() == 3 && rowTexts(list).get(0).endsWith("| 20 |")
                && rowTexts(list).get(2).endsWith("| 10 |"));
        return home;
    }

    /** Home once more after the community account reader has been added (as LoginActivity adds it). */
    HomeActivity homeWithAccount() throws Exception {
        // The first Home is finished so the relaunched one rebuilds its rows; the account section
        // lands at row 3, after the three default sections, which is the row the timeline tests
        // tap.
        home().finish();
        SectionManager.getInstance(context).addSection(
                SectionService.addSection(SectionType.PELDEVO, null, "reader", "reader123", context));
        return launch(HomeActivity.class, new Intent());
    }

    /** Taps the Home row and waits for the list it opens to show its first page. */
    static <T extends Activity> T section(HomeActivity home, int row, Class<T> type) {
        // The list's first page loads asynchronously, so a null adapter means nothing has been
        // shown yet.
        T activity = tap(home, list(home), row, type);
        waitFor("the first page", () -> list(activity).getAdapter() != null);
        return activity;
    }

    static <T extends Activity> T tap(Activity from, ListView list, int position, Class<T> type) {
        // The row view is built by the adapter instead of taken from the laid-out children, so any
        // adapter position works, even one that is off screen; the id passed is the position
        // itself.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return follow(from, type);
    }

    static ListView list(Activity activity) {
        View list = activity.findViewById(R.id.item_list);
        // List screens use item_list and Home uses section_list, so one helper serves both.
        return (ListView) (list != null ? list : activity.findViewById(R.id.section_list));
    }

    /** What the row at the list position shows. */
    static String row(ListView list, int position) {
        // A fresh row's texts joined by " | ", with a trailing " |" after the last field, as in
        // the refresh header's "刷新 |".
        return texts(list.getAdapter().getView(position, null, list));
    }

    static View footer(ListView list) {
        // The last adapter position is the paging footer, which is why every count in the tests is
        // the number of items plus one.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /** Long press on the visible row: the titles of the context menu it shows. */
    static List<String> longPress(ListView list, int child) {
        // The argument is a child index among the laid-out rows, not an adapter position. The
        // context menu appears as an AlertDialog whose adapter items are the MenuItems, read in
        // display order.
        list.showContextMenuForChild(list.getChildAt(child));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /**
     * Clicks the entry with the exact title in the latest dialog; a title that is absent fails the
     * test through the AssertionError.
     */
    static void pick(String title) {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The options menu as the system builds and prepares it; selects the item and returns it, or null if absent. */
    static MenuItem menu(Activity activity, int id) {
        // A fresh RoboMenu on every call means no visibility carries over from an earlier
        // preparation.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        // Hidden items are treated like missing ones and are not selected, so tests can use
        // assertNull to show an action is not offered.
        if (item == null || !item.isVisible()) {
            return null;
        }
        activity.onOptionsItemSelected(item);
        return item;
    }

    static void waitForToast(String text) {
        // Only the latest toast counts, so an equal earlier toast would satisfy the wait at once;
        // tests call ShadowToast.reset() before waiting for a repeat.
        waitFor("the message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static int drawable(View row, int id) {
        // Returns the resource id the ImageView's drawable was created from, which is how the read
        // dot is told apart (dot_blue unread, dot_gray read).
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A new status on reader's timeline, posted by another client. */
    void post(String text) throws Exception {
        // Posts through the fake server as another client, so the app sees the status only after
        // it refreshes; the text is URL-encoded and the response is ignored.
        HttpClient.doRequestResponseStr("http://api.feedreader.example/i/statuses/update.json?key=k&idlist=1000017&status="
                + StringUtils.encodeURL(text), null, context);
    }

    // ---- 1. news section ----

    @Test
    public void newsSectionListsPagesAndRefreshesFromHome() {
        // One page of 20 items plus the footer.
        BeingsItemListActivity news = section(home(), 0, BeingsItemListActivity.class);
        ListView list = list(news);
        assertEquals(20 + 1, list.getCount());
        assertTrue(row(list, 0), row(list, 0).startsWith("Robolectric 测试实践（30） | 摘要：Robolectric 测试实践（30），详见全文。 | "));
        // Row 2 has an image; on the default network its thumbnail shows and the image-flag icon
        // stays hidden.
        View withImage = list.getAdapter().getView(2, null, list);
        assertEquals(R.drawable.dot_blue, drawable(withImage, R.id.article_read));
        assertEquals(View.VISIBLE, withImage.findViewById(R.id.article_image).getVisibility());
        assertEquals(View.GONE, withImage.findViewById(R.id.tweet_image_flag).getVisibility());

        // The footer fetches the 10 remaining older items, giving 30 items plus the footer, ending
        // at "（1）".
        footer(list).performClick();
        waitFor("the older items", () -> list.getCount() == 30 + 1);
        assertTrue(row(list, 29).startsWith("Android 新版本发布（1） | "));

        // After a new server article the menu refresh replaces the list with the newest page: the
        // new item first and the count back to 20 + 1, not appended.
        server.store().addArticle(NEWS, "今日头条");
        shadowOf(news).clickMenuItem(R.id.menu_refresh);
        waitFor("the refresh", () -> row(list, 0).startsWith("今日头条 | "));
        assertEquals(20 + 1, list.getCount());
    }

    @Test
    public void newsMorePagesPastIdsWithFewerDigits() {
        home().finish();
        // The 30 ids cross from eight digits to seven: the first page holds 10000024 down to
        // 10000005 (row 19 is "（11）") and the older page 10000004 down to 9999995, so the footer
        // must still bring 10 more rows ending at "（1）".
        SectionGroup food = new SectionGroup(); // ids 9999995 to 10000024
        food.setSectionId("1060202");
        food.setTitle("美食日记");
        SectionManager.getInstance(context).addNormalSection(food);
        // The added section becomes row 3 on the relaunched Home.
        ListView list = list(section(launch(HomeActivity.class, new Intent()), 3, BeingsItemListActivity.class));
        assertTrue(row(list, 19), row(list, 19).startsWith("家常红烧肉做法（11） | "));
        footer(list).performClick();
        waitFor("the older items", () -> list.getCount() == 30 + 1);
        assertTrue(row(list, 29), row(list, 29).startsWith("家常红烧肉做法（1） | "));
    }

    @Test
    public void newsFirstPageComesFromTheServerOnlyWhenTheSectionHasNewItems() {
        HomeActivity home = home();
        section(home, 0, BeingsItemListActivity.class).finish();
        // Once the section has been opened, its cover row drops to two fields, so this wait
        // confirms the read state before the server changes.
        waitFor("the cover after the load", () -> rowTexts(list(home)).get(0).split("\\|").length == 2);
        // The server now has a new article, but nothing the app knows says so, and reopening must
        // show the stored page still headed by "（30）".
        server.store().addArticle(NEWS, "今日头条");
        // no new items known: the stored page
        assertTrue(row(list(section(home, 0, BeingsItemListActivity.class)), 0).startsWith("Robolectric 测试实践（30）"));
        // Refreshing the cover learns of one new item (last field "| 1 |"); only then does opening
        // the section fetch from the server and show the new article first.
        SectionManager.getInstance(context).asyncRefreshSectionCover(NEWS, SectionType.BEINGS);
        waitFor("the new cover", () -> rowTexts(list(home)).get(0).endsWith("| 1 |"));
        assertTrue(row(list(section(home, 0, BeingsItemListActivity.class)), 0).startsWith("今日头条"));
    }

    @Test
    public void newsRowsShowImageFlagsWhenMobileImagesAreOff() {
        HomeActivity home = home();
        // On a mobile network with the mobile download preference unset, images are not loaded:
        // row 2 hides its thumbnail and shows the flag instead, while row 0, which has no image,
        // shows neither.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ListView list = list(section(home, 0, BeingsItemListActivity.class));
        View withImage = list.getAdapter().getView(2, null, list);
        assertEquals(View.GONE, withImage.findViewById(R.id.article_image).getVisibility());
        assertEquals(View.VISIBLE, withImage.findViewById(R.id.tweet_image_flag).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tweet_image_flag).getVisibility());

        // The preference key is used as spelled. The section is reopened so the rows are built
        // under the new setting.
        Config.saveBoolPreference("moblie_network_download", true, context);
        list = list(section(home, 0, BeingsItemListActivity.class));
        withImage = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, withImage.findViewById(R.id.article_image).getVisibility());
        assertEquals(View.GONE, withImage.findViewById(R.id.tweet_image_flag).getVisibility());
    }

    @Test
    public void failedFirstLoadShowsItsMessageAndCloses() {
        home().finish();
        // An id the fake server does not serve, so the first load fails.
        SectionGroup gone = new SectionGroup(); // a section the server no longer has
        gone.setSectionId("1999999");
        gone.setTitle("停刊栏目");
        SectionManager.getInstance(context).addNormalSection(gone);
        HomeActivity home = launch(HomeActivity.class, new Intent());
        BeingsItemListActivity news = tap(home, list(home), 3, BeingsItemListActivity.class);
        // A failed first load finishes the list screen and leaves the network failure toast.
        waitFor("the list to close", news::isFinishing);
        assertEquals("获取内容失败，请检查您的网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsMenuDownloadsTheSection() {
        HomeActivity home = home();
        // On mobile the download saves articles without their images.
        setNetwork(ConnectivityManager.TYPE_MOBILE); // articles without their images
        BeingsItemListActivity news = section(home, 0, BeingsItemListActivity.class);
        assertNull(ItemDao.getItemArticleContent(NEWS, "5994869", context));
        shadowOf(news).clickMenuItem(R.id.menu_download);
        assertEquals("开始下载离线内容！", ShadowToast.getTextOfLatestToast());
        // Both the download queue and the notifications must be empty before storage is read, so
        // the test does not race the end of the download.
        waitFor("the download", () -> DownloadManager.getInstance(context).getDownloadSectionList().isEmpty()
                && shadowOf(context.getSystemService(android.app.NotificationManager.class)).size() == 0);
        // Content is checked for the first and last items of the first page, 5994869 and 5994850
        // ("（30）" and "（11）").
        assertTrue(ItemDao.getItemArticleContent(NEWS, "5994869", context).contains("<h2>Robolectric 测试实践（30）</h2>"));
        assertTrue(ItemDao.isArticleContentExist(NEWS, "5994850", context));
    }

    // ---- 2. social timeline ----

    @Test
    public void socialTimelineRefreshesPagesAndPublishesFromHome() throws Exception {
        // A refresh header row, 20 statuses and the footer. Row 1 is a status that shares an
        // article, row 3 a plain status.
        TweetListActivity tweets = section(homeWithAccount(), 3, TweetListActivity.class);
        ListView list = list(tweets);
        assertEquals(1 + 20 + 1, list.getCount());
        assertEquals("刷新 |", row(list, 0));
        assertTrue(row(list, 1), row(list, 1).startsWith("小红 | 推荐文章给大家: | Robolectric 测试实践（21） | "));
        assertTrue(row(list, 3), row(list, 3).startsWith("小红 | 小红的第18条动态 | "));

        post("今天天气不错");
        // Tapping the header row (position 0) fetches newer statuses, and the one just posted
        // appears at row 1.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor("the newer status", () -> row(list, 1).startsWith("小读者 | 今天天气不错 | "));
        footer(list).performClick();
        // After the older page, 21 statuses sit between header and footer, the last being that
        // author's first status.
        waitFor("the older status", () -> list.getCount() == 1 + 21 + 1);
        assertTrue(row(list, 21).startsWith("阿明 | 阿明的第1条动态 | "));

        // The title image opens the screen for publishing a new status.
        assertEquals(View.VISIBLE, tweets.findViewById(R.id.title_image).getVisibility());
        tweets.findViewById(R.id.title_image).performClick();
        follow(tweets, NewsPubActivity.class);
    }

    @Test
    public void timelineOpensFromTheStoredPageAndTheMenuRefreshesIt() throws Exception {
        HomeActivity home = homeWithAccount();
        section(home, 3, TweetListActivity.class).finish();
        post("今天天气不错");
        // Reopening a visited timeline shows its stored page; the status posted meanwhile is
        // absent until the menu refresh.
        TweetListActivity tweets = section(home, 3, TweetListActivity.class);
        ListView list = list(tweets);
        assertTrue(row(list, 1).startsWith("小红 | 推荐文章给大家: | "));
        shadowOf(tweets).clickMenuItem(R.id.menu_refresh);
        waitFor("the newer status", () -> row(list, 1).startsWith("小读者 | 今天天气不错 | "));
    }

    @Test
    public void qqTimelinePagesByTime() {
        Section qq = new Section();
        qq.setSectionId("1000032");
        qq.setTitle("腾讯微博");
        qq.setType(SectionType.QQ);
        // Launched directly with a CurrentSection extra and no Home row; the footer adds 5 older
        // statuses, giving 25 between header and footer.
        ListView list = list(launch(TweetListActivity.class, new Intent().putExtra("CurrentSection", qq)));
        waitFor("the first page", () -> list.getAdapter() != null);
        assertEquals(1 + 20 + 1, list.getCount());
        footer(list).performClick();
        waitFor("the older statuses", () -> list.getCount() == 1 + 25 + 1);
        assertTrue(row(list, 25), row(list, 25).startsWith("企鹅君 | 企鹅君的第1条动态 | "));
    }

    // ---- 3. favourites ----

    @Test
    public void favouritesFromHomeMenuNewestFirst() {
        HomeActivity home = home();
        ListView list = list(section(home, 0, BeingsItemListActivity.class));
        // Row 2 ("（28）") is favourited first and row 0 ("（30）") second.
        longPress(list, 2);
        pick("收藏");
        waitForToast("收藏成功！");
        // Cleared so the second wait needs a new toast, and the clock moved one second so the two
        // favourites get different times.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        longPress(list, 0);
        pick("收藏");
        waitForToast("收藏成功！");

        shadowOf(home).clickMenuItem(R.id.menu_home_favorite);
        ListView favourites = list(follow(home, FavFolderActivity.class));
        waitFor("the favourites", () -> favourites.getAdapter() != null);
        // Newest first: the later favourite "（30）" precedes "（28）", each row prefixed with the
        // section title, plus the footer.
        assertEquals(2 + 1, favourites.getCount());
        assertTrue(row(favourites, 0).startsWith("Android开发 | Robolectric 测试实践（30） | "));
        assertTrue(row(favourites, 1).startsWith("Android开发 | Android 新版本发布（28） | "));
    }

    @Test
    public void favouritesPageTwentyAtATime() {
        HomeActivity home = home();
        ListView list = list(section(home, 0, BeingsItemListActivity.class));
        // All 30 items are loaded first because the favourited ids reach down to 5994845 ("（6）"),
        // which only the older page brings.
        footer(list).performClick();
        waitFor("all 30 items", () -> list.getCount() == 30 + 1);
        for (int i = 0; i < 25; i++) { // the oldest item favourited last
            // Item i gets time 1000 + i: i = 0 is "（30）" at 1000 and i = 24 is "（6）" at 1024, so
            // newest first puts "（6）" at row 0 and "（30）" at row 24.
            ItemDao.favItem(NEWS, String.valueOf(5994869 - i), 3, 1000L + i, context);
        }
        shadowOf(home).clickMenuItem(R.id.menu_home_favorite);
        ListView favourites = list(follow(home, FavFolderActivity.class));
        waitFor("the favourites", () -> favourites.getAdapter() != null);
        // Favourites come 20 per page: 20 plus the footer, then the footer brings the last 5 for
        // 25 plus the footer.
        assertEquals(20 + 1, favourites.getCount());
        assertTrue(row(favourites, 0).contains("（6）"));
        footer(favourites).performClick();
        waitFor("the next page", () -> favourites.getCount() == 25 + 1);
        assertTrue(row(favourites, 24).contains("（30）"));
    }

    // ---- 4. list context menu ----

    @Test
    public void listContextMenuForwardsCommentsFavouritesAndShares() {
        BeingsItemListActivity news = section(home(), 0, BeingsItemListActivity.class);
        ListView list = list(news);
        // The entries are forward, comment, favourite and share, in that order.
        assertEquals(asList("转发", "评论", "收藏", "分享"), longPress(list, 0));
        pick("转发");
        // Forward and comment both start CommentPubActivity, told apart by the OperKey extra and
        // carrying the pressed row's Item.
        Intent forward = shadowOf(news).getNextStartedActivity();
        assertEquals(CommentPubActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(CommentPubActivity.FORWARD_KEY, forward.getIntExtra("OperKey", -1));
        assertEquals("5994869", ((Item) forward.getSerializableExtra("CurrentItem")).getItemId());
        longPress(list, 1);
        pick("评论");
        Intent comment = shadowOf(news).getNextStartedActivity();
        assertEquals(CommentPubActivity.COMMENT_KEY, comment.getIntExtra("OperKey", -1));
        assertEquals("5994868", ((Item) comment.getSerializableExtra("CurrentItem")).getItemId());

        longPress(list, 0);
        pick("收藏");
        waitForToast("收藏成功！");
        // Favouriting reaches the server and the local favourite list, and the menu then offers
        // the unfavourite entry in the same slot.
        assertTrue(server.store().isFavourite(NEWS, "5994869"));
        assertEquals("5994869", ItemService.getFavItemList(0, context).get(0).getItemId());
        assertEquals(asList("转发", "评论", "取消收藏", "分享"), longPress(list, 0));
        pick("取消收藏");
        waitForToast("取消收藏成功！");
        // Unfavouriting clears the flag on the adapter's Item as well as the stored list.
        assertFalse(((Item) list.getAdapter().getItem(0)).isFav());
        assertTrue(ItemService.getFavItemList(0, context).isEmpty());

        longPress(list, 0);
        pick("分享");
        // Share starts a chooser wrapping the send intent, whose text is the title followed by the
        // article's link.
        Intent chooser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("推荐一篇好文章", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Robolectric 测试实践（30） http://news.feedapp.example/1040919/5994869.html",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- 5. detail ----

    /** What the detail screen shows now: the item's texts and the page its web view loaded. */
    static String shown(DetailActivity detail) {
        // Articles use article_content_webview and tweets use article_content; the helper takes
        // whichever the current flipper page has.
        ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.detai_container);
        View item = flipper.getCurrentView();
        WebView web = (WebView) item.findViewById(R.id.article_content_webview);
        web = web != null ? web : (WebView) item.findViewById(R.id.article_content);
        // Appends the HTML last loaded into the WebView, so assertions can match headings such as
        // "<h2>…（30）</h2>"; a page with no web view yields only its texts.
        return texts(item) + (web != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : "");
    }

    static DetailActivity detail(Activity list, int position, String showing) {
        DetailActivity detail = tap(list, list(list), position, DetailActivity.class);
        // Article content loads asynchronously, so the wait polls the current page for the
        // expected text.
        waitFor(showing, () -> shown(detail).contains(showing));
        return detail;
    }

    static boolean key(Activity activity, int code) {
        // Returns whether the activity handled the key, which is false when volume paging is
        // turned off.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    static void touch(Activity activity, long down, long at, int action, float x) {
        // The y coordinate is fixed at 300 and the meta state at 0; only x varies.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 300, 0));
    }

    static void fling(Activity activity, float fromX, float toX) {
        // Down, a move to the midpoint and up within 20 ms; moving from larger to smaller x (300
        // to 100) pages forward, the reverse pages back.
        long at = SystemClock.uptimeMillis();
        touch(activity, at, at, MotionEvent.ACTION_DOWN, fromX);
        touch(activity, at, at + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
        touch(activity, at, at + 20, MotionEvent.ACTION_UP, toX);
    }

    static void tapScreen(Activity activity) {
        long at = SystemClock.uptimeMillis();
        // A 20 ms press at x 200.
        touch(activity, at, at, MotionEvent.ACTION_DOWN, 200);
        touch(activity, at, at + 20, MotionEvent.ACTION_UP, 200);
        // Idling 100 ms after each tap keeps two calls in a row inside the platform's double-tap
        // window, while tests idle a full second to separate single taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static boolean fullscreen(Activity activity) {
        // Fullscreen is read from the window's FLAG_FULLSCREEN bit.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    static Intent next(Activity activity, Class<?> type) {
        // Takes the next started intent off the queue, so successive calls see successive starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void detailFromListShowsTheArticlePagesAndReturnsItRead() {
        BeingsItemListActivity news = section(home(), 0, BeingsItemListActivity.class);
        ListView list = list(news);
        // Row 1 is "（29）"; the title bar shows the section name.
        DetailActivity detail = detail(news, 1, "<h2>Kotlin 与 Java 之争（29）</h2>");
        assertEquals("Android开发", ((TextView) detail.findViewById(R.id.title_name)).getText().toString());
        // Volume down pages to the next article, "（28）".
        assertTrue(key(detail, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitFor("the next article", () -> shown(detail).contains("<h2>Android 新版本发布（28）</h2>"));

        detail.onBackPressed();
        // The result is handed back by hand, since Robolectric does not deliver it to the list on
        // its own.
        shadowOf(news).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // Row 0 was never shown in the detail and stays unread, while rows 1 and 2 were paged
        // through and turn read.
        assertEquals(R.drawable.dot_blue, drawable(list.getAdapter().getView(0, null, list), R.id.article_read));
        assertEquals(R.drawable.dot_gray, drawable(list.getAdapter().getView(1, null, list), R.id.article_read));
        assertEquals(R.drawable.dot_gray, drawable(list.getAdapter().getView(2, null, list), R.id.article_read));
        // The read mark for row 2's item reaches storage asynchronously, hence the wait.
        waitFor("the read mark stored", () -> ItemDao.getItem(NEWS, "5994867", context).isRead());
    }

    @Test
    public void detailPagesByKeysAndFlingsWhenEnabledUpToTheEnds() {
        BeingsItemListActivity news = section(home(), 0, BeingsItemListActivity.class);
        DetailActivity detail = detail(news, 0, "（30）</h2>");
        // Volume up on the first article does not page; it shows the first-article toast.
        assertTrue(key(detail, KeyEvent.KEYCODE_VOLUME_UP));
        waitForToast("已经是第一篇了");
        fling(detail, 300, 100);
        waitFor("the next article", () -> shown(detail).contains("（29）</h2>"));
        fling(detail, 100, 300);
        waitFor("the previous article", () -> shown(detail).contains("（30）</h2>"));

        // Preferences are read when each event arrives, so turning them off on the open screen
        // takes effect at once.
        Config.saveBoolPreference("voice_key_paging", false, detail);
        Config.saveBoolPreference("flip_paging", false, detail);
        // With key paging off the key goes unhandled, and with flip paging off the fling leaves
        // "（30）" in place even after a second.
        assertFalse(key(detail, KeyEvent.KEYCODE_VOLUME_DOWN));
        fling(detail, 300, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(detail).contains("（30）</h2>"));

        Config.saveBoolPreference("voice_key_paging", true, detail);
        // Row 19, "（11）", is the last item loaded, so volume down shows the last-article toast;
        // flip paging stays off.
        assertTrue(key(detail(news, 19, "（11）</h2>"), KeyEvent.KEYCODE_VOLUME_DOWN));
        waitForToast("已经是最后一篇了");
    }

    @Test
    public void detailMenuForwardsCommentsFavouritesSharesAndOpens() {
        DetailActivity detail = detail(section(home(), 0, BeingsItemListActivity.class), 0, "（30）</h2>");
        // Each menu call selects the item; next checks and consumes the intent it started.
        menu(detail, R.id.menu_article_forward);
        Intent forward = next(detail, CommentPubActivity.class);
        assertEquals(CommentPubActivity.FORWARD_KEY, forward.getIntExtra("OperKey", -1));
        assertEquals("5994869", ((Item) forward.getSerializableExtra("CurrentItem")).getItemId());
        menu(detail, R.id.menu_article_comment);
        assertEquals(CommentPubActivity.COMMENT_KEY, next(detail, CommentPubActivity.class).getIntExtra("OperKey", -1));
        menu(detail, R.id.menu_article_share);
        // Share starts a chooser, and the subject is read from its wrapped intent.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("推荐一篇好文章", share.getStringExtra(Intent.EXTRA_SUBJECT));
        menu(detail, R.id.menu_article_original);
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news.feedapp.example/1040919/5994869.html", browser.getDataString());
        menu(detail, R.id.menu_article_setting);
        next(detail, PreferencesActivity.class);

        // The favourite item's title reflects the current state, favourite first and unfavourite
        // after, and the fav icon on the page follows.
        assertEquals("收藏", menu(detail, R.id.menu_article_favorite).getTitle());
        waitForToast("收藏成功");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fav_icon).getVisibility());
        assertTrue(ItemDao.getItem(NEWS, "5994869", context).isFav());
        assertEquals("取消收藏", menu(detail, R.id.menu_article_favorite).getTitle());
        waitForToast("已取消收藏");
        assertEquals(View.GONE, detail.findViewById(R.id.fav_icon).getVisibility());
        assertFalse(ItemDao.getItem(NEWS, "5994869", context).isFav());
    }

    @Test
    public void favouriteChosenJustBeforePagingStaysWithItsItem() throws Exception {
        DetailActivity detail = detail(section(home(), 0, BeingsItemListActivity.class), 0, "（30）</h2>");
        menu(detail, R.id.menu_article_favorite);
        // Polling the DAO from the test thread does not run the main looper, so the task's result
        // is still queued there when the page changes; the loop gives up after 500 × 20 ms.
        for (int i = 0; i < 500 && !ItemDao.getItem(NEWS, "5994869", context).isFav(); i++) {
            Thread.sleep(20); // the task's result waits on the main looper while the user pages on
        }
        key(detail, KeyEvent.KEYCODE_VOLUME_DOWN);
        waitFor("the next article", () -> shown(detail).contains("（29）</h2>"));
        // The result lands after paging: its toast shows, but the icon stays off on "（29）" and
        // shows again only on returning to "（30）".
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.fav_icon).getVisibility());
        key(detail, KeyEvent.KEYCODE_VOLUME_UP);
        waitFor("the favourite again", () -> shown(detail).contains("（30）</h2>"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fav_icon).getVisibility());
    }

    @Test
    public void detailFontSizeIsSavedOnlyOnOkAndBlockedImagesLoad() throws Exception {
        HomeActivity home = home();
        // On mobile the web view blocks network images and the load-images menu item is offered.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        DetailActivity detail = detail(section(home, 0, BeingsItemListActivity.class), 0, "（30）</h2>");
        WebSettings settings = ((WebView) detail.findViewById(R.id.article_content_webview)).getSettings();
        // Index 2 previews SMALLER, and Cancel restores NORMAL and leaves the stored size at its
        // default 1; index 0 previews LARGER, and OK stores 0.
        chooseFontSize(detail, 2, DialogInterface.BUTTON_NEGATIVE, WebSettings.TextSize.SMALLER);
        assertEquals(WebSettings.TextSize.NORMAL, settings.getTextSize());
        assertEquals(1, Config.getIntPreference("article_fontsize", 1, context));
        chooseFontSize(detail, 0, DialogInterface.BUTTON_POSITIVE, WebSettings.TextSize.LARGER);
        assertEquals(0, Config.getIntPreference("article_fontsize", 1, context));

        assertTrue(settings.getBlockNetworkImage());
        // File URLs may not reach other files or origins in the article web view.
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        // Selecting load-images unblocks network images; on Wi-Fi the item is no longer offered.
        assertTrue(menu(detail, R.id.menu_article_loadimg) != null);
        assertFalse(settings.getBlockNetworkImage());
        // the reloaded page's script hands a tapped image to the bridge, which opens the viewer
        Object bridge = shadowOf((WebView) detail.findViewById(R.id.article_content_webview)).getJavascriptInterface("XG");
        // The bridge registered as "XG" is called by reflection, with access forced so the call
        // works whatever the bridge class's visibility; its imageDisplay takes the page's image
        // list and the tapped image.
        Method imageDisplay = bridge.getClass().getMethod("imageDisplay", String[].class, String.class);
        imageDisplay.setAccessible(true);
        String image = "http://res.feedapp.example/img/article/5994869-1";
        imageDisplay.invoke(bridge, new String[] {image}, image);
        assertEquals(image, next(detail, WebImageViewer.class).getStringExtra("CurrentImageUrl"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertNull(menu(detail, R.id.menu_article_loadimg));
    }

    static void chooseFontSize(DetailActivity detail, int size, int button, WebSettings.TextSize preview) {
        menu(detail, R.id.menu_article_fontsize);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView sizes = dialog.getListView();
        // The preview is applied when a size is tapped, before any button, and is checked before
        // the button decides whether to keep it.
        sizes.performItemClick(sizes.getAdapter().getView(size, null, sizes), size, size);
        assertEquals(preview, ((WebView) detail.findViewById(R.id.article_content_webview)).getSettings().getTextSize());
        dialog.getButton(button).performClick();
        // Idling runs the work queued by the button before the caller checks the stored size.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailCommentPanelListsCommentsAndReplies() {
        // Row 9 is "（21）", item 5994860.
        DetailActivity detail = detail(section(home(), 0, BeingsItemListActivity.class), 9, "（21）</h2>");
        // The comment button swaps the flipper for the comment panel, and the original button
        // swaps them back.
        detail.findViewById(R.id.comment).performClick();
        waitFor("the comment panel", () -> detail.findViewById(R.id.panel_comment).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.detai_container).getVisibility() == View.GONE);
        ListView comments = (ListView) detail.findViewById(R.id.comment_list);
        waitFor("the comments", () -> comments.getCount() == 2);
        assertTrue(row(comments, 0).startsWith("小红 | ") && row(comments, 0).endsWith(" | 期待下一篇 |"));
        assertTrue(row(comments, 1).endsWith(" | 写得很清楚，收藏了 |"));
        // Tapping a comment opens a reply carrying the commenter's name and the current Item.
        comments.performItemClick(comments.getAdapter().getView(0, null, comments), 0, 0);
        Intent reply = next(detail, CommentPubActivity.class);
        assertEquals("小红", reply.getStringExtra("ReplyName"));
        assertEquals("5994860", ((Item) reply.getSerializableExtra("CurrentItem")).getItemId());
        detail.findViewById(R.id.original).performClick();
        waitFor("the status again", () -> detail.findViewById(R.id.panel_comment).getVisibility() == View.GONE
                && detail.findViewById(R.id.detai_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailShowsTweetsAndTweetsWithLinks() throws Exception {
        TweetListActivity tweets = section(homeWithAccount(), 3, TweetListActivity.class);
        // Row 1's status shares an article: its text comes first and the shared article's HTML
        // loads into article_content, with the author's name in the title bar.
        DetailActivity link = detail(tweets, 1, "<h2>Robolectric 测试实践（21）</h2>");
        assertTrue(shown(link).startsWith("推荐文章给大家: | "));
        assertFalse(((WebView) link.findViewById(R.id.article_content)).getSettings().getAllowFileAccessFromFileURLs());
        assertEquals("小红", ((TextView) link.findViewById(R.id.title_name)).getText().toString());
        // Row 3 is a plain status with a picture, and the original-link and font-size items are
        // not offered for it.
        DetailActivity tweet = detail(tweets, 3, "小红的第18条动态");
        assertEquals(View.VISIBLE, tweet.findViewById(R.id.tweet_image).getVisibility());
        assertNull(menu(tweet, R.id.menu_article_original));
        assertNull(menu(tweet, R.id.menu_article_fontsize));
        // the menu outlives paging: back on the tweet with a link, the original link is offered again
        RoboMenu menu = new RoboMenu(tweet);
        tweet.onCreateOptionsMenu(menu);
        tweet.onPrepareOptionsMenu(menu);
        key(tweet, KeyEvent.KEYCODE_VOLUME_UP);
        waitFor("the tweet with a link", () -> shown(tweet).contains("Android 新版本发布"));
        tweet.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_article_original).isVisible());
    }

    @Test
    public void doubleTapHidesTheStatusBarWhenAllowed() {
        DetailActivity detail = detail(section(home(), 0, BeingsItemListActivity.class), 0, "（30）</h2>");
        tapScreen(detail);
        tapScreen(detail);
        assertTrue(fullscreen(detail));
        assertEquals("已全屏显示，双击屏幕恢复", ShadowToast.getTextOfLatestToast());
        assertTrue(Config.getBoolPreference("state_hidden", context));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapScreen(detail);
        tapScreen(detail);
        assertFalse(fullscreen(detail));
        Config.saveBoolPreference("state_bar_hidden", false, context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapScreen(detail);
        tapScreen(detail);
        assertFalse(fullscreen(detail));
    }

    // ---- 6. image viewer ----

    @Test
    public void imageViewerFromATweetPictureShowsAndSavesIt() throws Exception {
        // Row 3's status carries one picture, so the viewer shows position "1/1".
        DetailActivity tweet = detail(section(homeWithAccount(), 3, TweetListActivity.class), 3, "小红的第18条动态");
        tweet.findViewById(R.id.tweet_image).performClick();
        WebImageViewer viewer = follow(tweet, WebImageViewer.class);
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.image_position)).getText().toString());
        WebImageView image = (WebImageView) ((ViewFlipper) viewer.findViewById(R.id.image_container)).getChildAt(0);
        // Child 1 of the WebImageView is the image view, shown once a bitmap has been decoded.
        waitFor("the image", () -> image.getDisplayedChild() == 1
                && ((ImageView) image.getCurrentView()).getDrawable() instanceof BitmapDrawable);

        viewer.findViewById(R.id.btn_save).performClick();
        String dir = CacheService.getImageDirectory(context);
        waitForToast("保存图片到：" + dir);
        // Saving writes exactly one file into the image directory, byte for byte what the server
        // returns for the picture.
        File[] saved = new File(dir).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(HttpClient.doRequest("http://res.feedapp.example/img/status/6328867", null),
                Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void imageViewerFlingsThroughItsImagesAndTapsToggleTheTitle() {
        String[] urls = {"http://res.feedapp.example/img/a", "http://res.feedapp.example/img/b", "http://res.feedapp.example/img/c"};
        // Starting at the second of three urls shows "2/3".
        WebImageViewer viewer = launch(WebImageViewer.class, new Intent(context, WebImageViewer.class)
                .putExtra("ImageUrls", urls).putExtra("CurrentImageUrl", urls[1]));
        TextView position = (TextView) viewer.findViewById(R.id.image_position);
        assertEquals("2/3", position.getText().toString());
        fling(viewer, 300, 100);
        assertEquals("3/3", position.getText().toString());
        // Flinging past either end leaves the position unchanged: a second forward fling stays at
        // "3/3", and two back flings stop at "1/3".
        fling(viewer, 300, 100);
        assertEquals("3/3", position.getText().toString());
        fling(viewer, 100, 300);
        fling(viewer, 100, 300);
        assertEquals("1/3", position.getText().toString());
        // The container holds one image view at a time, however many flings occurred.
        assertEquals(1, ((ViewFlipper) viewer.findViewById(R.id.image_container)).getChildCount());

        View title = viewer.findViewById(R.id.image_title);
        tapScreen(viewer);
        waitFor("the title to hide", () -> title.getVisibility() == View.GONE);
        // A second's idle keeps the two single taps from counting as a double tap; each tap
        // toggles the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapScreen(viewer);
        waitFor("the title to show", () -> title.getVisibility() == View.VISIBLE);
    }

    @Test
    public void imageViewerShowsItsErrorImageForALocalImageThatIsGone() {
        // an offline article's image after Settings cleared the image cache
        String gone = "file://" + CacheService.getImageCacheDirectory(context) + "0cc175b9c0f1b6a831c399e269772661";
        WebImageViewer viewer = launch(WebImageViewer.class, new Intent(context, WebImageViewer.class)
                .putExtra("ImageUrls", new String[] {gone}).putExtra("CurrentImageUrl", gone));
        WebImageView image = (WebImageView) ((ViewFlipper) viewer.findViewById(R.id.image_container)).getChildAt(0);
        // Child 1, the image view, receives the error drawable instead of a bitmap.
        waitFor("the error image", () -> ((ImageView) image.getChildAt(1)).getDrawable() != null);
    }
}
