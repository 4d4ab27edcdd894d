/*
 * Drives the posting screens end to end under Robolectric against the test server: commenting,
 * replying and forwarding, publishing, and the login or OAuth sign-in that these screens demand
 * first. The tests also cover the 140-character counter, the @ and # placeholders, album and
 * camera pictures, and text shared from another app. The static helpers carry the flow. run
 * launches a screen, lets a Consumer work it and waits for it to finish, and runFor also hands
 * that screen's result back to the screen that asked for it. Sign-ins persist between steps of one
 * test, so steps must follow the order a user would take.
 */
package com.peldevo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.mobile.activity.BeingsItemListActivity;
import com.peldevo.mobile.activity.CommentPubActivity;
import com.peldevo.mobile.activity.DetailActivity;
import com.peldevo.mobile.activity.HomeActivity;
import com.peldevo.mobile.activity.LoginActivity;
import com.peldevo.mobile.activity.NewsPubActivity;
import com.peldevo.mobile.activity.OAuthBrwoser;
import com.peldevo.mobile.activity.SectionGroupActivity;
import com.peldevo.mobile.activity.TweetListActivity;
import com.peldevo.mobile.activity.WelcomeActivity;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.service.SectionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Comment, reply and forward (CommentPubActivity) and publish (NewsPubActivity); helpers shared with SignInTest. */
public class PostingTest extends AppTestBase {

    /** The launcher start, keeping Home's controller so that Home can be returned to. */
    static ActivityController<HomeActivity> home() {
        // Welcome must have finished before its next started activity is read, because that Intent
        // is what Home is built from; setup then takes Home through create, start and resume.
        Activity welcome = launch(WelcomeActivity.class, new Intent());
        waitFor("the start-up", welcome::isFinishing);
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
    }

    /** The user comes back to Home from the screens opened on top of it. */
    static HomeActivity back(ActivityController<HomeActivity> home) {
        // Stepping through pause, stop, restart, start and resume runs Home's return callbacks, so
        // state changed by screens run in between, such as a login, is picked up when Home is used
        // again.
        return home.pause().stop().restart().start().resume().get();
    }

    static void idle() {
        // Runs what was posted to the main looper, so a start queued by a click has happened
        // before a shadow is asked about it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the screen, lets drive work it, and waits until it finishes. */
    static <T extends Activity> T run(Class<T> type, Intent intent, Consumer<T> drive) {
        // drive must lead the screen to finish, since waitFor blocks on isFinishing; the finished
        // screen is returned so that its result can still be read.
        T a = launch(type, intent);
        drive.accept(a);
        waitFor(type.getSimpleName() + " to finish", a::isFinishing);
        return a;
    }

    /** Runs the screen from started for a result, and hands the result back. */
    static <T extends Activity> T runFor(Activity from, Class<T> type, Consumer<T> drive) {
        // Idles first so that a start posted after a dialog click is recorded, and fails at once
        // if from started some other screen, before any driving is done.
        idle();
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        T a = run(type, request, drive);
        // The code and data that the finished screen set go to from's result handling; a screen
        // left with Back reports RESULT_CANCELED, as the login case below shows.
        shadowOf(from).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return a;
    }

    static Consumer<LoginActivity> login(String user, String password) {
        // The Consumer fills both fields and taps the button; run then relies on LoginActivity
        // finishing after a successful sign-in.
        return a -> {
            ((TextView) a.findViewById(R.id.username)).setText(user);
            ((TextView) a.findViewById(R.id.password)).setText(password);
            a.findViewById(R.id.login_btn).performClick();
        };
    }

    static Intent typed(SectionType type) {
        return new Intent().putExtra("SectionType", type);
    }

    static void contextItem(Activity a, int id, int position) {
        // The activity takes the row from the item's menu info, so only position is filled in; the
        // target view is null and the row id is 0.
        a.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    static void clickRow(ListView list, int position) {
        // Children are indexed from the first visible row, so position 9 with the list at its top
        // picks child 9; the row must already be laid out.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    static ListView loaded(Activity a, int id, int rows) {
        ListView list = (ListView) a.findViewById(id);
        // The count must exceed rows, so rows is the highest position the caller will use:
        // loaded(list, id, 10) waits for at least 11 entries, plus laid-out children for clickRow
        // to find.
        waitFor("the list", () -> list.getAdapter() != null && list.getCount() > rows && list.getChildCount() > 0);
        return list;
    }

    /** Waits until the list's row shows texts that match. */
    static void shows(ListView list, int row, String regex) {
        // String.matches is anchored, so regex must cover the whole text rowTexts gives for the
        // row, trailing separator included, as the patterns below do.
        waitFor(regex, () -> rowTexts(list).size() > row && rowTexts(list).get(row).matches(regex));
    }

    static EditText editor(Activity a) {
        return (EditText) a.findViewById(R.id.news_edit_text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void submit(Activity a) {
        a.findViewById(R.id.oper_button).performClick();
        waitFor("the submit", a::isFinishing);
    }

    static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body; an IOException becomes an AssertionError so that a failed
            // download fails the test and need not be declared.
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The user approves the authorize page: its link to the app's callback reaches the WebView's client. */
    static void approve(OAuthBrwoser b) {
        WebView web = (WebView) b.findViewById(R.id.browser);
        // The shadow WebView renders nothing, so the page at the last loaded URL is fetched
        // directly and its allow link is found with a regex.
        waitFor("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String page = new String(fetch(shadowOf(web).getLastLoadedUrl()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("id=\"allow\" href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, m.find());
        // The href arrives HTML-escaped, so &amp; is turned back into & before the link is handed
        // to the client as if tapped; the client then finishes sign-in from that callback, as the
        // QQ test checks.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1).replace("&amp;", "&"));
    }

    /** Requests now go to a closed port. */
    static void offline() {
        // Only the port properties change; failedPostSaysSoAndCloses calls this after typing and
        // just before submit, so only the posting request meets the closed port.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the given size is PNG-encoded at quality 100; the tests compare
        // these bytes with what the server stores, and the width with the preview's.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Intent about(SectionType type, int oper) {
        // Builds the item the editor acts on: oper 0 gives a comment and
        // CommentPubActivity.FORWARD_KEY gives a forward. The refused test depends on item id 1.
        Item item = new Item();
        item.setSectionType(type);
        item.setSectionId("1040919");
        item.setItemId("1");
        return new Intent().putExtra("OperKey", oper).putExtra("CurrentItem", item);
    }

    /** Add sections from Home's menu, a tap on an account row, and the screen it opens run for its result. */
    static <T extends Activity> T addAccount(HomeActivity home, int row, Class<T> type, Consumer<T> drive) {
        // Home's add-section menu opens SectionGroupActivity; at least five rows must show before
        // row is tapped, and the groups screen is closed with Back once the account screen has
        // returned.
        shadowOf(home).clickMenuItem(R.id.menu_home_section_add);
        SectionGroupActivity groups = follow(home, SectionGroupActivity.class);
        clickRow(loaded(groups, R.id.section_group_list, 4), row);
        T a = runFor(groups, type, drive);
        groups.onBackPressed();
        return a;
    }

    @Test
    public void commentFromListLogsInFirstShowsInDetailAndIsRepliedTo() {
        HomeActivity home = back(home());
        // Row 0 opens the item list. Commenting on position 9 before any login brings up the
        // prompt, and its positive button leads to LoginActivity.
        clickRow(loaded(home, R.id.section_list, 2), 0);
        BeingsItemListActivity list = follow(home, BeingsItemListActivity.class);
        ListView items = loaded(list, R.id.item_list, 10);
        contextItem(list, R.id.menu_context_comment, 9); // 5994860
        CommentPubActivity pub = follow(list, CommentPubActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(pub, LoginActivity.class, login("reader", "reader123"));
        // After the login result the editor stays open, and the comment is then sent as the
        // signed-in user.
        assertFalse(pub.isFinishing());
        editor(pub).setText("写得好");
        submit(pub);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

        clickRow(items, 9);
        DetailActivity detail = follow(list, DetailActivity.class);
        // The comment button becomes clickable once the item has loaded, so waiting on it keeps
        // the button and the comment menu entry from being used too early.
        waitFor("the item", () -> detail.findViewById(R.id.comment).isClickable());
        detail.findViewById(R.id.comment).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_article_comment);
        assertEquals("评论", text(follow(detail, CommentPubActivity.class), R.id.title_name));
        ListView comments = loaded(detail, R.id.comment_list, 2);
        shows(comments, 0, "小读者 \\| .+ \\| 写得好 \\|");
        // Tapping a comment row opens a reply editor prefilled with @, the commenter's name and a
        // space.
        clickRow(comments, 0);
        assertEquals("@小读者 ", editor(follow(detail, CommentPubActivity.class)).getText().toString());
    }

    @Test
    public void forwardOfRetweetFromTimelineShowsOnIt() {
        ActivityController<HomeActivity> hc = home();
        run(LoginActivity.class, new Intent(), login("reader", "reader123"));
        HomeActivity home = back(hc);
        // Logging in before back lets Home list at least four sections, of which row 3 opens the
        // timeline.
        ListView sections = loaded(home, R.id.section_list, 3);
        clickRow(sections, 3);
        TweetListActivity timeline = follow(home, TweetListActivity.class);
        ListView items = loaded(timeline, R.id.item_list, 10);
        // newest first after the header: i 19, then i 18, a retweet by 阿明
        contextItem(timeline, R.id.menu_context_forward, 2);
        CommentPubActivity pub = follow(timeline, CommentPubActivity.class);
        // The forward comes prefilled with a leading space, then @, the retweeter and their text
        // after //. The cursor sits at 1, so the words inserted there land before the @, as the
        // posted text shows.
        assertEquals(" @阿明 //转发：值得一读", editor(pub).getText().toString());
        assertEquals(1, editor(pub).getSelectionStart());
        editor(pub).getText().insert(1, "推荐");
        submit(pub);
        assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
        // Tapping the header reloads the timeline, so the new forward is the first item and
        // carries the inserted words.
        items.getChildAt(0).performClick(); // the refresh header
        shows(items, 0, "小读者 \\| 推荐@阿明 //转发：值得一读 \\| .*");
        // a timeline's publish button opens the editor too
        timeline.findViewById(R.id.title_image).performClick();
        follow(timeline, NewsPubActivity.class);
    }

    @Test
    public void loginPromptCancelOrAbandonedLoginClosesAndOAuthKindsSignInThroughTheBrowser() {
        CommentPubActivity pub = launch(CommentPubActivity.class, about(SectionType.BEINGS, 0));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("评论前请先登录鲜果社区", shadowOf(prompt).getMessage());
        // The negative button and a cancel both close the editor once the looper runs the finish
        // they post.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(pub.isFinishing());
        pub = launch(CommentPubActivity.class, about(SectionType.BEINGS, 0));
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back
        idle();
        assertTrue(pub.isFinishing());

        pub = launch(CommentPubActivity.class, about(SectionType.BEINGS, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Backing out of login returns a cancelled result, on which the editor closes instead of
        // staying open without a user.
        runFor(pub, LoginActivity.class, LoginActivity::onBackPressed);
        assertTrue(pub.isFinishing());

        // A QQ item goes to OAuthBrwoser instead of LoginActivity; approving there saves a QQ
        // section, and its id is then reported by SectionManager.
        pub = launch(CommentPubActivity.class, about(SectionType.QQ, CommentPubActivity.FORWARD_KEY));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(pub, OAuthBrwoser.class, PostingTest::approve);
        assertFalse(pub.isFinishing());
        assertEquals("1000032", SectionManager.getInstance(context).getSocialSectionIdByType(SectionType.QQ));
    }

    @Test
    public void countersAllowSubmitFromOneTo140Characters() {
        // an empty comment starts unclickable; an empty forward may be sent
        assertFalse(launch(CommentPubActivity.class, about(SectionType.SINA, 0)).findViewById(R.id.oper_button).isClickable());
        assertTrue(launch(CommentPubActivity.class, about(SectionType.SINA, CommentPubActivity.FORWARD_KEY)).findViewById(R.id.oper_button).isClickable());
        for (Activity a : new Activity[] {launch(CommentPubActivity.class, about(SectionType.SINA, 0)),
                launch(NewsPubActivity.class, new Intent())}) {
            View submit = a.findViewById(R.id.oper_button);
            editor(a).setText("一二三");
            // The counter shows 140 minus the length. Three characters leave 137 and 141 give -1
            // with submit disabled, while exactly 140 still allows submit. An emptied text shows
            // 140 and disables submit again.
            assertEquals("137", text(a, R.id.word_number));
            assertTrue(submit.isClickable());
            editor(a).setText("x".repeat(141));
            assertEquals("-1", text(a, R.id.word_number));
            assertFalse(submit.isClickable());
            editor(a).setText("x".repeat(140));
            assertTrue(submit.isClickable());
            editor(a).setText("");
            assertEquals("140", text(a, R.id.word_number));
            assertFalse(submit.isClickable());
        }
    }

    @Test
    public void atAndHashInsertTheirPlaceholdersAtTheCursorWithTheNameSelected() {
        for (Activity a : new Activity[] {launch(CommentPubActivity.class, about(SectionType.SINA, 0)),
                launch(NewsPubActivity.class, new Intent())}) {
            EditText e = editor(a);
            // From "ab" with the cursor at 1, the @ button inserts at the cursor and selects the
            // placeholder name so that typing replaces it. The # button at 0 wraps its placeholder
            // in # on both sides.
            e.setText("ab");
            e.setSelection(1);
            a.findViewById(R.id.refer_oper).performClick();
            assertEquals("a@请输入用户名称b", e.getText().toString());
            assertEquals("请输入用户名称", e.getText().subSequence(e.getSelectionStart(), e.getSelectionEnd()).toString());
            e.setSelection(0);
            a.findViewById(R.id.topic_oper).performClick();
            assertEquals("#请插入话题名称#a@请输入用户名称b", e.getText().toString());
            assertEquals("请插入话题名称", e.getText().subSequence(e.getSelectionStart(), e.getSelectionEnd()).toString());
        }
    }

    @Test
    public void refusedCommentOrForwardSaysFailedAndCloses() {
        // Signing in first skips the prompt; submit waits for finishing, so each refusal also
        // closes the editor.
        run(LoginActivity.class, new Intent(), login("reader", "reader123"));
        // status 1 does not exist
        CommentPubActivity pub = launch(CommentPubActivity.class, about(SectionType.BEINGS, 0));
        editor(pub).setText("评论");
        submit(pub);
        assertEquals("评论失败", toast());
        pub = launch(CommentPubActivity.class, about(SectionType.BEINGS, CommentPubActivity.FORWARD_KEY));
        editor(pub).setText("转发");
        submit(pub);
        assertEquals("转发失败", toast());
    }

    @Test
    public void publishWithAlbumPictureToTheSelectedAccounts() throws Exception {
        ActivityController<HomeActivity> hc = home();
        run(LoginActivity.class, new Intent(), login("reader", "reader123"));
        run(OAuthBrwoser.class, typed(SectionType.SINA), PostingTest::approve);
        HomeActivity home = back(hc);
        home.findViewById(R.id.title_image).performClick();
        NewsPubActivity pub = follow(home, NewsPubActivity.class);
        ViewGroup to = (ViewGroup) pub.findViewById(R.id.to_where_container);
        // Both the community account and the SINA account signed in through approve are offered as
        // targets; tapping child 1 deselects the second.
        assertEquals("鲜果社区 | 新浪微博 |", texts(to));
        to.getChildAt(1).performClick();
        pub.findViewById(R.id.image_oper).performClick();
        // Item 1 of the picture dialog is the album, which starts a chooser for a result; the
        // picture's bytes are served from a registered content Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(pub).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] png = png(960, 600);
        shadowOf(pub.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png));
        shadowOf(pub).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
        ImageView preview = (ImageView) pub.findViewById(R.id.image_upload);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // A picture 960 wide is previewed 240 wide, and picking it fills the empty editor with a
        // default text.
        assertEquals(240, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertEquals("分享照片", editor(pub).getText().toString());
        submit(pub);
        assertEquals("发布成功", toast());
        // The post, with the uploaded bytes at its original URL, is stored under the first id and
        // is absent from the second, the deselected target's.
        JSONObject post = server.store().statuses("1000017").getJSONObject(0);
        assertEquals("分享照片", post.getString("description"));
        assertArrayEquals(png, fetch(post.getJSONObject("image").getString("originalurl")));
        assertFalse(server.store().statuses("1000031").toString().contains("分享照片"));
        // the selection is kept for next time
        to = (ViewGroup) launch(NewsPubActivity.class, new Intent()).findViewById(R.id.to_where_container);
        // A new editor restores the saved choice, which is seen through the background resource of
        // each target.
        assertEquals(R.drawable.to_where_selected, shadowOf(to.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.to_where_unselected, shadowOf(to.getChildAt(1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void noTargetSaysSoAndStays() {
        run(LoginActivity.class, new Intent(), login("reader", "reader123"));
        NewsPubActivity pub = launch(NewsPubActivity.class, new Intent());
        ((ViewGroup) pub.findViewById(R.id.to_where_container)).getChildAt(0).performClick();
        editor(pub).setText("你好");
        pub.findViewById(R.id.oper_button).performClick();
        assertEquals("请选择要发布到的微博", toast());
        assertFalse(pub.isFinishing());
    }

    /** The host's media provider: starting a camera with a file output asks it to scan_file; the file's Uri stays. */
    public static class MediaStandIn extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // The method name is ignored: any call answers with the file Uri of the path argument.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPictureIsReadAndPreviewedKeepingTheText() throws Exception {
        // Registered under MediaStore's authority so that the editor's call reaches MediaStandIn;
        // CacheService is set up by hand because building the editor directly skips the app start.
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        CacheService.init(context); // as the start does
        ActivityController<NewsPubActivity> screen = Robolectric.buildActivity(NewsPubActivity.class, new Intent()).setup();
        NewsPubActivity pub = screen.get();
        editor(pub).setText("看图");
        pub.findViewById(R.id.image_oper).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(pub).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // A cancelled camera leaves the preview hidden; only a later OK result makes the editor
        // read the picture.
        shadowOf(pub).receiveResult(request, Activity.RESULT_CANCELED, new Intent());
        ImageView preview = (ImageView) pub.findViewById(R.id.image_upload);
        assertEquals(View.GONE, preview.getVisibility());
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a PNG to the file the request named in EXTRA_OUTPUT stands in for the camera's
        // output.
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            file.write(png(100, 80));
        }
        pub = screen.recreate().get(); // turned while the camera was open
        preview = (ImageView) pub.findViewById(R.id.image_upload);
        // The recreated editor gets OK with an empty Intent, so it must have kept the output path
        // across recreation to find the file. A picture 100 wide is previewed at full width, and
        // the typed text survives.
        shadowOf(pub).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(100, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertEquals("看图", editor(pub).getText().toString());
    }

    @Test
    public void textSharedFromAnotherAppStartsTheEditorAndIsPostedWithoutPicture() throws Exception {
        run(LoginActivity.class, new Intent(), login("reader", "reader123"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "一段分享的文字");
        // The manifest must route plain-text ACTION_SEND to NewsPubActivity; the Intent is then
        // launched with that class set on it.
        ResolveInfo editor = context.getPackageManager().resolveActivity(send, 0);
        assertEquals(NewsPubActivity.class.getName(), editor.activityInfo.name);
        NewsPubActivity pub = launch(NewsPubActivity.class, send.setClassName(context, editor.activityInfo.name));
        assertEquals("一段分享的文字", editor(pub).getText().toString());
        // Seven shared characters leave 133 of 140.
        assertEquals("133", text(pub, R.id.word_number));
        submit(pub);
        assertEquals("发布成功", toast());
        JSONObject post = server.store().statuses("1000017").getJSONObject(0);
        assertEquals("一段分享的文字", post.getString("description"));
        // Without a picture, the post's image object has no url.
        assertFalse(post.getJSONObject("image").has("url"));
    }

    @Test
    public void failedPostSaysSoAndCloses() {
        run(LoginActivity.class, new Intent(), login("reader", "reader123"));
        NewsPubActivity pub = launch(NewsPubActivity.class, new Intent());
        editor(pub).setText("你好");
        // Going offline only after typing means just the posting request fails; submit still waits
        // for the editor to close.
        offline();
        submit(pub);
        assertEquals("发布失败", toast());
    }
}
