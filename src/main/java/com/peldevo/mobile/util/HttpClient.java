/*
 * Fetches URLs and posts multipart uploads, sending every call through the private request method.
 * The public methods choose the timeout. upload also builds the whole multipart body in memory
 * first. request opens a new HttpURLConnection for each call, posts the body when there is one,
 * rejects non-2xx statuses and drains the response through StreamTool. toText then decodes the
 * bytes as UTF-8 for the methods that return strings.
 */
package com.peldevo.mobile.util;

import android.content.Context;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.XGExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Plain HTTP over HttpURLConnection, so the JVM proxy settings apply. Requests are GETs (every
 * caller passes null params); upload posts multipart form data. Any I/O failure or a status
 * outside 2xx throws XGException(NETWORK_EXCEPTION); otherwise the body comes back, as UTF-8 text
 * or raw bytes.
 */
public class HttpClient {

    /**
     * Connect and read limit for plain fetches. Uploads use the longer UPLOAD_TIMEOUT because the
     * body is sent over the same connection.
     */
    private static final int DEFAULT_TIMEOUT = 20 * 1000;
    private static final int UPLOAD_TIMEOUT = 60 * 1000;
    private static final String CHARSET = "UTF-8";

    public static String doRequestResponseStr(String url, Map<String, String> params,
            Context context) throws XGException {
        return doRequestResponseStr(url, params, DEFAULT_TIMEOUT, context);
    }

    /**
     * timeoutMillis applies to both connecting and reading.
     */
    public static String doRequestResponseStr(String url, Map<String, String> params,
            int timeoutMillis, Context context) throws XGException {
        return toText(request(url, timeoutMillis, null, null));
    }

    public static byte[] doRequest(String url, Map<String, String> params) throws XGException {
        return request(url, DEFAULT_TIMEOUT, null, null);
    }

    /**
     * Posts multipart/form-data with one file part named fieldName. A null bytes sends the form
     * with no file part.
     */
    public static String upload(String url, String fieldName, byte[] bytes, String fileName,
            String contentType) throws XGException {
        // The current time makes the boundary differ between calls. The boundary text must not
        // occur inside bytes, or the server would end the part early.
        String boundary = "----PeldevoBoundary" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (bytes != null) {
            // The part header has the boundary line, then Content-Disposition with the field and
            // file names, then Content-Type, then a blank line before the raw bytes.
            write(body, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fieldName
                    + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + contentType + "\r\n\r\n");
            body.write(bytes, 0, bytes.length);
            // This CRLF ends the part's data before the next boundary line.
            write(body, "\r\n");
        }
        // The closing boundary ends in "--", which tells the server that no more parts follow.
        // With null bytes, this line is the whole body.
        write(body, "--" + boundary + "--\r\n");
        return toText(request(url, UPLOAD_TIMEOUT, body.toByteArray(),
                "multipart/form-data; boundary=" + boundary));
    }

    /**
     * A GET, or a POST of body when there is one.
     */
    private static byte[] request(String url, int timeoutMillis, byte[] body, String bodyType)
            throws XGException {
        // Declared outside try so that finally can disconnect even when opening or sending fails.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setUseCaches(false);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", bodyType);
                // Fixed-length streaming sends Content-Length up front, so HttpURLConnection does
                // not buffer the body a second time.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Error statuses and any 3xx that was not followed both fail here. Throwing
            // IOException lets the catch below wrap it like a dropped connection.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            return StreamTool.readInputStream(conn.getInputStream());
        } catch (IOException e) {
            throw new XGException(XGExceptionType.NETWORK_EXCEPTION, e);
        } catch (RuntimeException e) {
            // e.g. a malformed or null url
            throw new XGException(XGExceptionType.NETWORK_EXCEPTION, e);
        } finally {
            if (conn != null) {
                // Releases the connection on every path, including after the body has been read
                // and after a thrown status error.
                conn.disconnect();
            }
        }
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // Headers are encoded as UTF-8, so non-ASCII field or file names are sent as their UTF-8
        // bytes.
        byte[] data = text.getBytes(Charset.forName(CHARSET));
        out.write(data, 0, data.length);
    }

    private static String toText(byte[] data) throws XGException {
        try {
            // UTF-8 is always available on the platform. The catch exists only because this String
            // constructor declares the checked exception.
            return new String(data, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new XGException(XGExceptionType.NETWORK_EXCEPTION, e);
        }
    }
}
