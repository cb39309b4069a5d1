/*
 * Robolectric tests of the PIN setup screen, the PIN entry screen, the forgot-PIN dialog and the
 * reset menu. Most tests start from the real launcher activity and move between screens with
 * follow(), the way the app navigates itself, and enter digits with type(). circle and label read
 * the keypad's progress circles and prompt text, and answer fills in and submits the answer
 * dialog. All saved values are checked through SessionManager.
 */
package com.raldeto.whatsapp.locker;

import static com.raldeto.whatsapp.locker.StartTest.follow;
import static com.raldeto.whatsapp.locker.StartTest.launch;
import static com.raldeto.whatsapp.locker.StartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.whatsapp.locker.SessionManager.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 4, 5 and 10: the PIN screens and the reset menu. */
@RunWith(RobolectricTestRunner.class)
public class PinScreensTest {

    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    /**
     * Returns the drawable resource id of a progress circle, so it can be compared with
     * emptycircle or filledcircle.
     */
    private static int circle(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_forgot_password)).getText().toString();
    }

    /**
     * Clicking OK with the given text is how every answer dialog in these tests is submitted,
     * including an empty answer.
     */
    private static void answer(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.et_dialog_email)).setText(text);
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
    }

    @Test
    public void firstPinIsSavedAfterTwoEqualEntriesAndTheSecurityAnswerOpensHome() throws Exception {
        // With no PIN saved, the launcher forwards to ActivitySetPassword.
        Activity setup = follow(launch(), ActivitySetPassword.class);
        type(setup, "1234");
        // After the first four digits the prompt asks for the PIN again and all circles are
        // emptied, which is why the fourth circle shows empty.
        assertEquals("Enter your pin again", label(setup));
        assertEquals(R.drawable.emptycircle, circle(setup, R.id.iv_circle4));
        type(setup, "1234");
        // Only a second entry equal to the first saves the PIN.
        assertEquals("1234", session.getPassword());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty answer is refused: the dialog stays open and nothing is started.
        answer(dialog, "");
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(setup).getNextStartedActivity());
        // A non-empty answer is saved as the security answer and moves on to home, and the setup
        // screen finishes.
        answer(dialog, "blue");
        assertEquals("blue", session.getSecurityQuestion());
        follow(setup, ActivityHOme.class);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void cancellingTheSecurityDialogOpensHomeWithThePinKept() throws Exception {
        Activity setup = follow(launch(), ActivitySetPassword.class);
        type(setup, "1234");
        type(setup, "1234");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        follow(setup, ActivityHOme.class);
        assertEquals("1234", session.getPassword());
        // Cancelling saves no answer, and an unset answer reads back as an empty string.
        assertEquals("", session.getSecurityQuestion());
    }

    @Test
    public void aDifferentSecondEntryClearsBothAndDeleteDropsTheLastDigit() throws Exception {
        Activity setup = follow(launch(), ActivitySetPassword.class);
        // Delete with no digits entered has no effect, as the later entries show.
        setup.findViewById(R.id.btn_delete).performClick();
        type(setup, "1234");
        // A mismatched second entry discards both entries: the prompt returns to the first-entry
        // text, no PIN is saved and no security dialog opens.
        type(setup, "5678");
        assertEquals("Enter Your Pin", label(setup));
        assertEquals("", session.getPassword());
        assertNull(ShadowDialog.getLatestDialog());

        type(setup, "12");
        // Delete removes only the last digit: of "12" one filled circle remains.
        setup.findViewById(R.id.btn_delete).performClick();
        assertEquals(R.drawable.filledcircle, circle(setup, R.id.iv_circle1));
        assertEquals(R.drawable.emptycircle, circle(setup, R.id.iv_circle2));
        // The remaining "1" plus "345" makes the first entry 1345, so the next four digits are the
        // confirmation.
        type(setup, "345");
        assertEquals("Enter your pin again", label(setup));
        type(setup, "1345");
        assertEquals("1345", session.getPassword());
    }

    @Test
    public void cancelOnThePinSetupScreenOpensHome() throws Exception {
        Activity setup = follow(launch(), ActivitySetPassword.class);
        // The setup screen carries its own cancel button with the dialog's id, and it goes
        // straight to home.
        setup.findViewById(R.id.btn_dialog_cancel).performClick();
        follow(setup, ActivityHOme.class);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void theRightPinUnlocksFromTheLauncher() throws Exception {
        session.setPassword("1234");
        // With a PIN saved, the launcher activity is the lock screen itself and stays open.
        EnterPassword lock = (EnterPassword) launch();
        assertFalse(lock.isFinishing());
        // The keypad buttons share the screen's Roboto Light typeface object.
        assertSame(lock.typefaceRobotoLight, ((Button) lock.findViewById(R.id.button0)).getTypeface());
        type(lock, "12");
        lock.findViewById(R.id.btn_delete).performClick();
        assertEquals(R.drawable.emptycircle, circle(lock, R.id.iv_circle2));
        // "1" kept after the delete plus "234" gives 1234, which opens home and finishes the lock
        // screen.
        type(lock, "234");
        follow(lock, ActivityHOme.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void wrongPinsShakeClearAndEverySixthShowsAnInterstitial() throws Exception {
        session.setPassword("1234");
        EnterPassword lock = (EnterPassword) launch();
        for (int digit = 0; digit < 4; digit++) {
            // The first wrong entry is clicked without idling, so the shake animation can be seen
            // on the PIN row before any delayed work runs.
            lock.findViewById(R.id.button9).performClick();
        }
        assertSame(lock.shake, lock.findViewById(R.id.ll_pin).getAnimation());
        // Four more wrong entries make five in all. Each one clears the circles and shows no ad
        // yet, so action stays 0.
        for (int failure = 2; failure <= 5; failure++) {
            type(lock, "9999");
        }
        assertEquals(R.drawable.emptycircle, circle(lock, R.id.iv_circle4));
        assertEquals(0, lock.action);
        // The sixth wrong entry sets action to 1 for the interstitial, and the screen neither
        // finishes nor opens anything.
        type(lock, "9999");
        assertEquals(1, lock.action);
        assertFalse(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    @Test
    public void theSecurityAnswerInAnyCaseOpensTheResetMenu() throws Exception {
        session.setPassword("1234");
        session.setSecurityQuestion("blue");
        Activity lock = launch();
        lock.findViewById(R.id.tv_forgot_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong answer shows a toast, closes the dialog and stays on the lock screen.
        answer(dialog, "red");
        assertEquals("Security question is wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(lock).getNextStartedActivity());

        lock.findViewById(R.id.tv_forgot_password).performClick();
        // The answer is matched without regard to case, so BLUE matches the saved blue and opens
        // the reset menu.
        answer(ShadowDialog.getLatestDialog(), "BLUE");
        follow(lock, ActivityReset.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void resetPinSavesTheNewPinWithoutTheSecurityDialog() throws Exception {
        session.setPassword("1234");
        Activity lock = launch();
        lock.findViewById(R.id.tv_forgot_password).performClick();
        // With no answer saved, an empty answer is accepted.
        answer(ShadowDialog.getLatestDialog(), "");
        Activity reset = follow(lock, ActivityReset.class);
        // Reset PIN finishes the reset menu and opens setup with the resetPassword extra.
        reset.findViewById(R.id.rl_reset_pin_code).performClick();
        assertTrue(reset.isFinishing());
        Activity setup = follow(reset, ActivitySetPassword.class);
        assertTrue(setup.getIntent().getBooleanExtra("resetPassword", false));
        // Clears the dialogs seen so far, so the null check below only sees dialogs the setup
        // screen might open.
        ShadowDialog.reset();
        type(setup, "4321");
        type(setup, "4321");
        assertEquals("4321", session.getPassword());
        // In reset mode the new PIN is saved after two equal entries without asking for a security
        // answer, and home opens next.
        assertNull(ShadowDialog.getLatestDialog());
        follow(setup, ActivityHOme.class);
    }

    @Test
    public void resetSecurityQuestionSavesOnlyANonEmptyAnswer() throws Exception {
        session.setSecurityQuestion("blue");
        Activity reset = Robolectric.buildActivity(ActivityReset.class).setup().get();
        reset.findViewById(R.id.rl_reset_sequrity_que).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty answer keeps the dialog open and leaves the old answer in place.
        answer(dialog, "");
        assertTrue(dialog.isShowing());
        assertEquals("blue", session.getSecurityQuestion());
        answer(dialog, "green");
        assertEquals("green", session.getSecurityQuestion());
        // A non-empty answer replaces the old one, shows a toast and closes the dialog.
        assertEquals("Security Question Updated", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        reset.findViewById(R.id.rl_reset_sequrity_que).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and changes nothing.
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("green", session.getSecurityQuestion());
    }
}
