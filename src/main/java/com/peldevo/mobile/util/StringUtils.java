/*
 * Stateless string helpers: URL-encoding query values, reading JSON fields with null for absent
 * values, pulling img src values out of article HTML with one precompiled pattern, and loading
 * asset files as text. Each helper turns its checked exceptions into a plain result, such as "",
 * null, the input or an empty list, so callers never catch anything.
 */
package com.peldevo.mobile.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for URLs, JSON fields, article HTML and asset files.
 */
public class StringUtils {

    private static final String TAG = "StringUtils";

    /**
     * src of each img tag, in double, single or no quotes. The value is taken as written in the
     * HTML, so it can be replaced in that same text.
     */
    private static final Pattern IMG_SRC_PATTERN = Pattern.compile(
            "<img\\b[^>]*?\\ssrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))",
            Pattern.CASE_INSENSITIVE);

    /**
     * Percent-encodes a query value as UTF-8. null gives "".
     */
    public static String encodeURL(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Only reached if UTF-8 were unsupported. The text is then returned unencoded.
            return str;
        }
    }

    /**
     * The value of key as text, or null when the key is missing or holds JSON null. A nested
     * object or array comes back as its JSON text.
     */
    public static String getJsonString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSONObject.NULL, so neither case reaches
        // optString.
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        // optString turns numbers and booleans into text; for example, 42 becomes "42".
        return json.optString(key, null);
    }

    /**
     * The src URLs of the img tags in html, in order of appearance. Empty for null html.
     */
    public static ArrayList<String> getImageList(String html) {
        ArrayList<String> imageList = new ArrayList<String>();
        if (html == null) {
            return imageList;
        }
        // Each find resumes after the previous match, so every img tag is reported once, even with
        // several tags on one line.
        Matcher matcher = IMG_SRC_PATTERN.matcher(html);
        while (matcher.find()) {
            // Only one of the three groups takes part in a match: double-quoted, single-quoted or
            // bare. For example, <img alt=x src='a.png'> sets only group 2, to a.png.
            String src = matcher.group(1);
            if (src == null) {
                src = matcher.group(2);
            }
            if (src == null) {
                src = matcher.group(3);
            }
            if (src != null) {
                // Surrounding whitespace is dropped and empty values are skipped, so src="" and
                // src=" " add nothing.
                src = src.trim();
                if (src.length() > 0) {
                    imageList.add(src);
                }
            }
        }
        return imageList;
    }

    /**
     * Reads an asset file as UTF-8 text. Returns null if it cannot be read.
     */
    public static String readFromAssets(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding happens only after the whole file is read, so a multibyte character split
            // across two buffers stays whole.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Read asset " + name + " Error!", e);
            return null;
        } finally {
            // in is still null when open fails, so close is skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
