/*
 * Reads, writes, serializes and deletes files for callers that want a yes-or-no answer instead of
 * an exception. Reads go through StreamTool, which closes the stream and wraps read errors as
 * XGException; both that and IOException are logged here and turned into null. Writes open their
 * stream inside try and close it in finally through the shared close helper, so a stream is closed
 * on every path and close errors never change the result already chosen.
 */
package com.peldevo.mobile.util;

import android.util.Log;

import com.peldevo.mobile.XGException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * File helpers. None of them throws: failures are logged and reported by the return value.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * The whole file as bytes, or null if it is missing or cannot be read.
     */
    public static byte[] readFile(File file) {
        // isFile is false for directories and for missing paths alike, so no stream is ever opened
        // on them.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // StreamTool closes this FileInputStream after reading, whether or not the read fails.
            return StreamTool.readInputStream(new FileInputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "Read file " + file + " Error!", e);
            return null;
        } catch (XGException e) {
            Log.e(TAG, "Read file " + file + " Error!", e);
            return null;
        }
    }

    public static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        return readFile(new File(path));
    }

    /**
     * Writes bytes to dir/name, creating dir if needed and replacing any existing file. Returns
     * false on failure.
     */
    public static boolean writeFile(String dir, String name, byte[] bytes) {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            // Any failure here shows up as an IOException when FileOutputStream opens below, and
            // the method then returns false.
            dirFile.mkdirs();
        }
        OutputStream out = null;
        try {
            // Opening truncates an existing file of this name before any byte is written.
            out = new FileOutputStream(new File(dirFile, name));
            out.write(bytes);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Write file " + name + " Error!", e);
            return false;
        } finally {
            // Runs after the return value is chosen, on success and failure alike.
            close(out);
        }
    }

    /**
     * Writes object with Java serialization to path, creating the parent directory if needed.
     * Returns false on failure.
     */
    public static boolean serializeObject(String path, Object object) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            // Flushing inside try makes a write error surface as false. The close in finally
            // swallows its errors, so it could not report one.
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Serialize " + path + " Error!", e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * The object stored at path, or null when the file is absent or cannot be read back.
     */
    public static Object unserializeObject(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // readObject can also throw ClassNotFoundException. The broad catch below turns that
            // and every other failure into null.
            return in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "Unserialize " + path + " Error!", e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Deletes the file at path. Returns true if it is gone afterwards.
     */
    public static boolean delFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A missing file counts as already deleted and gives true. Otherwise the result of delete
        // decides.
        return !file.exists() || file.delete();
    }

    /**
     * Null-safe close that ignores IOException, for finally blocks where the outcome is already
     * set.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
