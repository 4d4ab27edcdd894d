/*
 * Carries one load result from ImageLoader back to an ImageView on the UI thread. A message
 * holding the bitmap in its bundle arrives through handleMessage. handleImageLoaded applies it
 * only if the view's tag still equals the URL this handler was built for. Callers that already
 * have a bitmap in memory call handleImageLoaded directly with a null message. One handler serves
 * one view and one URL, so a new load needs a new handler.
 */
package com.peldevo.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

/**
 * Receives ImageLoader's result and puts it on the image view, on the main thread. The result is
 * dropped once the view's tag names another URL, since the view has been reused for it.
 */
public class ImageLoaderHandler extends Handler {

    private ImageView imageView;
    private String imageUrl;
    private Drawable failDrawable;

    public ImageLoaderHandler(ImageView imageView, String imageUrl) {
        this(imageView, imageUrl, null);
    }

    public ImageLoaderHandler(ImageView imageView, String imageUrl, Drawable failDrawable) {
        // Bound to the main looper, so messages posted from a loading thread are handled where
        // view calls are allowed, whichever thread builds the handler.
        super(Looper.getMainLooper());
        this.imageView = imageView;
        this.imageUrl = imageUrl;
        this.failDrawable = failDrawable;
    }

    /**
     * Only HANDLER_MESSAGE_ID is handled. The bitmap, possibly null, is read from the message
     * bundle under BITMAP_EXTRA.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == ImageLoader.HANDLER_MESSAGE_ID) {
            Bundle data = msg.getData();
            // A missing bundle or a missing BITMAP_EXTRA entry gives a null bitmap, which is
            // handled the same way as a failed load.
            Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelable(ImageLoader.BITMAP_EXTRA);
            handleImageLoaded(bitmap, msg);
        }
    }

    /**
     * Sets the bitmap, or the fail drawable when the bitmap is null, if the view's tag still equals
     * this handler's URL. A null bitmap with no fail drawable leaves the view as it is. Returns
     * whether the view was changed. msg is null when the bitmap came straight from memory.
     */
    public boolean handleImageLoaded(Bitmap bitmap, Message msg) {
        if (imageView == null || imageUrl == null || !imageUrl.equals(imageView.getTag())) {
            return false;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return true;
        }
        if (failDrawable != null) {
            imageView.setImageDrawable(failDrawable);
            return true;
        }
        return false;
    }

    public ImageView getImageView() {
        return imageView;
    }
}
