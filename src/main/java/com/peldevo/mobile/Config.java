/*
 * Reads and writes app settings through static methods that each open the same private preferences
 * file by name, so callers pass only a key and a Context. Image-loading decisions combine the
 * current network type from NetworkMonitor with the stored mobile-download flag. Device id and
 * version code come from system services, the device id being kept in a static field after the
 * first lookup.
 */
package com.peldevo.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.peldevo.mobile.activity.NetworkMonitor;

/**
 * Static helpers over the private SharedPreferences file "xglb_config", plus network and device
 * lookups.
 */
public class Config {
    
    /**
     * Filled on the first getDeviceId call and reused by all later calls for the life of the
     * process; a null result from the system is not cached, so the lookup repeats.
     */
    private static String deviceId = null;
    
    /**
     * Fallback row count returned by getDownloadSize when no limit has been saved.
     */
    public static final int LIST_SIZE = 20;
    
    public static final String VERSION_CODE = "version_code";
    
    public static final String CONFIG_FILE_NAME = "xglb_config";
    
    public static final String IS_STATE_HIDDEN = "state_hidden";
    
    /**
     * Checked by both loadListImage and loadDetailImage when on a mobile network; WIFI_NETWORK is
     * read by neither.
     */
    public static final String MOBILE_NETWORK = "moblie_network_download";
    public static final String WIFI_NETWORK = "wifi_network_download";
    public static final String PORTRAIT_FIX = "portrait_fixed";
    public static final String EXIT_ALERT = "exit_alert";
    public static final String FIRST_INIT_FLAG = "first_init_flag";

    //默认列表展现的条数配置信息[用于自适应自动下载条数]的key
    public static final String ITEM_NUMBER_LIMIT= "article_top_limit";
    
    //自动下载数据的时间间隔的key
    public static final String AUTO_DOWNLOAD_TIME_ONE="time_auto_download_one";
    
    //退出时自动下载数据的是否成功[失败箭退出提示框应该给用户提示]
    public static final String EXIT_TIME_DOWNLOAD = "exit_time_download";
    
    /**
     * getSectionGroupVersion and saveSectionGroupVersion both use this key.
     */
    public static final String SECTION_TYPE_VERSION_KEY = "sectionTypeVersion";
    
    public static final String VOICE_KEY_PAGING = "voice_key_paging";
    
    public static final String FLIP_PAGING = "flip_paging";
    
    public static final String HIDDEN_STATE_BAR = "state_bar_hidden";
    
    public static final String SELECT_WEIBO_TYPE = "select_weibo_type";
    
    public static final String ARTICLE_FONTSIZE = "article_fontsize";
    
    /**
     * Wi-Fi always loads list images, mobile only when the stored flag is set, and every other
     * type, including no connection, loads nothing.
     */
    public static boolean loadListImage(Context context){
        int networkType = NetworkMonitor.getNetworkType(context);
        switch(networkType){
        case ConnectivityManager.TYPE_WIFI:
            return true;
        case ConnectivityManager.TYPE_MOBILE:
            return getBoolPreference(MOBILE_NETWORK, context);
        }
        return false;
    }
    
    /**
     * Differs from loadListImage only in its fallback: any network type other than Wi-Fi or mobile
     * yields true here, so detail images are attempted even then.
     */
    public static boolean loadDetailImage(Context context){
        int networkType = NetworkMonitor.getNetworkType(context);
        switch(networkType){
        case ConnectivityManager.TYPE_WIFI:
            return true;
        case ConnectivityManager.TYPE_MOBILE:
            return getBoolPreference(MOBILE_NETWORK, context);
        }
        return true;
    }
    
    public static String getDeviceId(Context context){
        if (deviceId != null){
            return deviceId;
        } else {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
                                                            .getSystemService(Context.TELEPHONY_SERVICE);
            // TelephonyManager.getDeviceId requires the READ_PHONE_STATE permission and may return
            // null, for example on devices without telephony.
            deviceId = tm.getDeviceId();
            return deviceId;
        }
    }
    
    public static int getCurrentVersionCode(Context context) {
        context = context.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            // Looked up for the app's own package; 1 is the fallback when the package manager
            // cannot find it.
            info = pm.getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public static int getDownloadSize(final Context context){
        String downloadSize = getStrPreference(Config.ITEM_NUMBER_LIMIT, context);
        // An unsaved key reads back as "" from getStrPreference, which lands here and gives
        // LIST_SIZE, 20; a saved "30" gives 30, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        if(null == downloadSize || downloadSize.length() == 0){
            return Config.LIST_SIZE;
        }
        return Integer.parseInt(downloadSize);
    }
    
    public static String getSectionGroupVersion(Context context){
        return getStrPreference(SECTION_TYPE_VERSION_KEY, context);
    }
    
    public static void saveSectionGroupVersion(String version, Context context){
        savePreference(SECTION_TYPE_VERSION_KEY, version, context);
    }

    public static String getStrPreference(String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        // Missing keys read as the empty string, never null; a key stored with a non-string type
        // makes getString throw ClassCastException.
        return prefs.getString(name, "");
    }

    public static int getIntPreference(String name, int defaultValue,Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(name, defaultValue);
    }
    
    public static boolean getBoolPreference(String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        // Missing keys read as false, so a setting stays off until saved.
        return prefs.getBoolean(name, false);
    }
    
    public static boolean getBoolPreference(String name, boolean defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(name, defaultValue);
    }

    public static void saveBoolPreference(String name, boolean b, Context context) {
        SharedPreferences settings = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, b);
        // commit writes to disk synchronously on the calling thread and its success flag is
        // discarded; the other save methods do the same.
        editor.commit();
    }
    
    public static void savePreference(String name, String value, Context context) {
        SharedPreferences preference = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public static void saveIntPreference(String name, int value, Context context) {
        SharedPreferences preference = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(name, value);
        editor.commit();
    }
}
