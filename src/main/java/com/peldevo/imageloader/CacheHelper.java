/*
 * Turns an image URL into a disk cache file name: the MD5 digest of its UTF-8 bytes written as 32
 * lowercase hex digits. If the digest or the encoding is unavailable, the name is the hex of
 * String.hashCode instead, which is also made only of [0-9a-f].
 */
package com.peldevo.imageloader;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Naming of the disk cache files.
 */
public class CacheHelper {

    /**
     * The MD5 of the URL in lowercase hex: the same URL always maps to the same 32 characters.
     * Only [0-9a-f] is used, so the name also works as a relative URL in article HTML loaded with
     * the cache directory as base.
     */
    public static String getFileNameFromUrl(String url) {
        String key = url == null ? "" : url;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask matters because bytes are signed: 0xAB is -85, and -85 >> 4 is -6,
                // whose low four bits are still 0xA, so the pair is written as 'a' then 'b'.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(key.hashCode());
        } catch (UnsupportedEncodingException e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
