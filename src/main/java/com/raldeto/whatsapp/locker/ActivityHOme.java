/*
 * Main screen that lets the user lock or unlock three fixed package names and keeps the
 * usage-stats-based lock service running. onCreate reads the blocked list from SessionManager and
 * gives each lock icon a view tag of 1 or 0 with a matching image. The toggle handlers then flip
 * the tag, the image and the in-memory list together, and onPause writes the list back, so changes
 * reach storage only when the activity pauses. onResume runs PermissionCheckTask, which starts
 * SaveMyAppsService when usage access is available and otherwise stops it and asks the user for
 * access.
 */
package com.raldeto.whatsapp.locker;

import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.raldeto.whatsapp.locker.Service.SaveMyAppsService;
import com.raldeto.whatsapp.locker.SessionManager.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityHOme extends AppCompatActivity {

    /**
     * Package names matched against the stored blocked list; each of the three toggles adds or
     * removes exactly one of these.
     */
    public final static String WHATSAPP_PACKAGE = "com.whatsapp";
    public final static String SETTING_UNINSTALL = "com.android.settings";
    public final static String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    /**
     * Each icon's view tag holds 1 when its package is locked and 0 when not; the toggle handlers
     * read this tag, not the list, to decide which way to flip.
     */
    ImageView iv_whatsapp_lock,iv_play_lock,iv_Setting_lock;
    InterstitialAd interstitialAd;
    AdView adView;
    AdRequest adrequest;

    private static final String TAG = "ActivityHOme";

    /**
     * Per-toggle tap counters, each tested before its increment, so an ad is offered on the 4th,
     * 8th, 12th tap of that toggle.
     */
    int showingAdCounter1 ,showingAdCounter2 ,showingAdCounter3;
    SessionManager sessionManager;
    /**
     * In-memory copy of the stored list, edited by the toggles and saved only in onPause.
     */
    ArrayList<String> blockedAppsList;
    Context context;
    Toolbar toolbar;
    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Log.e("onCreate: ", "ActivityHOme");
        context = ActivityHOme.this;

        initNavigationDrawer();

        iv_whatsapp_lock = findViewById(R.id.iv_whatsapp_lock);
        iv_play_lock = findViewById(R.id.iv_play_lock);
        iv_Setting_lock = findViewById(R.id.iv_Setting_lock);
        adView = findViewById(R.id.adView);
        // The banner loads at once, using the same test-device setup as requestNewInterstitial.
        adView.loadAd(new AdRequest.Builder().addTestDevice("7AD06162143BE4003F6510A542CA077C").addTestDevice("B233CD3C7FC03AC6024F509B2E21116D").build());


        interstitialAd = new InterstitialAd(ActivityHOme.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_id));
        // Set the AdListener.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
        // Starting at 1 makes the fourth tap the first ad chance: 1, 2 and 3 fail the modulo test
        // and 4 passes.
        showingAdCounter3 = 1;
        showingAdCounter2 = 1;
        showingAdCounter1 = 1;

        sessionManager = new SessionManager(ActivityHOme.this);
        // The tags and images below are derived from this list, so the screen starts in step with
        // storage.
        blockedAppsList = sessionManager.getBlockedAppsList();


        // Each package follows the same pattern: tag 1 with lock_enable when it is listed, tag 0
        // with lock_disable otherwise.
        if (blockedAppsList.contains(WHATSAPP_PACKAGE)) {
            Log.d(TAG, "onCreate: conatins whatsapp package");
            iv_whatsapp_lock.setTag(1);
            iv_whatsapp_lock.setImageResource(R.drawable.lock_enable);
        } else{
            Log.d(TAG, "onCreate: does't conatins whatsapp package");
            iv_whatsapp_lock.setTag(0);
            iv_whatsapp_lock.setImageResource(R.drawable.lock_disable);
        }
        if (blockedAppsList.contains(GOOGLE_PLAY_PACKAGE)) {
            Log.d(TAG, "onCreate: conatins google play package");
            iv_play_lock.setTag(1);
            iv_play_lock.setImageResource(R.drawable.lock_enable);
        } else{
            Log.d(TAG, "onCreate: does't conatins GOOGLE_PLAY_PACKAGE");
            iv_play_lock.setTag(0);
            iv_play_lock.setImageResource(R.drawable.lock_disable);
        }
        if (blockedAppsList.contains(SETTING_UNINSTALL)) {
            Log.d(TAG, "onCreate: conatins SETTING_UNINSTALL");
            iv_Setting_lock.setTag(1);
            iv_Setting_lock.setImageResource(R.drawable.lock_enable);
        } else{
            Log.d(TAG, "onCreate: does't conatins SETTING_UNINSTALL ");
            iv_Setting_lock.setTag(0);
            iv_Setting_lock.setImageResource(R.drawable.lock_disable);
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the usage access settings screen rechecks
        // access and starts the service if access was granted.
        new PermissionCheckTask().execute("", "", "");
    }

    /**
     * Checks usage access off the main thread and starts or stops SaveMyAppsService to match; the
     * three String parameters are not read.
     */
    private class PermissionCheckTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... params) {

            // Below LOLLIPOP no access check is made and the service is simply started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if(doIHavePermission()){
                    //set true which will indicate that we have permissions
                    SaveMyAppsService.doHavePermission = true;

                    startService(new Intent(getApplicationContext(),SaveMyAppsService.class));
                }
                else {
                    SaveMyAppsService.doHavePermission = false;

                    //show dialog for permission
                    stopService(new Intent(getApplicationContext(),SaveMyAppsService.class));
                    // The dialog has to be built on the UI thread, so the call is posted from the
                    // background worker.
                    ActivityHOme.this.runOnUiThread(new Runnable() {
                        public void run() {
                            showDialogUsageStatsPermission();
                        }
                    });

                }

            }
            else
                startService(new Intent(getApplicationContext(), SaveMyAppsService.class));



            return "";
        }


        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Explains that usage access is needed; the button closes the dialog and opens the system
     * usage access settings, and onResume rechecks when the user returns.
     */
    private void showDialogUsageStatsPermission() {

        final Dialog dialog = new Dialog(ActivityHOme.this,R.style.Theme_Dialog);
        dialog.setContentView(R.layout.permission_dialog_laout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Button btn_dialog_submit = dialog.findViewById(R.id.btn_dialog_submit);
        btn_dialog_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });
        dialog.show();

    }
    public void whatsAppLockUnlock(View v ) {
        // The tag is set as an Integer in code; toString followed by parseInt reads it back as a
        // number.
        int tag = Integer.parseInt(v.getTag().toString());
        if (tag == 0) {
            iv_whatsapp_lock.setImageResource(R.drawable.lock_enable);
            // Adding only when the tag is 0 keeps duplicates out of the list for as long as the
            // tag and the list stay in step.
            blockedAppsList.add(WHATSAPP_PACKAGE);
            v.setTag(1);
        } else {
            iv_whatsapp_lock.setImageResource(R.drawable.lock_disable);
            v.setTag(0);
            blockedAppsList.remove(WHATSAPP_PACKAGE);
        }
        // With the counter at 4 the ad shows and the counter then becomes 5; if no ad has loaded
        // yet, this tap is skipped silently.
        if (showingAdCounter1 % 4 == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

        }
        showingAdCounter1++;
    }

    /**
     * Works the same tag-driven way as whatsAppLockUnlock, here for GOOGLE_PLAY_PACKAGE, with its
     * own counter.
     */
    public void preventUninstallFromPlay(View v) {
        int tag = Integer.parseInt(v.getTag().toString());
        if (tag == 0) {
            iv_play_lock.setImageResource(R.drawable.lock_enable);
            blockedAppsList.add(GOOGLE_PLAY_PACKAGE);
            v.setTag(1);
        } else {
            iv_play_lock.setImageResource(R.drawable.lock_disable);
            v.setTag(0);
            blockedAppsList.remove(GOOGLE_PLAY_PACKAGE);
        }

        if (showingAdCounter2 % 4 == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

        }
        showingAdCounter2++;
    }

    /**
     * Works the same tag-driven way as whatsAppLockUnlock, here for SETTING_UNINSTALL, with its
     * own counter.
     */
    public void preventUninstallFromSettings(View v) {
        int tag = Integer.parseInt(v.getTag().toString());
        if (tag == 0) {
            iv_Setting_lock.setImageResource(R.drawable.lock_enable);
            blockedAppsList.add(SETTING_UNINSTALL);
            v.setTag(1);
        } else {
            iv_Setting_lock.setImageResource(R.drawable.lock_disable);
            v.setTag(0);
            blockedAppsList.remove(SETTING_UNINSTALL);
        }
        if (showingAdCounter3 % 4 == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

        }
        showingAdCounter3++;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // This is the only place toggle edits are written back, and it runs on any pause,
        // including when leaving for the settings screen or ActivityReset.
        sessionManager.setBlockedAppsList(blockedAppsList);
        Log.d(TAG, "onPause: " + blockedAppsList);
    }

    /**
     * Infers usage access from the data itself: a daily-stats query returns an empty list when
     * access has not been granted, so only a non-empty result counts as access.
     */
    public boolean doIHavePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            // A start of 0 and an end of now cover all recorded history.
            List <UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
            if (stats.isEmpty())
                return false;
            else
                return true;

        }
        else {
            // This branch is only reached below LOLLIPOP. The caller in PermissionCheckTask checks
            // the version first and never calls this there.
            return false;
        }

    }


    /**
     * Wires the drawer menu and the toolbar toggle; onCreate calls it after setSupportActionBar so
     * the toggle can use the toolbar.
     */
    public void initNavigationDrawer() {
        NavigationView navigationView = findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    // The settings item only closes the drawer and leaves this screen in place.
                    case R.id.setting_page:
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.password_reset:
                        // Opens ActivityReset while this activity stays on the back stack; onPause
                        // saves the blocked list first.
                        Intent i = new Intent(context, ActivityReset.class);
                        startActivity(i);
                        drawerLayout.closeDrawers();
                        break;

                }
                // Returning true for every item, whether matched or not, marks the tapped item as
                // selected.
                return true;
            }
        });

        // Set title in nav view
        View headerView = navigationView.getHeaderView(0);
        TextView tv_title = headerView.findViewById(R.id.tv_title);
        tv_title.setText("WhatsApp Locker");

        // Assigned after the item listener above, which reads drawerLayout only when an item is
        // tapped, by which time it is set.
        drawerLayout = findViewById(R.id.drawer);

        //Initializing Drawer Layout and ActionBarToggle
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Code here will be triggered once the drawer closes as we dont want anything to happen so we leave this blank
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Code here will be triggered once the drawer open as we dont want anything to happen so we leave this blank

                super.onDrawerOpened(drawerView);
            }
        };

        //Setting the actionbarToggle to drawer layout
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        //calling sync state is necessay or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    /**
     * Builds a fresh request on each call, from onCreate and after each ad closes, so the
     * adrequest field holds the latest one.
     */
    public void requestNewInterstitial() {
        adrequest = new AdRequest.Builder()
                .addTestDevice("7AD06162143BE4003F6510A542CA077C")
                .addTestDevice("B233CD3C7FC03AC6024F509B2E21116D")
                .build();
        interstitialAd.loadAd(adrequest);
    }

}
