/*
 * Checks leaving the app with Back from Home: the exit dialog, its check boxes and the preferences
 * they save, the immediate exit when the exit alert is off, and the cleanup when the timed
 * download is cancelled. A SecurityManager is swapped in for one step at a time, so System.exit
 * becomes a caught exception and each test can check both that the app exited and what state it
 * left behind.
 */
package com.peldevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;

import com.peldevo.mobile.activity.HomeActivity;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LeavingTest extends AppTestBase {

    /** Stops System.exit, which would end the test JVM, by refusing it. */
    static class NoExit extends SecurityManager {
        /**
         * Every other permission check is left empty, so installing this manager does not make
         * unrelated work inside the step fail.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("System.exit(" + status + ")");
        }
    }

    /** Runs the step and whatever it posts; answers whether the app called System.exit. */
    static boolean exits(Runnable step) {
        // The previous manager comes back in finally whether the step returns, exits or throws, so
        // later tests run without NoExit. Because the looper is idled inside the try, an exit made
        // by a posted task is caught as well as a direct one.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    static CheckBox box(AlertDialog dialog, int id) {
        return (CheckBox) dialog.findViewById(id);
    }

    boolean pref(String name) {
        return Config.getBoolPreference(name, context);
    }

    @Test
    public void backAsksThenLeaves() {
        HomeActivity home = startHome(HomeActivity.class);
        assertFalse(exits(home::onBackPressed));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", shadowOf(ask).getTitle());
        // With default preferences the dialog has no timed-download box; the third test saves wifi
        // download and a time, and there the box is present.
        assertNull(box(ask, R.id.exit_time_download));
        box(ask, R.id.exit_none_alert).setChecked(true);
        assertTrue(exits(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertTrue(home.isFinishing());
        // Checking the no-alert box before confirming saves exit_alert as false, which is the
        // state the second test sets to get an exit without a dialog.
        assertFalse(pref("exit_alert"));
    }

    @Test
    public void withoutExitAlertBackLeavesAtOnce() {
        HomeActivity home = startHome(HomeActivity.class);
        Config.saveBoolPreference("exit_alert", false, context);
        assertTrue(exits(home::onBackPressed));
        assertTrue(home.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withWifiDownloadLeavingCancelsTheTimedDownloadWhenAsked() {
        Config.saveBoolPreference("wifi_network_download", true, context);
        Config.savePreference("time_auto_download_one", "06:30", context);
        HomeActivity home = startHome(HomeActivity.class);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The saved time alone leads to exactly one alarm by the time Home is up; notification 7
        // is posted here so that its removal can be seen.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notes.notify(7, new Notification());

        home.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(box(ask, R.id.exit_time_download).isChecked());
        box(ask, R.id.exit_time_download).setChecked(true);
        assertTrue(exits(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        // exit_alert stays true because the no-alert box was left unchecked, while the checked
        // download box clears every notification and cancels the alarm.
        assertTrue(pref("exit_time_download") && pref("exit_alert"));
        assertEquals(0, shadowOf(notes).size());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
