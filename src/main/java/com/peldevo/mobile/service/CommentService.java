/*
 * Fetches and posts comments for an item by building GET URLs with query parameters and sending
 * them through HttpClient. Fetched JSON is parsed into Comment objects sorted newest first, and a
 * post reports success from the response's boolean "result" field.
 */
package com.peldevo.mobile.service;

import android.content.Context;
import android.util.Log;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.Comment;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.util.HttpClient;
import com.peldevo.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentService {

    public static ArrayList<Comment> getCommentList(Item item, Context context) throws XGException {
        // Section id, section type value and item id are appended unencoded; only the comment text
        // in submitComment is URL-encoded.
        String url = "http://api.feedreader.example/i/statuses/comments.json?key=YOUR_API_KEY"
                + "&devicetype=4"
                + "&sectionid=" + item.getSectionId()
                + "&sectiontype=" + item.getSectionType().value
                + "&status_id=" + item.getItemId();
        String ret = HttpClient.doRequestResponseStr(url, null, context);
        return parseCommentList(ret);
    }

    public static boolean submitComment(Item item, String comment, Context context) throws XGException {
        String sectionId = item.getSectionId();
        // For BEINGS items the request carries SectionManager's XG section id in place of the
        // item's own section id.
        if (item.getSectionType() == SectionType.BEINGS) {
            SectionManager sectionManager = SectionManager.getInstance(context);
            sectionId = sectionManager.getXGSectionId();
        }

        String url = "http://api.feedreader.example/i/statuses/comment.json?key=YOUR_API_KEY"
                + "&devicetype=4"
                + "&sectionid=" + sectionId
                + "&sectiontype=" + item.getSectionType().value
                + "&status=" + StringUtils.encodeURL(comment)
                + "&status_id=" + item.getItemId();
        String ret = HttpClient.doRequestResponseStr(url, null, context);
        // A null response gives false, and so does JSON that fails to parse or lacks a boolean
        // "result", through the catch below.
        if (ret == null) {
            return false;
        } else {
            try {
                JSONObject jsonObj = new JSONObject(ret);
                return jsonObj.getBoolean("result");
            } catch (JSONException e) {
                Log.e(null, "Submit Comment Error", e);
            }
        }

        return false;
    }

    /**
     * Never returns null: null content or the literal text "null" gives an empty list. If parsing
     * fails partway, comments read before the error are kept and still sorted.
     */
    private static ArrayList<Comment> parseCommentList(String content) {
        ArrayList<Comment> ret = new ArrayList<Comment>();
        if (content != null && !content.equals("null")) {
            try {
                JSONObject jsonObj = new JSONObject(content);
                JSONArray listJsonArray = jsonObj.getJSONArray("list");
                for (int i = 0; i < listJsonArray.length(); i++) {
                    JSONObject commentJson = listJsonArray.getJSONObject(i);
                    // Each entry must hold a "beings" object and a numeric "time"; a missing one
                    // throws and ends the loop early.
                    JSONObject beingJson = commentJson.getJSONObject("beings");
                    Comment comment = new Comment();
                    comment.setUsername(StringUtils.getJsonString(beingJson, "screen_name"));
                    comment.setTime(commentJson.getLong("time"));
                    comment.setContent(StringUtils.getJsonString(commentJson, "comment"));
                    ret.add(comment);
                }
            } catch (JSONException e) {
                Log.e(null, "Parse CommentList Error", e);                
            }
            Collections.sort(ret, new Comparator<Comment>() {
                @Override
                public int compare(Comment c1, Comment c2) {
                    // Sorts by time descending with nulls last; for example, times 100 and 200 put
                    // the 200 comment first.
                    return (c1 == c2 ? 0 : c1 == null ? 1 : (c2 == null ? -1 : Long.compare(c2.getTime(), c1.getTime())));
                }                
            });
        }
        return ret;
    }
}
