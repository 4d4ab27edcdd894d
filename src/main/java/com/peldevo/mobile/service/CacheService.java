/*
 * Builds the storage paths the app uses and reads and writes serialized section data. Images and
 * the image cache sit under a root on external storage when it is mounted, or under the app's
 * cache directory otherwise, while the section data files always sit in the app's internal files
 * directory. init creates the two image directories, and the serialize and unserialize methods go
 * through FileUtils on the fixed data paths.
 */
package com.peldevo.mobile.service;

import android.content.Context;
import android.os.Environment;

import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class CacheService {
    
    /**
     * mkdirs also creates any missing parents, so the peldevo root and the cache folder are made
     * along the way.
     */
    public static void init(Context context) {
        String cacheRoot = getImageDirectory(context);
        File cacheRootFile = new File(cacheRoot);
        if (!cacheRootFile.exists()) {
            cacheRootFile.mkdirs();
        }
        
        String cacheImageRoot = getImageCacheDirectory(context);
        File cacheImageFile = new File(cacheImageRoot);
        if (!cacheImageFile.exists()) {
            cacheImageFile.mkdirs();
        }
    }
    
    public static String getRootDirectory(Context context) {
        // Example: with storage mounted, the image directory is the external storage directory
        // plus "/peldevo/images/"; otherwise the same suffix goes under the app's cache directory.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            ? Environment.getExternalStorageDirectory() + "/peldevo/"
            : context.getCacheDir() + "/peldevo/";
    }
    
    /**
     * Unlike the image paths, data files do not depend on the external storage state.
     */
    private static String getDataDirectory(Context context) {
        return context.getFilesDir() + "/";
    }
    
    public static String getSectionGroupPath(Context context) {
        return getDataDirectory(context) + "section_group.dat";
    }
    
    public static String getSectionListPath(Context context) {
    	return getDataDirectory(context) + "sections.dat";
    }
    
    public static String getImageDirectory(Context context) {
        return getRootDirectory(context) + "images/";
    }

    public static String getCacheDirectory(Context context) {
        return getRootDirectory(context) + "cache/";        
    }
    
    public static String getImageCacheDirectory(Context context) {
        return getCacheDirectory(context) + "image/";        
    }
    
    /**
     * static synchronized locks on CacheService.class, so these three methods never run at the
     * same time.
     */
    public static synchronized void serializeSectionGroupList(ArrayList<SectionGroup> sectionGroupList, Context context) {
        FileUtils.serializeObject(getSectionGroupPath(context), sectionGroupList);
    }
    
    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<SectionGroup> unserializeSectionGroupList(Context context) {
        Object obj = FileUtils.unserializeObject(getSectionGroupPath(context));
        // Only the ArrayList type is checked by this cast; element types are erased, so wrong
        // elements would fail later where they are used.
        return (ArrayList<SectionGroup>)obj;
    }
    
    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<Section> unserializeSectionList(Context context) {
        Object obj = FileUtils.unserializeObject(getSectionListPath(context));
        return (ArrayList<Section>)obj;
    }
    
}
