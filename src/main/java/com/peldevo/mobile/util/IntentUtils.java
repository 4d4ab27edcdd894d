/*
 * Builds and fires the intents for the app's own screens and for system screens. Every launch goes
 * through the private startActivity, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity. Forwarding and commenting share CommentPubActivity, told apart by the OperKey extra
 * and given an OperTitle. The image viewer receives the whole url array together with the url to
 * start on.
 */
package com.peldevo.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.peldevo.mobile.activity.CommentPubActivity;
import com.peldevo.mobile.activity.WebImageViewer;
import com.peldevo.mobile.model.Item;

/**
 * Starts the app's own screens and system screens with the extras they read.
 */
public class IntentUtils {

    /**
     * Opens CommentPubActivity to forward the item.
     */
    public static void startForwardActivity(Item item, Context context) {
        Intent intent = new Intent(context, CommentPubActivity.class);
        // Extras are matched by these plain string keys, so the receiving screen has to use
        // exactly the same names.
        intent.putExtra("OperKey", CommentPubActivity.FORWARD_KEY);
        intent.putExtra("OperTitle", "转发");
        intent.putExtra("CurrentItem", item);
        startActivity(intent, context);
    }

    /**
     * Opens CommentPubActivity to comment on the item.
     */
    public static void startCommentActivity(Item item, Context context) {
        startCommentActivity(item, null, context);
    }

    /**
     * Opens CommentPubActivity to comment on the item. A non-empty replyName is put in front of
     * the text as "@replyName ".
     */
    public static void startCommentActivity(Item item, String replyName, Context context) {
        Intent intent = new Intent(context, CommentPubActivity.class);
        intent.putExtra("OperKey", CommentPubActivity.COMMENT_KEY);
        intent.putExtra("OperTitle", "评论");
        intent.putExtra("CurrentItem", item);
        // Only null leaves the ReplyName extra out. An empty name is still put.
        if (replyName != null) {
            intent.putExtra("ReplyName", replyName);
        }
        startActivity(intent, context);
    }

    /**
     * Offers title and content as plain text to any app that can send it, through a chooser.
     */
    public static void callSystemShare(String title, String content, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // createChooser wraps the send intent so that the user picks the target app, with title as
        // the chooser's heading.
        startActivity(Intent.createChooser(intent, title), context);
    }

    /**
     * Opens url with the system's viewer. A null or empty url does nothing.
     */
    public static void callBrowser(String url, Context context) {
        // An empty url would produce a VIEW intent with no usable data, so the method returns
        // before parsing.
        if (url == null || url.length() == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent, context);
    }

    /**
     * Opens WebImageViewer paging through urls, starting at url.
     */
    public static void callImageViewer(String[] urls, String url, Context context) {
        Intent intent = new Intent(context, WebImageViewer.class);
        intent.putExtra("ImageUrls", urls);
        intent.putExtra("CurrentImageUrl", url);
        startActivity(intent, context);
    }

    /**
     * Opens WebImageViewer on the single image url.
     */
    public static void callImageViewer(String url, Context context) {
        // A one-element array, so the viewer still gets a list to page through and starts on its
        // only entry.
        callImageViewer(new String[] { url }, url, context);
    }

    /**
     * Outside an activity there is no task to join, so a new one is asked for.
     */
    private static void startActivity(Intent intent, Context context) {
        // An Activity context joins its own task. The application context or a service context has
        // none, so the flag is needed there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no app handles the intent, startActivity throws ActivityNotFoundException, which is
        // not caught here.
        context.startActivity(intent);
    }
}
