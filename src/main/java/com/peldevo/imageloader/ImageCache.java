/*
 * Two-layer bitmap cache keyed by URL: an in-memory map of soft references in front of one file
 * per URL in a disk directory. Disk files are named by CacheHelper from the URL and located by
 * joining that name onto diskCacheDirectory, so enableDiskCache must run before any disk method.
 * Reads go to memory, then disk, and copy disk hits into memory; put writes disk first and then
 * memory. Methods touching the map are synchronized on the instance, while the disk-only helpers
 * are not.
 */
package com.peldevo.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {

    private static final String LOG_TAG = "XG-ImageCache";
    
    /**
     * Values are soft references, so the garbage collector may clear a bitmap under memory
     * pressure while its key stays; a present key therefore does not guarantee a usable bitmap.
     */
    private HashMap<String, SoftReference<Bitmap>> cache;
    /**
     * Joined to file names by plain string concatenation with no separator added, so the path it
     * holds must end with one for files to land inside the directory.
     */
    protected String diskCacheDirectory ;

    public ImageCache() {
        cache = new HashMap<String, SoftReference<Bitmap>>();
    }

    public void enableDiskCache(Context context) {
        // Resolved from the application context; mkdirs creates missing parent directories and
        // returns false without error when the directory already exists.
        diskCacheDirectory =  CacheService.getImageCacheDirectory(context.getApplicationContext());
        File outFile = new File(diskCacheDirectory);
        outFile.mkdirs();
    }

    public String getDiskCacheDirectory() {
        return diskCacheDirectory;
    }

    /**
     * True for any key ever stored, even when its soft reference has since been cleared, in which
     * case getBitmap falls back to disk.
     */
    public synchronized boolean containsKeyInMemory(String url) {
        return cache.containsKey(url);
    }

    /**
     * Memory is checked first, then disk. A disk hit is decoded and put back into memory; a file
     * that does not decode is deleted, so the image is fetched again. Returns null when neither
     * layer yields a bitmap.
     */
    public synchronized Bitmap getBitmap(String url) {
        Bitmap bitmap = null;

        SoftReference<Bitmap> reference = cache.get(url);
        if (reference != null) {
            bitmap = reference.get();
            if (bitmap != null) {
                Log.d(LOG_TAG, "MEM cache hit for " + url.toString());
                return bitmap;
            }
        }

        File outFile = getFileForKey(url);
        if (outFile.exists()) {
            byte[] bitmapData = FileUtils.readFile(outFile);

            if (bitmapData != null) {
                Log.d(LOG_TAG, "DISK cache hit for " + url.toString());
                bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                if (bitmap != null) {
                    cache.put(url, new SoftReference<Bitmap>(bitmap));
                } else {
                    outFile.delete();
                }
            }
        }

        return bitmap;
    }

    /**
     * The raw bytes reach disk before decoding. The returned bitmap is null if the data does not
     * decode, and then neither layer keeps it.
     */
    public synchronized Bitmap put(String url, byte[] data) {
        cacheToDisk(url, data);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            cache.put(url, new SoftReference<Bitmap>(bitmap));
        } else {
            getFileForKey(url).delete();
        }
        return bitmap;
    }
    
    public String getFileNameInDisk(String url){
        String fileName = getFileNameForKey(url);
        String filePath = diskCacheDirectory + fileName;
        File outFile = new File(filePath);
        if (outFile.exists()) {
            // Only the bare name is returned, not the full path; null means no file exists yet for
            // this URL.
            return fileName;
        }
        return null;
    }

    public boolean containsInDisk(String url){
        File outFile = getFileForKey(url);
        if (outFile.exists()) {
            return true;
        }
        return false;
    }
    
    public byte[] getFileContentInDisk(String url) {
        File outFile = getFileForKey(url);
        if (outFile.exists()) {
            return FileUtils.readFile(outFile);
        }
        return null;
    }

    public String getFileNameForKey(String url) {
        return CacheHelper.getFileNameFromUrl(url);
    }

    private File getFileForKey(String url) {
        // For example, a directory of "/cache/img/" and a name "abc" give "/cache/img/abc".
        return new File(diskCacheDirectory + getFileNameForKey(url));
    }

    /**
     * I/O errors are only printed, so callers cannot tell whether the write succeeded. The file is
     * closed either way.
     */
    public void cacheToDisk(String url, byte[] data) {
        File outFile = getFileForKey(url);
        try {
            // createNewFile leaves an existing file alone, and the FileOutputStream then truncates
            // it, so a second write for the same URL replaces the old bytes.
            outFile.createNewFile();
            try (BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(outFile))) {
                ostream.write(data);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void clear() {
        cache.clear();
        
        File cachedFileDir = new File(diskCacheDirectory);
        // listFiles returns null when the directory is missing or unreadable; the method then
        // returns early with the map already cleared and no log line.
        File[] cachedFiles = cachedFileDir.listFiles();
        
        if (cachedFiles == null)
            return;
        
        // Only entries directly in the directory are deleted; delete fails without an exception on
        // a non-empty subdirectory.
        for (File f: cachedFiles)
            f.delete();
        
        Log.d(LOG_TAG, "Cache cleared");
    }

}
