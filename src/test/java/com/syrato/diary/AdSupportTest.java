/*
 * Checks when DiaryActivity shows its ad banner and how often it runs the Play services check. The
 * first test goes from the welcome screen to the diary and then through a stop and restart; the
 * second reads the time of the next check from the preferences and expects a resume not to move
 * it. After each step StartTest.settle is called before any view is read.
 */
package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import app.ads.AdManager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 33, the banner (ads stand-in), and job 34, the Play services check (availability stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AdSupportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theBannerShowsOnTheDiaryScreenOnly() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, DiaryActivity.class);
        ActivityController<DiaryActivity> controller = Robolectric.buildActivity(DiaryActivity.class, launch).setup().visible();
        StartTest.settle();
        DiaryActivity activity = controller.get();
        ViewGroup banner = activity.findViewById(R.id.ad);

        // the welcome screen: hidden, also when the connection changes
        assertEquals(View.GONE, banner.getVisibility());
        // A connectivity broadcast must not bring the banner up while the welcome screen is shown.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartTest.settle();
        assertEquals(View.GONE, banner.getVisibility());

        // the diary: shown, with the ad loaded once the ads SDK is initialised
        activity.findViewById(R.id.eula_accept).performClick();
        StartTest.settle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(Boolean.TRUE, AdManager.getConsentState(activity).getValue());

        // A full stop and restart must leave the banner shown.
        controller.pause().stop().restart().start().resume().postResume();
        StartTest.settle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void playServicesAreCheckedOnceInFourteenDays() throws Exception {
        ActivityController<DiaryActivity> controller = StartTest.startAccepted();
        SharedPreferences prefs = app.getSharedPreferences("adsupportactivity", Context.MODE_PRIVATE);
        long next = prefs.getLong("check_google_play_services_time", 0);
        // 86400000 ms is one day; rounding absorbs the time the test takes, e.g. a next time 14
        // days minus 5 ms ahead gives 13.99…, which rounds to 14.
        assertEquals(14, Math.round((next - System.currentTimeMillis()) / 86400000.0));
        // the stand-in answers that Play services are available: no prompt
        assertNull(ShadowDialog.getLatestDialog());

        controller.pause().resume().postResume();
        StartTest.settle();
        // Resuming within the fourteen days must not run the check again, so the stored time stays
        // the same.
        assertEquals(next, prefs.getLong("check_google_play_services_time", 0));
    }
}
