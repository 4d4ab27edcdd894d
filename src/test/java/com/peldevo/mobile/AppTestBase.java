/*
 * Shared harness for the app's Robolectric tests. Before each test it starts the FeedServer, takes
 * the application context, nulls static singletons and image caches by reflection, and reports a
 * connected Wi-Fi network. After each test it stops the server. Subclasses drive the app through
 * startHome, launch and follow, block on real background threads with waitFor, and read what the
 * screen shows through rowTexts and texts.
 */
package com.peldevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.imageloader.ImageDownloader;
import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.service.DownloadManager;
import com.peldevo.mobile.service.SectionManager;

import feedserver.FeedServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the app under Robolectric against a freshly seeded feed server stand-in, with the app's
 * process-wide singletons cleared so that every test starts as a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new server is started in startApp for each test and stopped in stopServer.
     */
    protected FeedServer server;
    protected Context context;

    @Before
    public void startApp() throws Exception {
        server = FeedServer.start();
        context = RuntimeEnvironment.getApplication();
        // Runs before any activity is launched, so the first use of these classes in this test
        // finds the fields null.
        clearStatic(SectionManager.class, "instance");
        clearStatic(DownloadManager.class, "instance");
        clearStatic(ImageLoader.class, "imageCache");
        clearStatic(ImageDownloader.class, "imageCache");
        // Wi-Fi is the default. Tests that need mobile data, or no network at all, replace it
        // afterwards.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Static fields only, so the receiver passed to set is null. A renamed field makes
     * getDeclaredField throw NoSuchFieldException and fails setup.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of the given type, for example ConnectivityManager.TYPE_MOBILE,
        // becomes the active network the app sees.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs the main looper until the condition holds, as the app's background work finishes. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 15-second limit is on the wall clock, because the app's worker threads run in real
        // time while the main looper only moves when idled.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass advances the main looper by 20 ms, so messages and delayed runnables
            // posted by worker threads are handled before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop when the time runs out.
                fail("timed out waiting for " + what);
            }
            try {
                // The sleep gives the real background threads time to run between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity the way the system does: created, started, resumed and shown. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows the intent that the activity started last, checking that it opens the given screen. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's record, so a second call
        // follows a later start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        // Compared by class name, because the intent's component names the target screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /** The launcher's way in: WelcomeActivity runs its start-up, then Home opens. */
    protected <T extends Activity> T startHome(Class<T> homeType) {
        Activity welcome = launch(com.peldevo.mobile.activity.WelcomeActivity.class, new Intent());
        // WelcomeActivity finishes itself when its start-up work is done, and only then has Home
        // been started.
        waitFor("the start-up to finish", () -> welcome.isFinishing());
        return follow(welcome, homeType);
    }

    /** The texts that the list's rows show on screen now (headers and footers left out), one a row. */
    protected static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Adapter positions from this index on belong to footers.
        int end = list.getCount() - list.getFooterViewsCount();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are walked. A child's adapter position is its index plus the
            // first visible position; for example, child 0 with first visible position 1 is
            // position 1, just past one header.
            int position = list.getFirstVisiblePosition() + i;
            if (position >= list.getHeaderViewsCount() && position < end) {
                rows.add(texts(list.getChildAt(i)));
            }
        }
        return rows;
    }

    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        // Each text is followed by " | ", so trim leaves a row such as "Android开发 | 19/42 |".
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        // Invisible and gone views are skipped with their whole subtree, so only what is shown is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts add nothing, so a blank label leaves no stray separator.
            if (text.length() > 0) {
                sb.append(text).append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
