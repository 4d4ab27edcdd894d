/*
 * Runs one timed offline download. It checks the setting and the network type, then asks
 * DownloadManager to queue all sections. After that it either leaves stopping to DownloadManager
 * or stops itself.
 */
package com.peldevo.mobile.activity;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.peldevo.mobile.Config;
import com.peldevo.mobile.service.DownloadManager;

/**
 * Started by the daily alarm that WelcomeActivity and PreferencesActivity schedule (the intent
 * carries the scheduled time under "DownloadTime"). While Config.WIFI_NETWORK is on and on Wi-Fi
 * it queues every subscribed section for offline download; DownloadManager stops this service once
 * its queue is drained. With the setting off, off Wi-Fi, or when nothing was queued, it stops
 * itself at once.
 */
public class TimeDownloadService extends Service {

    private static final String TAG = "TimeDownloadService";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The scheduled time is only logged; a missing extra prints 0.
            Log.i(TAG, "Timed download, scheduled at " + intent.getLongExtra("DownloadTime", 0));
        }

        if (Config.getBoolPreference(Config.WIFI_NETWORK, this)
                && NetworkMonitor.getNetworkType(this) == ConnectivityManager.TYPE_WIFI) {
            DownloadManager downloadManager = DownloadManager.getInstance(this);
            downloadManager.downloadAllSections();
            // Only BEINGS sections are queued. With none to download the queue stays empty and
            // DownloadManager never reaches the point where it stops this service.
            if (downloadManager.getDownloadSectionList().isEmpty()) {
                // stopSelf(startId) stops only if no later start has arrived, so a run begun by an
                // overlapping start is not cut short.
                stopSelf(startId);
            }
        } else {
            stopSelf(startId);
        }
        // Not sticky: if the process is killed, the service is not restarted on its own.
        return START_NOT_STICKY;
    }
}
