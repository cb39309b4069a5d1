/*
 * Polls the foreground app every 400 ms and opens EnterPassword over any app in SessionManager's
 * blocked list. The session flag, set by EnterPassword on a correct PIN, holds the lock off until
 * the user moves to an app that is neither blocked nor this app, which clears it. The foreground
 * app comes from usage stats on Lollipop and later, and from running processes before that. A
 * static instance lets stop end the service from elsewhere.
 */
package com.raldeto.whatsapp.locker.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.raldeto.whatsapp.locker.EnterPassword;
import com.raldeto.whatsapp.locker.SessionManager.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SaveMyAppsService extends Service {


    public static final String TAG = "SaveMyAppsService";
    /**
     * Set on each start so the static stop method can reach the running service.
     */
    public static SaveMyAppsService instance;
    /**
     * Computed once per start; if usage access is granted later, getForegroundApp keeps returning
     * "NULL" until the next onStartCommand.
     */
    public static boolean doHavePermission = false;
    private SessionManager sessionManager;
    private ArrayList<String> lockedAppsList;
    /**
     * This app's own package, excluded when clearing the flag so showing the lock screen does not
     * count as leaving the locked app.
     */
    String CURRENT_PACKAGE_NAME = "";
    private final Handler h = new Handler();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY below asks the system to recreate the service after it is killed, which
        // runs this setup again.
        sessionManager = new SessionManager(this);

        CURRENT_PACKAGE_NAME = getApplicationContext().getPackageName();
        doHavePermission = doIHavePermission();

        scheduleMethod();
        instance = this;
        return START_STICKY;
    }

    private void scheduleMethod() {
        // a repeated start replaces the running loop instead of adding another
        h.removeCallbacksAndMessages(null);
        final int delay = 400; //milliseconds

        // The runnable reposts itself after each check, so checks continue about every 400 ms
        // until onDestroy or a restart removes them.
        h.postDelayed(new Runnable() {
            public void run() {
                checkRunningApps();
                h.postDelayed(this, delay);
            }
        }, delay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        h.removeCallbacksAndMessages(null);
    }

    public String previousActivityOnTop = "";


    public void checkRunningApps() {

        String activityOnTop = getForegroundApp();
        // Reread on every tick, so changes to the blocked list apply within one interval.
        lockedAppsList = sessionManager.getBlockedAppsList();

        Log.e("TOP", activityOnTop + " -- " + sessionManager.getFlag());

        // the flag marks a locked app as already unlocked until another app comes to the front
        if ((lockedAppsList.contains(activityOnTop)) && !sessionManager.getFlag()) {
            Log.d("checkRunningApps: 1 ", "IN");
            Intent i = new Intent(this, EnterPassword.class);
            i.putExtra("fromService", true);
            // NEW_TASK is needed to start an activity from a service; while the flag stays false
            // and a blocked app is on top, this start repeats on every tick.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            previousActivityOnTop = activityOnTop;


        }
        else if (!(lockedAppsList.contains(activityOnTop)) && !activityOnTop.equals(CURRENT_PACKAGE_NAME) && sessionManager.getFlag()) {
            // Example: after unlocking a blocked app the flag is true; switching to a non-blocked
            // app clears it, so returning to the blocked app locks it again.
            sessionManager.setFlag(false);
        }


    }

    public String getForegroundApp() {
        // Returned without permission or with no usage records, and matches no blocked entry.
        String currentApp = "NULL";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (doHavePermission) {
                Log.e(TAG + " permission", " have permission");
                UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // Covers the last 1,000,000 ms (about 16.7 minutes); records are keyed by
                // last-used time, so the TreeMap's last key is the most recently used package, and
                // of two records with equal times only the later one put is kept.
                List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
                if (appList != null && appList.size() > 0) {
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : appList) {
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (mySortedMap != null && !mySortedMap.isEmpty()) {
                        currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    }
                }
            }
        } else {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            // Before Lollipop the first entry of the running process list is taken as the
            // foreground app.
            currentApp = tasks.get(0).processName;
        }
        return currentApp;
    }

    public boolean doIHavePermission() {
        boolean permitted = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            // An empty result over the whole history since time 0 is read as usage access not
            // granted.
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
            if (queryUsageStats.isEmpty()) {
                permitted = false;
            } else {
                permitted = true;
            }

        }

        return permitted;
    }

    // used to stop the service from other service or activity
    public static void stop() {
        if (instance != null) {
            instance.stopSelf();
        }
    }
}
