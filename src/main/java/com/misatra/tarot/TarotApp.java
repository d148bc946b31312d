/*
 * Keeps the application context in a static so that helpers without a Context can reach it.
 * Creating the app starts the update machinery, and getSetting reads string values from the
 * manifest's meta-data.
 */
package com.misatra.tarot;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class TarotApp extends Application {

    static boolean isSampler = false;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before UpdateManager runs so that getContext is not null for anything it calls.
        context = getApplicationContext();
        UpdateManager.init();
        UpdateManager.startUpdate();
    }

    public static Context getContext() {
        return context;
    }

    public static String getSetting(String name) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }
}
