package com.peldevo.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.util.FileUtils;
import com.peldevo.mobile.util.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ImageLoader implements Runnable {
    
    /**
     * Message.what value set on every result message; the two EXTRA keys name the URL and bitmap
     * in its data bundle.
     */
    public static final int HANDLER_MESSAGE_ID = 0;
    public static final String BITMAP_EXTRA = "xg:extra_bitmap";
    public static final String IMAGE_URL_EXTRA = "xg:extra_image_url";

    private static final int DEFAULT_POOL_SIZE = 10;
    private static final int DEFAULT_NUM_RETRIES = 2;
    /**
     * Pause in milliseconds between failed download attempts.
     */
    private static final int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 1000;

    private static final int DEFAULT_READ_TIMEOUT = 10*1000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 10*1000;
    
    private static final String LOG_TAG = "XG-ImageLoader";
    
    
    private static ThreadPoolExecutor executor;
    private static ImageCache imageCache;
    
    private static int numRetries = DEFAULT_NUM_RETRIES;
    
    private String imageUrl;
    private ImageLoaderHandler handler;


    public static void setThreadPoolSize(int threadPoolSize) {
        setPoolSize(executor, threadPoolSize);
    }

    /**
     * A fixed pool runs its core threads only, so core and maximum move together, in the order
     * that keeps the maximum at or above the core size. ImageDownloader's pool is sized here too.
     */
    static void setPoolSize(ThreadPoolExecutor pool, int size) {
        // Growing from 10 to 15 raises the maximum to 15 before the core; shrinking from 10 to 4
        // lowers the core to 4 before the maximum; the other order can make ThreadPoolExecutor
        // reject the change with IllegalArgumentException.
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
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
    
    
    private ImageLoader(String imageUrl, ImageLoaderHandler handler) {
        this.imageUrl = imageUrl;
        this.handler = handler;
    }


    public static void start(String imageUrl, ImageView imageView) {
        ImageLoaderHandler handler = new ImageLoaderHandler(imageView, imageUrl);
        start(imageUrl, imageView, handler, null, null);
    }


    public static void start(String imageUrl, ImageView imageView, Drawable dummyDrawable) {
        ImageLoaderHandler handler = new ImageLoaderHandler(imageView, imageUrl);
        start(imageUrl, imageView, handler, dummyDrawable, null);
    }
    
    
    public static void start(String imageUrl, ImageView imageView, Drawable dummyDrawable, Drawable failDrawable) {
        ImageLoaderHandler handler = new ImageLoaderHandler(imageView, imageUrl, failDrawable);
        start(imageUrl, imageView, handler, dummyDrawable, failDrawable);
    }


    public static void start(String imageUrl, ImageLoaderHandler handler) {
        start(imageUrl, handler.getImageView(), handler, null, null);
    }
    
    
    public static void start(String imageUrl, ImageLoaderHandler handler, Drawable dummyDrawable, Drawable failDrawable) {
        start(imageUrl, handler.getImageView(), handler, dummyDrawable, failDrawable);
    }


    private static void start(String imageUrl,
                              ImageView imageView,
                              ImageLoaderHandler handler,
                              Drawable dummyDrawable,
                              Drawable failDrawable) {
        if (imageView != null) {
            // Initialization is tied to having a view, since its context supplies the disk
            // directory; calls whose handler has no view rely on an earlier initialize.
            initialize(imageView.getContext());

            if (imageUrl == null)
                return;

            // The tag holds the URL last requested for this view; asking for the same URL again
            // returns at once, so a repeat request neither shows the placeholder again nor queues
            // a second task.
            String suri = (String) imageView.getTag();
            if (imageUrl.equals(suri))
                return;

            if (dummyDrawable != null)
                imageView.setImageDrawable(dummyDrawable);

            imageView.setTag(imageUrl);
        }

        // A memory hit is delivered synchronously on the caller's thread. If the soft reference
        // was cleared, getBitmap reads disk here too and may hand the handler null.
        if (imageCache.containsKeyInMemory(imageUrl))
            handler.handleImageLoaded(imageCache.getBitmap(imageUrl), null);
        else
            executor.execute(new ImageLoader(imageUrl, handler));
    }


    public static void clearCache() {
        imageCache.clear();
    }
    
    
    public static ImageCache getImageCache() {
        return imageCache;
    }


    @Override
    public void run() {
        Bitmap bitmap = null;

        if (imageUrl.startsWith("file://")) {
            byte[] data = FileUtils.readFile(imageUrl.substring(7));
            bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            bitmap = imageCache.getBitmap(imageUrl);
        }
        // A null from either branch, whether a cache miss or a failed local read, goes on to the
        // download step.
        if (bitmap == null)
            bitmap = downloadImage();
        notifyImageLoaded(imageUrl, bitmap);
    }


    protected Bitmap downloadImage() {
        int timesTried = 1;

        // With the default of 2 attempts, a throw on the first waits one second before the second;
        // a throw on the second ends the loop with null. A null response body ends it at once
        // without retrying.
        while (timesTried <= numRetries) {
            try {
                byte[] bitmapData = HttpClient.doRequest(imageUrl, null);
                if (bitmapData != null)
                    return imageCache.put(imageUrl, bitmapData);
                // only failed requests are retried
                break;
            } catch (Throwable e) {
                Log.w(LOG_TAG, "download for " + imageUrl + " failed (attempt " + timesTried + ")");
                e.printStackTrace();
                SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
                timesTried++;
            }
        }
        return null;
    }
    
    
    public static byte[] getImageData(String imageUrl) {
        byte[] imageData = null;
        if (imageUrl.startsWith("file://")) {
            imageData = FileUtils.readFile(imageUrl.substring(7));
        } else {
            if (imageCache.containsInDisk(imageUrl)) {
                imageData = imageCache.getFileContentInDisk(imageUrl);
            } else {
               try {
                   imageData = HttpClient.doRequest(imageUrl, null);
               } catch (XGException e) {
               }
            }
        }
        return imageData;
    }
    
    public void notifyImageLoaded(String url, Bitmap bitmap) {
        // The bitmap may be null here after a failed load and is still sent, so the handler
        // receives a result for every task that reaches this point.
        Message message = new Message();
        message.what = HANDLER_MESSAGE_ID;
        Bundle data = new Bundle();
        data.putString(IMAGE_URL_EXTRA, url);
        data.putParcelable(BITMAP_EXTRA, bitmap);
        message.setData(data);
        handler.sendMessage(message);
    }

}
