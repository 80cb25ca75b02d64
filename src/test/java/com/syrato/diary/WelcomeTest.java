/*
 * Drives the licence screen through three launches of the diary activity inside one test method.
 * Each launch sees the preference state that the previous one left behind: first nothing, then the
 * stored acceptance.
 */
package com.syrato.diary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syrato.about.EulaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence agreement's state (job 2): declining closes the app, accepting is kept for later starts. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Builds a launcher-style start of DiaryActivity and runs it to visible. StartTest.settle then
     * drains pending work, so the licence or diary fragment is in place before the caller looks up
     * views.
     */
    private static DiaryActivity start() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), DiaryActivity.class);
        DiaryActivity activity = Robolectric.buildActivity(DiaryActivity.class, launch).setup().visible().get();
        StartTest.settle();
        return activity;
    }

    @Test
    public void decliningClosesTheAppAndAnAcceptanceIsKept() throws Exception {
        DiaryActivity activity = start();
        activity.findViewById(R.id.eula_decline).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(EulaFragment.isAccepted(activity));

        // Second launch: the decline stored nothing, so the accept button is shown again.
        // Accepting needs a settle before the stored flag is read.
        activity = start();
        activity.findViewById(R.id.eula_accept).performClick();
        StartTest.settle();
        assertTrue(EulaFragment.isAccepted(activity));

        activity = start();
        // Third launch: with the acceptance stored, no accept button exists and the diary fragment
        // is added instead.
        assertNull(activity.findViewById(R.id.eula_accept));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("diary_fragment"));
    }
}
