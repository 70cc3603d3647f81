/*
 * Stand-in for Google Play's in-app update service (play-core), which no registry here serves.
 * It hands out the one stand-in update manager.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {

    private static final AppUpdateManager MANAGER = new AppUpdateManager();

    public static AppUpdateManager create(Context context) {
        return MANAGER;
    }
}
