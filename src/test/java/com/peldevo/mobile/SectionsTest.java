/*
 * Drives the section screens under Robolectric: adding sections from groups and from search,
 * signing accounts in and out, reordering and deleting, and Home's long-press menu. Static helpers
 * find lists, tap rows, read row text and run the main looper. Each test can then act on a screen
 * and compare a comma-ended string of titles. Most tests end by polling until SectionDao's stored
 * list equals what the screen shows, because storing is awaited rather than assumed. Shared state
 * is restored where a test changes it: the HTTP proxy system properties are cleared in a finally
 * block, and DownloadManager's progress map is cleared at the end.
 */
package com.peldevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.mobile.activity.HomeActivity;
import com.peldevo.mobile.activity.LoginActivity;
import com.peldevo.mobile.activity.OAuthBrwoser;
import com.peldevo.mobile.activity.SectionDragOperActivity;
import com.peldevo.mobile.activity.SectionGroupActivity;
import com.peldevo.mobile.activity.SectionOfGroupActivity;
import com.peldevo.mobile.dao.SectionDao;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.service.DownloadManager;
import com.peldevo.mobile.service.SectionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SectionsTest extends AppTestBase {

    /**
     * Casts the found view, so the id must name a ListView in that activity's layout or a
     * ClassCastException is thrown.
     */
    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** Taps the list's row at the position, as a finger on the row does. */
    static void tap(ListView list, int position) {
        // getChildAt takes an on-screen index, so the first visible position is subtracted. For
        // example, position 6 with position 2 at the top uses child 4. A position off screen gives
        // a null view to the click.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    static boolean checked(ListView list, int position) {
        // Unlike tap, this indexes children directly, so it is right only while position 0 is the
        // first visible row.
        return ((CheckBox) list.getChildAt(position).findViewById(R.id.section_state)).isChecked();
    }

    /** The first text of each row on screen, comma-ended. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (String row : rowTexts(list)) {
            // Only the text before the first " |" is kept, so "A | B |" gives "A,". Every row, the
            // last included, gets a trailing comma, and an empty list gives the empty string.
            sb.append(row.split(" \\|")[0]).append(',');
        }
        return sb.toString();
    }

    /**
     * Uses the same comma-ended format as rows, so the stored list and the screen can be compared
     * as plain strings.
     */
    static String titles(Iterable<Section> sections) {
        StringBuilder sb = new StringBuilder();
        for (Section s : sections) {
            sb.append(s.getTitle()).append(',');
        }
        return sb.toString();
    }

    static String emptyText(ListView list) {
        // Reads the text inside the list's empty view. A list with no empty view set fails here
        // with a NullPointerException.
        return ((TextView) list.getEmptyView().findViewById(R.id.empty_text)).getText().toString();
    }

    static void idle() {
        // Runs the work queued on the main looper, so posted click handling and dialogs take
        // effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home comes back to the front, as when the screen it opened closes. */
    static void backTo(Activity home) {
        // Pausing and then resuming replays what the activity sees when a screen above it
        // finishes, so whatever Home does on resume runs. idle then lets posted work finish.
        new Instrumentation().callActivityOnPause(home);
        new Instrumentation().callActivityOnResume(home);
        idle();
    }

    /** Long-presses the row and answers the entries of the context menu that opens. */
    static ListView contextMenu(ListView list, int position) {
        // Uses getChildAt(position) directly, so the row must be on screen and the first visible
        // row must be position 0. The menu is then read from the most recent AlertDialog
        // Robolectric recorded.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    static String entries(ListView menu) {
        StringBuilder sb = new StringBuilder();
        // Lists every entry in adapter order, comma-ended like rows, so a whole menu is checked in
        // one assertion.
        for (int i = 0; i < menu.getCount(); i++) {
            sb.append(menu.getItemAtPosition(i)).append(',');
        }
        return sb.toString();
    }

    static void pick(ListView menu, String entry) {
        // Matches by exact string equality. The first matching entry is tapped, and idle runs its
        // action.
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                tap(menu, i);
                idle();
                return;
            }
        }
        // When nothing matches, the test fails with the entries that were offered, so a wrong or
        // missing entry shows in the message.
        throw new AssertionError(entry + " not in " + entries(menu));
    }

    /** Add sections as Home's menu opens it. */
    SectionGroupActivity openGroups() {
        HomeActivity home = startHome(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_home_section_add);
        SectionGroupActivity groups = follow(home, SectionGroupActivity.class);
        // The group list fills later than the activity starts, so at least one row is waited for
        // before the list is used.
        waitFor("the groups", () -> list(groups, R.id.section_group_list).getCount() > 0);
        return groups;
    }

    /** The community account reader, as its sign-in adds it; waits until the DB holds it. */
    void addAccount() {
        Section s = new Section();
        s.setSectionId("1000017");
        s.setTitle(SectionType.PELDEVO.name);
        s.setType(SectionType.PELDEVO);
        // Adds the account through SectionManager, the same way its sign-in result would.
        SectionManager.getInstance(context).addSection(s);
        // Polls the stored titles for the community title, so later steps find the account already
        // in the DB.
        waitFor("the account stored", () -> titles(SectionDao.getSectionList(context)).contains("鲜果社区"));
    }

    void waitForStored(String titles) {
        // The whole stored order must equal the string, not merely contain it, so both order and
        // removals are checked.
        waitFor("the DB to hold " + titles, () -> titles(SectionDao.getSectionList(context)).equals(titles));
    }

    // 1. Add sections

    @Test
    public void addSectionFromAGroupShowsOnHome() {
        HomeActivity home = startHome(HomeActivity.class);
        ListView homeList = list(home, R.id.section_list);
        // The footer is reached as the adapter's last position: its view is built through the
        // adapter and clicked directly, rather than tapping the list row.
        homeList.getAdapter().getView(homeList.getCount() - 1, null, homeList).performClick(); // footer
        SectionGroupActivity groups = follow(home, SectionGroupActivity.class);
        ListView groupList = list(groups, R.id.section_group_list);
        waitFor("the groups", () -> groupList.getCount() > 0);
        assertEquals("社交网络,阅读社区,新浪微博,腾讯微博,搜狐微博,阅读精选,科技,", rows(groupList));
        // Position 6 is the seventh and last group in the string just checked.
        tap(groupList, 6);
        SectionOfGroupActivity tech = follow(groups, SectionOfGroupActivity.class);
        ListView sections = list(tech, R.id.section_list);
        assertEquals("Android开发,互联网新闻,数码评测,", rows(sections));
        // The first two sections start subscribed and the third does not.
        assertTrue(checked(sections, 0) && checked(sections, 1) && !checked(sections, 2));
        // Each tap toggles a row: row 2 is subscribed and row 0 unsubscribed, so Home should drop
        // the first section and gain the third.
        tap(sections, 2);
        tap(sections, 0);
        assertTrue(checked(sections, 2) && !checked(sections, 0));
        tech.finish();
        groups.finish();
        backTo(home);
        // After resuming, Home shows the change, with the newly subscribed section appended after
        // the ones kept.
        assertEquals("互联网新闻,股市快讯,数码评测,", rows(homeList));
        waitForStored("互联网新闻,股市快讯,数码评测,");
    }

    int groupCount() {
        // Each call launches a fresh groups screen, so each count reflects wherever the groups are
        // read from at that moment.
        ListView groups = list(launch(SectionGroupActivity.class, new Intent()), R.id.section_group_list);
        waitFor("the groups", () -> groups.getCount() > 0);
        return groups.getCount();
    }

    @Test
    public void groupsComeFromTheCacheElseTheServer() throws Exception {
        // no cache yet: the server's groups, which are then cached
        assertEquals(9, groupCount());
        // Group 1 in the cache holds three sections, which shows the server's reply was written to
        // the cache.
        assertEquals(3, CacheService.unserializeSectionGroupList(context).get(1).getSubList().size());
        // With the server stopped, the same nine groups still load, so they must come from the
        // cache.
        server.stop();
        assertEquals(9, groupCount());
        // a server without groups: the no-content text
        new File(CacheService.getSectionGroupPath(context)).delete();
        // Port 0 lets the OS pick a free loopback port. The handler answers every path with a
        // version and an empty data array.
        HttpServer none = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        none.createContext("/", ex -> {
            byte[] body = "{\"sectionversion\":\"4\",\"data\":[]}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        none.start();
        // Pointing the HTTP proxy properties at this server sends the app's plain HTTP requests to
        // it. The finally block clears them so later tests are not routed here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(none.getAddress().getPort()));
        try {
            ListView empty = list(launch(SectionGroupActivity.class, new Intent()), R.id.section_group_list);
            waitFor("the no-content text", () -> emptyText(empty).equals("暂无内容"));
            // The empty view shows the no-content text while the list has zero rows.
            assertEquals(0, empty.getCount());
            // no cache and no server: the error is shown
            none.stop(0);
            launch(SectionGroupActivity.class, new Intent());
            // With no cache and the proxy port refused, the failure appears as a toast rather than
            // as the empty text.
            waitFor("the error", () -> "获取内容失败，请检查您的网络".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void accountNotAddedOpensItsSignInAndShowsTheResult() {
        SectionGroupActivity groups = openGroups();
        ListView groupList = list(groups, R.id.section_group_list);
        // Group 2 has no account yet, so tapping it starts OAuthBrwoser for a result, carrying the
        // SINA type, instead of opening its sections.
        tap(groupList, 2);
        Intent sina = shadowOf(groups).getNextStartedActivityForResult().intent;
        assertEquals(OAuthBrwoser.class.getName(), sina.getComponent().getClassName());
        assertEquals(SectionType.SINA, sina.getSerializableExtra("SectionType"));
        // Group 1 instead starts LoginActivity, carrying the PELDEVO type.
        tap(groupList, 1);
        Intent login = shadowOf(groups).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SectionType.PELDEVO, login.getSerializableExtra("SectionType"));

        // RESULT_OK together with the added type shows the success toast, while RESULT_FIRST_USER
        // shows the authorization-failure toast.
        shadowOf(groups).receiveResult(sina, Activity.RESULT_OK, new Intent().putExtra("AddSectionType", SectionType.SINA));
        assertEquals("添加新浪微博成功！", ShadowToast.getTextOfLatestToast());
        shadowOf(groups).receiveResult(sina, Activity.RESULT_FIRST_USER, null);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        // A cancelled result shows no toast, so the count stays at the two shown above.
        shadowOf(groups).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void addedAccountLogsOutOnOk() {
        SectionGroupActivity groups = openGroups();
        addAccount();
        // With the account now stored, tapping its group asks whether to log out instead of
        // starting sign-in.
        tap(list(groups, R.id.section_group_list), 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要注销帐号", shadowOf(ask).getMessage());
        // The negative button leaves the account in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(SectionManager.getInstance(context).isAccountExist(SectionType.PELDEVO));
        tap(list(groups, R.id.section_group_list), 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts no screen, removes the account and returns the DB to the three
        // starting sections.
        assertNull(shadowOf(groups).getNextStartedActivity());
        assertFalse(SectionManager.getInstance(context).isAccountExist(SectionType.PELDEVO));
        waitForStored("Android开发,互联网新闻,股市快讯,");
    }

    // 2. Search

    @Test
    public void searchAndSubscribeAResult() {
        SectionGroupActivity groups = openGroups();
        EditText box = (EditText) groups.findViewById(R.id.search_input);
        View icon = groups.findViewById(R.id.section_search_icon);
        box.setText("理财");
        // Any text in the box enables the search icon, and clicking the icon runs the search.
        assertTrue(icon.isEnabled());
        icon.performClick();
        ListView found = list(groups, R.id.search_section_list);
        waitFor("the results", () -> found.getCount() > 0);
        // idle runs the posted work, so the result rows' views exist before checked reads them.
        idle();
        assertEquals("理财之道,", rows(found));
        assertFalse(checked(found, 0));
        // Tapping an unsubscribed result subscribes it, and it is stored after the existing three
        // sections.
        tap(found, 0);
        assertTrue(checked(found, 0));
        waitForStored("Android开发,互联网新闻,股市快讯,理财之道,");
    }

    @Test
    public void searchShowsStateNoMatchAndClearingReturnsToGroups() {
        SectionGroupActivity groups = openGroups();
        EditText box = (EditText) groups.findViewById(R.id.search_input);
        ListView found = list(groups, R.id.search_section_list);
        // With the box empty, the icon starts out disabled.
        assertFalse(groups.findViewById(R.id.section_search_icon).isEnabled());
        box.setText("股市");
        // The keyboard's search action runs the same search as the icon.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the results", () -> found.getCount() > 0);
        idle();
        // This result is already subscribed, so tapping it unsubscribes it and removes it from the
        // stored list.
        assertTrue(checked(found, 0));
        tap(found, 0);
        waitForStored("Android开发,互联网新闻,");
        box.setText("火星");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no match leaves zero rows and shows the empty view's no-content text.
        waitFor("the no-content text", () -> found.getCount() == 0 && emptyText(found).equals("暂无内容"));
        assertEquals(View.VISIBLE, found.getEmptyView().getVisibility());
        // Clearing the box disables the icon, hides the results list and brings the groups list
        // back.
        box.setText("");
        assertFalse(groups.findViewById(R.id.section_search_icon).isEnabled());
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(View.VISIBLE, list(groups, R.id.section_group_list).getVisibility());
    }

    // 3. Reorder and delete

    static void drag(ListView list, float x, float fromY, float toY) {
        // All three events share one timestamp. The move passes through the midpoint, so the list
        // sees a drag before the up event lands at toY.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    static SectionDragOperActivity openOper(HomeActivity home) {
        // Clicking Home's title_image2 view opens the reorder screen.
        home.findViewById(R.id.title_image2).performClick();
        return follow(home, SectionDragOperActivity.class);
    }

    @Test
    public void dragReordersHomeAndTheStoredOrder() {
        HomeActivity home = startHome(HomeActivity.class);
        SectionDragOperActivity oper = openOper(home);
        ListView rows = list(oper, R.id.section_list);
        View first = rows.getChildAt(0);
        // The touch starts 10 px inside row 0's drag_layout and ends 10 px below row 2's top, so
        // row 0 is carried to position 2. Android开发,互联网新闻,股市快讯 therefore becomes
        // 互联网新闻,股市快讯,Android开发.
        drag(rows, first.findViewById(R.id.drag_layout).getLeft() + 10, first.getTop() + 10, rows.getChildAt(2).getTop() + 10);
        assertEquals("互联网新闻,股市快讯,Android开发,", rows(rows));
        // The OK menu item finishes the screen. Home shows the new order once it has resumed.
        shadowOf(oper).clickMenuItem(R.id.menu_add_section_ok);
        assertTrue(oper.isFinishing());
        backTo(home);
        assertEquals("互联网新闻,股市快讯,Android开发,", rows(list(home, R.id.section_list)));
        waitForStored("互联网新闻,股市快讯,Android开发,");
    }

    @Test
    public void deleteIconRemovesASectionAndOnlyTheGrabberDrags() {
        SectionDragOperActivity oper = openOper(startHome(HomeActivity.class));
        ListView rows = list(oper, R.id.section_list);
        View delete = rows.getChildAt(0).findViewById(R.id.section_delete);
        // The same drag started on the delete icon instead of the grabber leaves the order
        // unchanged.
        drag(rows, delete.getLeft() + 10, 10, rows.getChildAt(2).getTop() + 10);
        assertEquals("Android开发,互联网新闻,股市快讯,", rows(rows));
        // Clicking row 1's delete icon removes it from the screen and, right after idle, from
        // SectionManager's list. The DB is awaited separately.
        rows.getChildAt(1).findViewById(R.id.section_delete).performClick();
        idle();
        assertEquals("Android开发,股市快讯,", rows(rows));
        assertEquals("Android开发,股市快讯,", titles(SectionManager.getInstance(context).getSectionList()));
        waitForStored("Android开发,股市快讯,");
    }

    // 4. Home context menu

    @Test
    public void moveToTopFromHomeContextMenu() {
        HomeActivity home = startHome(HomeActivity.class);
        ListView homeList = list(home, R.id.section_list);
        // Row 2, not being first, offers placing on top alongside offline download and delete.
        ListView menu = contextMenu(homeList, 2);
        assertEquals("离线下载,置顶,删除栏目,", entries(menu));
        pick(menu, "置顶");
        // Placing on top moves row 2 to the front and keeps the others in their order.
        assertEquals("股市快讯,Android开发,互联网新闻,", rows(homeList));
        waitForStored("股市快讯,Android开发,互联网新闻,");
    }

    @Test
    public void deletingTheLastAccountHidesPublish() {
        HomeActivity home = startHome(HomeActivity.class);
        addAccount();
        // Home resumes after the account is added, and only then is the publish view (title_image)
        // expected to be visible.
        backTo(home);
        ListView homeList = list(home, R.id.section_list);
        View publish = home.findViewById(R.id.title_image);
        assertEquals(View.VISIBLE, publish.getVisibility());
        // Row 3 is the account section, and its menu has no offline download entry.
        ListView menu = contextMenu(homeList, 3);
        assertEquals("置顶,删除栏目,", entries(menu));
        pick(menu, "删除栏目");
        // Deleting the only account hides publish again.
        assertEquals(View.GONE, publish.getVisibility());
        assertEquals("Android开发,互联网新闻,股市快讯,", rows(homeList));
        waitForStored("Android开发,互联网新闻,股市快讯,");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void contextMenuEntriesFollowPositionAndDownloadState() throws Exception {
        HomeActivity home = startHome(HomeActivity.class);
        ListView homeList = list(home, R.id.section_list);
        // Row 0 already heads the list, so it gets no entry for placing on top.
        assertEquals("离线下载,删除栏目,", entries(contextMenu(homeList, 0)));
        // Reflection reaches DownloadManager's private sectionProgressMap, so download states can
        // be faked without running a download.
        Field field = DownloadManager.class.getDeclaredField("sectionProgressMap");
        field.setAccessible(true);
        Map<String, Integer> progress = (Map<String, Integer>) field.get(DownloadManager.getInstance(context));
        progress.put("1040920", 0); // waiting
        // Any entry for row 1's section id, whether 0 or 40, swaps offline download for cancel
        // download.
        assertEquals("取消下载,置顶,删除栏目,", entries(contextMenu(homeList, 1)));
        progress.put("1040920", 40); // downloading
        assertEquals("取消下载,置顶,删除栏目,", entries(contextMenu(homeList, 1)));
        // Clearing the map leaves the singleton with no faked states for later tests.
        progress.clear();
    }
}
