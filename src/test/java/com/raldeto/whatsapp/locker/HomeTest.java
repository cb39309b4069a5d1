package com.raldeto.whatsapp.locker;

import static com.raldeto.whatsapp.locker.StartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.whatsapp.locker.Service.SaveMyAppsService;
import com.raldeto.whatsapp.locker.SessionManager.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 6, 7, 8 and 9: the home screen, its drawer and the ads. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * A fresh application is built for each test, so preferences written through this
     * SessionManager never leak from one test into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    @Before
    public void runBackgroundTasksInPlace() {
        // AsyncTask work runs synchronously on the calling thread, so anything the activity loads
        // in the background is already done when setup() returns, with no extra looper idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Adds one daily usage record per package, with lastTimeUsed equal to its position plus one,
     * so later arguments count as more recently used. For example, ("com.whatsapp",
     * "com.example.notes") gives whatsapp 1 and notes 2, which puts notes in front. The tests
     * treat having any records as usage access being granted.
     */
    static void grantUsageAccess(String... packagesByAge) {
        for (int i = 0; i < packagesByAge.length; i++) {
            // A first timestamp of 0 and a last one of Long.MAX_VALUE keep each record inside any
            // time window the app queries.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    UsageStatsBuilder.newBuilder().setPackageName(packagesByAge[i]).setFirstTimeStamp(0)
                            .setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(i + 1).build());
        }
    }

    /**
     * Compares by the resource id the drawable was created from, which is why the assertions test
     * against R.drawable constants rather than drawable objects.
     */
    private static int icon(ActivityHOme home, int id) {
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lockTogglesAreSavedOnPauseAndShownAgain() {
        ActivityController<ActivityHOme> controller = Robolectric.buildActivity(ActivityHOme.class).setup();
        ActivityHOme home = controller.get();
        int[] icons = {R.id.iv_whatsapp_lock, R.id.iv_play_lock, R.id.iv_Setting_lock};
        for (int id : icons) {
            assertEquals(R.drawable.lock_disable, icon(home, id));
            // Each of the three toggles starts as lock_disable and switches to lock_enable on a
            // single click.
            home.findViewById(id).performClick();
            assertEquals(R.drawable.lock_enable, icon(home, id));
        }
        // Pausing is what writes the toggles to the blocked list, so the list is only checked
        // after pause().
        controller.pause();
        assertTrue(session.getBlockedAppsList().containsAll(Arrays.asList("com.whatsapp", "com.android.vending", "com.android.settings")));

        // A second, separate activity must read the saved list back and show all three icons as
        // enabled.
        controller = Robolectric.buildActivity(ActivityHOme.class).setup();
        ActivityHOme again = controller.get();
        for (int id : icons) {
            assertEquals(R.drawable.lock_enable, icon(again, id));
        }
        again.findViewById(R.id.iv_play_lock).performClick();
        assertEquals(R.drawable.lock_disable, icon(again, R.id.iv_play_lock));
        assertTrue(again.interstitialAd.isLoaded());
        again.findViewById(R.id.iv_play_lock).performClick();
        again.findViewById(R.id.iv_play_lock).performClick();
        assertTrue(again.interstitialAd.isLoaded());
        again.findViewById(R.id.iv_play_lock).performClick();
        assertFalse(again.interstitialAd.isLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.interstitialAd.isLoaded());
        // After five toggles (off, on, off, on, off), the Play Store lock ends disabled, so the
        // pause below must drop com.android.vending from the list.
        again.findViewById(R.id.iv_play_lock).performClick();
        controller.pause();
        assertFalse(session.getBlockedAppsList().contains("com.android.vending"));
    }

    @Test
    public void withoutUsageAccessTheDialogOpensItsSettings() {
        ActivityHOme home = Robolectric.buildActivity(ActivityHOme.class).setup().get();
        // With no usage records, setup stops the lock service and starts none.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's submit button must send the user to the system usage-access settings
        // screen.
        dialog.findViewById(R.id.btn_dialog_submit).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void withUsageAccessTheLockServiceStarts() {
        // A single usage record is enough for setup to start SaveMyAppsService and skip the
        // dialog.
        grantUsageAccess("com.whatsapp");
        Robolectric.buildActivity(ActivityHOme.class).setup();
        assertEquals(SaveMyAppsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDrawerShowsItsTitleAndOpensTheResetMenu() {
        ActivityHOme home = Robolectric.buildActivity(ActivityHOme.class).setup().get();
        assertNotNull(((Toolbar) home.findViewById(R.id.toolbar)).getNavigationIcon());
        NavigationView navigation = home.findViewById(R.id.navigation_view);
        assertEquals("WhatsApp Locker", ((TextView) navigation.getHeaderView(0).findViewById(R.id.tv_title)).getText().toString());
        DrawerLayout drawer = home.findViewById(R.id.drawer);
        // Opens the drawer without animation so that it starts fully open.
        drawer.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.setting_page, 0);
        // One second of looper time lets the drawer's closing animation run after the menu item is
        // handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame Robolectric does not draw
        // Choosing setting_page must close the drawer.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        // password_reset must start ActivityReset.
        navigation.getMenu().performIdentifierAction(R.id.password_reset, 0);
        assertEquals(ActivityReset.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLockScreenBannerShowsWhenLoadedAndHidesWhenOffline() throws Exception {
        // With a PIN saved, launch() opens the lock screen rather than PIN setup.
        session.setPassword("1234");
        assertEquals(View.VISIBLE, launch().findViewById(R.id.adView).getVisibility());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(View.GONE, launch().findViewById(R.id.adView).getVisibility());
    }
}
