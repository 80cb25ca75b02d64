/*
 * Exercises DiaryActivity's password lock through its fields and OK button, using PasswordStore
 * directly to seed and inspect the stored password. locked and diaryShown judge the screen from
 * the fragment manager, the password views and the ad banner's visibility. clickOk settles after
 * each click, so toasts and fragment changes have happened before the asserts run. The first test
 * seeds a password, then checks a wrong entry, a recreate, unlocking, an awaited calendar activity
 * and leaving the app, using the controller's lifecycle steps. The second test sets, changes and
 * removes a password from the drawer, checking the toast and the cleared fields after each
 * attempt.
 */
package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.syrato.diary.password.PasswordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: the password lock on start and on leaving the app, and the password screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest {

    /**
     * The application context serves PasswordStore and the expected toast strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The field must be in the current layout; otherwise findViewById gives null and setText
     * throws NullPointerException.
     */
    private static void enter(DiaryActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static String text(DiaryActivity activity, int field) {
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    private static void clickOk(DiaryActivity activity) throws InterruptedException {
        activity.findViewById(R.id.ok).performClick();
        StartTest.settle();
    }

    /**
     * Both the diary fragment and a visible banner are required; locked checks the opposite of
     * both, plus the enter field.
     */
    private static boolean diaryShown(DiaryActivity activity) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        return fragments.findFragmentByTag("diary_fragment") != null
                && activity.findViewById(R.id.ad).getVisibility() == View.VISIBLE;
    }

    /** The verify screen, without the diary and its banner. */
    private static boolean locked(DiaryActivity activity) {
        return activity.findViewById(R.id.password_enter) != null
                && activity.getSupportFragmentManager().findFragmentByTag("diary_fragment") == null
                && activity.findViewById(R.id.ad).getVisibility() == View.GONE;
    }

    @Test
    public void aStoredPasswordLocksTheDiaryOnStartAndOnLeaving() throws Exception {
        // The password is stored before the activity is built, so the very first start is locked.
        PasswordStore.setPassword(app, "secret");
        ActivityController<DiaryActivity> controller = StartTest.startAccepted();
        DiaryActivity activity = controller.get();

        // locked, and drawer entries do nothing
        assertTrue(locked(activity));
        StartTest.clickDrawerEntry(activity, R.id.action_password);
        // The drawer click finds the entry, but no password screen opens while locked.
        assertNull(activity.findViewById(R.id.password_new));

        enter(activity, R.id.password_enter, "wrong");
        clickOk(activity);
        // A wrong password clears the field and keeps the lock.
        assertEquals("", text(activity, R.id.password_enter));
        assertEquals(app.getString(R.string.password_verification_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(locked(activity));

        // a rotation keeps the lock and the typed text
        enter(activity, R.id.password_enter, "secret");
        // recreate returns a new activity, so the variable is reassigned and every later lookup
        // uses it.
        activity = controller.recreate().get();
        StartTest.settle();
        assertTrue(locked(activity));
        // The typed text survives the recreation, and so does the lock.
        assertEquals("secret", text(activity, R.id.password_enter));

        clickOk(activity);
        // The right password unlocks, removing the verify field and showing the banner again.
        assertTrue(diaryShown(activity));
        assertNull(activity.findViewById(R.id.password_enter));

        // an awaited activity (here the calendar) does not lock the diary
        activity.showCalendar();
        // userLeaving, pause and stop model going away; restart through postResume models coming
        // back.
        controller.userLeaving().pause().stop();
        controller.restart().start().resume().postResume();
        StartTest.settle();
        assertTrue(diaryShown(activity));

        // leaving the app locks it again
        controller.userLeaving().pause().stop();
        // This second cycle has no awaited activity, so coming back finds the diary locked.
        controller.restart().start().resume().postResume();
        StartTest.settle();
        assertTrue(locked(activity));
    }

    @Test
    public void thePasswordIsSetChangedAndRemovedFromTheDrawer() throws Exception {
        ActivityController<DiaryActivity> controller = StartTest.startAccepted();
        DiaryActivity activity = controller.get();
        // No password is stored, so the diary shows straight away.
        assertTrue(diaryShown(activity));

        // set: no password yet, so no old-password field; the repeat must match
        StartTest.clickDrawerEntry(activity, R.id.action_password);
        // With no password stored, the old-password field is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.password_old).getVisibility());
        // the screen has no banner, also on coming back to the app
        controller.userLeaving().pause().stop();
        // The leave-and-return cycle happens while the password screen is shown; the banner must
        // stay hidden after it.
        controller.restart().start().resume().postResume();
        StartTest.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
        enter(activity, R.id.password_new, "one");
        enter(activity, R.id.password_confirm, "two");
        clickOk(activity);
        assertEquals(app.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        // Concatenating both fields checks that each of them was cleared after the mismatch.
        assertEquals("", text(activity, R.id.password_new) + text(activity, R.id.password_confirm));
        assertFalse(PasswordStore.hasPassword(app));

        enter(activity, R.id.password_new, "one");
        enter(activity, R.id.password_confirm, "one");
        clickOk(activity);
        assertEquals(app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(diaryShown(activity));
        // A matching new and repeat field stores the password and returns to the diary.
        assertTrue(PasswordStore.checkPassword(app, "one"));

        // change: a wrong old password clears that field only and keeps the stored one
        StartTest.clickDrawerEntry(activity, R.id.action_password);
        // With a password stored, the old-password field appears.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_old).getVisibility());
        // Only the old field is filled; the new fields stay empty.
        enter(activity, R.id.password_old, "bad");
        clickOk(activity);
        assertEquals(app.getString(R.string.password_verification_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.password_old));
        // The failed attempt leaves the stored password unchanged.
        assertTrue(PasswordStore.checkPassword(app, "one"));

        // remove: the old one and an empty new one
        enter(activity, R.id.password_old, "one");
        // A correct old password with both new fields empty removes the password.
        clickOk(activity);
        assertEquals(app.getString(R.string.password_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(diaryShown(activity));
        assertFalse(PasswordStore.hasPassword(app));
    }
}
