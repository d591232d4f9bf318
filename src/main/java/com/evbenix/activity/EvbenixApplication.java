/*
 * Starts the ad SDK only in the app's main process, which is found by matching this process's pid
 * and the package name against the system's list of running processes.
 */
package com.evbenix.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.xiaomi.ad.AdSdk;

import java.util.List;

public class EvbenixApplication extends Application {

    private boolean isMainProcess() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
        String packageName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
            // The main process is named after the package, so other processes of this app fail the
            // name check.
            if (appProcess.pid == myPid && packageName.equals(appProcess.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs in every process of the app, so this check keeps SDK setup to one process.
        if (isMainProcess()) {
            AdSdk.initialize(this, "YOUR_XIAOMI_AD_APP_ID");
        }
    }
}
