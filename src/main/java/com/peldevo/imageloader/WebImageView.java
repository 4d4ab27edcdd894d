/*
 * Shows a progress spinner in a ViewSwitcher until an image load finishes, then flips to the
 * image. The constructor adds the spinner as child 0 and the image view as child 1. loadImage
 * either flips to child 1 at once when the URL is null, or hands a fresh WebImageLoaderHandler to
 * ImageLoader.start. That handler flips to child 1 when the result comes back, whatever the result
 * is. The URL and the error drawable are fixed at construction.
 */
package com.peldevo.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

/**
 * Shows a progress view until ImageLoader delivers the image from the URL, then switches to an
 * image view holding it (or the error drawable if loading failed).
 */
public class WebImageView extends ViewSwitcher {

    private String imageUrl;
    private ProgressBar progressView;
    private ImageView imageView;
    private Drawable errorDrawable;

    /**
     * progressDrawable, if not null, replaces the progress view's indeterminate drawable. With
     * autoLoad false nothing loads until loadImage is called.
     */
    public WebImageView(Context context, String imageUrl, Drawable progressDrawable,
            Drawable errorDrawable, boolean autoLoad) {
        super(context);
        this.imageUrl = imageUrl;
        this.errorDrawable = errorDrawable;

        progressView = new ProgressBar(context);
        progressView.setIndeterminate(true);
        if (progressDrawable != null) {
            progressView.setIndeterminateDrawable(progressDrawable);
        }
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        // Child 0 is the one a ViewSwitcher shows first, so the spinner stays visible until
        // something calls setDisplayedChild(1).
        addView(progressView, 0, progressParams);

        imageView = new ImageView(context);
        imageView.setScaleType(ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        imageParams.gravity = Gravity.CENTER;
        addView(imageView, 1, imageParams);

        // Loading comes last because a null URL switches to child 1 at once, and that child must
        // already be added.
        if (autoLoad) {
            loadImage();
        }
    }

    /**
     * Starts loading the image. A null URL shows the error drawable at once.
     */
    public void loadImage() {
        if (imageUrl == null) {
            if (errorDrawable != null) {
                imageView.setImageDrawable(errorDrawable);
            }
            setDisplayedChild(1);
            return;
        }
        ImageLoader.start(imageUrl, new WebImageLoaderHandler());
    }

    private class WebImageLoaderHandler extends ImageLoaderHandler {

        WebImageLoaderHandler() {
            super(imageView, imageUrl, errorDrawable);
        }

        @Override
        public boolean handleImageLoaded(Bitmap bitmap, Message msg) {
            // The base class sets the bitmap or error drawable only when the image view's tag
            // equals the URL; the switch below happens even when it does not.
            boolean result = super.handleImageLoaded(bitmap, msg);
            // The loading is over either way, so the progress view goes.
            if (getDisplayedChild() != 1) {
                setDisplayedChild(1);
            }
            return result;
        }
    }
}
