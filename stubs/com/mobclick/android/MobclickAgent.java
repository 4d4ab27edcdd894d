// No-op stand-in for the analytics SDK (com.mobclick.android.MobclickAgent), which no package
// registry serves. Every method does nothing; it only lets the callers compile and run.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onError(Context context) {
    }

    public static void update(Context context) {
    }
}
