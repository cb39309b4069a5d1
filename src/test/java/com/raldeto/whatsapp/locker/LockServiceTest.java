/*
 * Robolectric tests of SaveMyAppsService, of how SessionManager stores its settings, and of the
 * base activity helpers on the lock screen. startService creates and starts the service and then
 * advances the main looper 400 ms, so at least one poll of the foreground app runs. lockScreen
 * checks the intent that poll produced and builds EnterPassword from it. Usage records from
 * grantUsageAccess decide which app is in front, and the session's unlocked flag and success count
 * record what the lock screen did.
 */
package com.raldeto.whatsapp.locker;

import static com.raldeto.whatsapp.locker.HomeTest.grantUsageAccess;
import static com.raldeto.whatsapp.locker.StartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.raldeto.whatsapp.locker.Service.SaveMyAppsService;
import com.raldeto.whatsapp.locker.SessionManager.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Jobs 11, 12 and 13, and job 9's ad on the lock screen: the lock service, saved settings, base helpers. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    /**
     * Each test gets a fresh application, so session state starts empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    private SaveMyAppsService startService() {
        SaveMyAppsService service = Robolectric.buildService(SaveMyAppsService.class).create().startCommand(0, 1).get();
        // 400 ms of looper time is the window the tests give the service to poll and react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return service;
    }

    /**
     * Takes the activity the service started and builds the lock screen from that same intent, so
     * EnterPassword sees the fromService extra.
     */
    private ActivityController<EnterPassword> lockScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EnterPassword.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromService", false));
        // The service starts the activity from outside any activity, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(EnterPassword.class, intent).setup();
    }

    @Test
    public void aBlockedAppInFrontOpensTheLockScreenUntilTheRightPin() {
        session.setPassword("1234");
        session.setBlockedAppsList(new ArrayList<>(Collections.singletonList("com.whatsapp")));
        grantUsageAccess("com.whatsapp");
        SaveMyAppsService service = startService();
        ActivityController<EnterPassword> controller = lockScreen();
        // Entering the right PIN sets the unlocked flag, finishes the lock screen and starts
        // nothing else.
        type(controller.get(), "1234");
        assertTrue(session.getFlag());
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause();
        // The success count goes up on pause, from 0 to 1 here.
        assertEquals(1, session.getPasswordSuccessTries());

        // With the flag set and WhatsApp still in front, another poll period must open no second
        // lock screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The static stop() ends the running service with stopSelf.
        SaveMyAppsService.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void oneStartedServicePollsOnceAtATimeAndStopsPollingWhenDestroyed() {
        session.setBlockedAppsList(new ArrayList<>(Collections.singletonList("com.whatsapp")));
        grantUsageAccess("com.whatsapp");
        // Two start commands go to one service instance. One poll period must still produce
        // exactly one lock screen, so polling is not doubled.
        ServiceController<SaveMyAppsService> controller = Robolectric.buildService(SaveMyAppsService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(EnterPassword.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // After destroy() no further polls run, so a later period opens nothing.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anotherAppInFrontClearsTheUnlockedFlag() {
        session.setBlockedAppsList(new ArrayList<>(Collections.singletonList("com.whatsapp")));
        session.setFlag(true);
        // The notes app has the later last-used time (2 against 1), so it is in front. The service
        // clears the flag and does not lock.
        grantUsageAccess("com.whatsapp", "com.example.notes");
        startService();
        assertFalse(session.getFlag());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theTwentiethUnlockClosesTheLockScreenWhenItsAdCloses() {
        session.setPassword("1234");
        // Starting at 19 makes this unlock the twentieth.
        session.setPasswordSuccessTries(19);
        session.setBlockedAppsList(new ArrayList<>(Collections.singletonList("com.whatsapp")));
        grantUsageAccess("com.whatsapp");
        startService();
        EnterPassword lock = lockScreen().get();
        // The digits are clicked directly instead of through type(), because type() idles the
        // looper and would deliver the ad's close before the checks below.
        for (int digit = 1; digit <= 4; digit++) {
            lock.findViewById(StartTest.DIGITS[digit]).performClick();
        }
        // action 2 marks that the interstitial was shown for this unlock, and the screen stays
        // open until the ad closes.
        assertEquals(2, lock.action);
        assertFalse(lock.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
        assertTrue(session.getFlag());
    }

    @Test
    public void theBlockedListIsKeptAsJsonWithAPlaceholderWhenNoneIsSaved() {
        // With nothing saved, the list holds the single placeholder "roughText" rather than being
        // empty.
        assertEquals(Collections.singletonList("roughText"), session.getBlockedAppsList());
        session.setBlockedAppsList(new ArrayList<>(Arrays.asList("com.whatsapp", "com.android.vending")));
        // The list is stored as a JSON array string under the key blockedApps in the PREFS_NAME
        // preferences, in insertion order.
        assertEquals("[\"com.whatsapp\",\"com.android.vending\"]",
                app.getSharedPreferences(SessionManager.PREFS_NAME, Context.MODE_PRIVATE).getString("blockedApps", null));
        // A new SessionManager parses the same order back out.
        assertEquals(Arrays.asList("com.whatsapp", "com.android.vending"), new SessionManager(app).getBlockedAppsList());
    }

    @Test
    public void baseActivityFinishesOnBackAndFollowsTheNetwork() {
        // A saved PIN keeps EnterPassword open. Without one it hands off to PIN setup and
        // finishes.
        session.setPassword("1234");
        EnterPassword lock = Robolectric.buildActivity(EnterPassword.class).setup().get();
        assertTrue(lock.checkInternetConnectivity());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(lock.checkInternetConnectivity());
        // back_to_activity ignores its view argument here, and a null view is enough to finish the
        // activity.
        lock.back_to_activity(null);
        assertTrue(lock.isFinishing());
    }
}
