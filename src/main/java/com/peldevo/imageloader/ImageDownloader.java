/*
 * Prefetches images to disk on a background pool without decoding them or notifying anyone. It
 * holds its own static executor and ImageCache, separate from ImageLoader's, created once by
 * initialize, which must run before start because start uses the executor directly. Each task
 * skips the network when a file for its URL already exists, and otherwise tries the request up to
 * numRetries times.
 */
package com.peldevo.imageloader;

import android.content.Context;
import android.util.Log;

import com.peldevo.mobile.util.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ImageDownloader implements Runnable {

    private static final int DEFAULT_POOL_SIZE = 10;
    private static final int DEFAULT_NUM_RETRIES = 2;
    private static final String LOG_TAG = "XG-ImageLoader";

    private static ThreadPoolExecutor executor;
    private static ImageCache imageCache;

    /**
     * Counts total attempts, not extra ones: with the default 2, one failure is followed by one
     * more try; zero or less means no request at all.
     */
    private static int numRetries = DEFAULT_NUM_RETRIES;

    private String imageUrl;

    /**
     * The executor comes from newFixedThreadPool with 10 core threads, and only core threads run
     * with its unbounded queue, so ImageLoader.setPoolSize moves core and maximum together.
     */
    public static void setThreadPoolSize(int threadPoolSize) {
        ImageLoader.setPoolSize(executor, threadPoolSize);
    }

    public static void setMaxDownloadAttempts(int maxDownloadAttempts) {
        numRetries = maxDownloadAttempts;
    }

    public static synchronized void initialize(Context context) {
        if (executor == null) {
            executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);
        }

        if (imageCache == null) {
            imageCache = new ImageCache();
            imageCache.enableDiskCache(context);
        }
    }

    private ImageDownloader(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public static void start(String imageUrl) {
        executor.execute(new ImageDownloader(imageUrl));
    }

    @Override
    public void run() {
        if (!imageCache.containsInDisk(imageUrl)) {
            downloadImage();
        }
    }

    protected void downloadImage() {
        int timesTried = 1;

        // Unlike ImageLoader, failures are retried at once with no pause, and the bytes go to disk
        // only, so the memory layer stays empty until a later getBitmap reads the file.
        while (timesTried <= numRetries) {
            try {
                byte[] bitmapData = HttpClient.doRequest(imageUrl, null);
                if (bitmapData != null){
                    imageCache.cacheToDisk(imageUrl, bitmapData);
                }
                // only failed requests are retried
                break;
            } catch (Throwable e) {
                Log.w(LOG_TAG, "download for " + imageUrl + " failed (attempt " + timesTried + ")");
                e.printStackTrace();
                timesTried++;
            }
        }
    }

}
