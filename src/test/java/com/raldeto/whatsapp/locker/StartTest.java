/*
 * Starts the app the way the system does and provides the navigation and keypad helpers the other
 * test classes import. launch resolves the manifest's only launcher activity and builds it from
 * the launcher intent, follow builds whichever activity was last requested after checking its
 * class, and type clicks keypad buttons and then lets delayed work run. The single test here
 * checks the first launch with no PIN saved.
 */
package com.raldeto.whatsapp.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** Starts the app as Android does: the manifest's launcher activity, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Indexed by digit value, so DIGITS[7] is button7.
     */
    static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // The lookup must resolve to exactly one launcher activity, otherwise the choice of screen
        // to build would be ambiguous.
        assertEquals(1, launchers.size());
        // The activity class is loaded by the name found in the manifest rather than named in
        // code, so the tests follow whatever the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Starts the activity that {@code from} asked for last, after checking that it is {@code expected}. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The check fails before any build if no activity was started, because next would be null.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Taps the keypad, then lets the screen's delayed work run. */
    static void type(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // Subtracting '0' turns each character into its index, so '4' clicks DIGITS[4]. A
            // character that is not a digit would fall outside the array.
            activity.findViewById(DIGITS[digit - '0']).performClick();
        }
        // 500 ms of looper time lets the delayed work after the fourth digit finish before the
        // caller checks the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void withNoPinSavedTheLauncherOpensPinSetupAndFinishes() throws Exception {
        Activity activity = launch();
        assertEquals(EnterPassword.class, activity.getClass());
        // With no PIN saved, the lock screen hands off to PIN setup and finishes itself.
        follow(activity, ActivitySetPassword.class);
        assertTrue(activity.isFinishing());
    }
}
