/*
 * Drives DiaryActivity's navigation drawer through StartTest helpers. It reads the entry titles
 * from the drawer ListView, clicks entries by item id, and checks either the fragment that appears
 * under a tag or the intent the ShadowActivity recorded. The first test covers the password screen
 * and back, the market links, the sign-in screen, and the first entry switching between sign-in
 * and sign-out with the Google Sign-In account. The second test opens the about activity from its
 * recorded intent and checks the share chooser. It then registers a browser for http view intents,
 * so rate and other apps resolve to web store links.
 */
package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.syrato.about.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 6, the drawer, and job 36, the about (with the manifest's version), rate, other apps and share app actions. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getCount covers every adapter item, not only those laid out; titles come from each item's
     * toString, in position order.
     */
    private static List<String> entries(ListView drawer) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            titles.add(drawer.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /**
     * Opens the drawer anew. Without animation: Robolectric does not run the drawer's slide, whose
     * end calls onDrawerOpened (or closes the drawer after a pick).
     */
    private static void openDrawer(DiaryActivity activity) throws InterruptedException {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // Closing first means the open that follows always goes from closed to open, even if the
        // drawer was left open.
        layout.closeDrawer(GravityCompat.START, false);
        layout.openDrawer(GravityCompat.START, false);
        // Lets posted work run before the caller reads the entries.
        StartTest.settle();
    }

    @Test
    public void eachDrawerEntryReachesItsScreenOrAction() throws Exception {
        DiaryActivity activity = StartTest.startAccepted().get();
        ShadowActivity shadow = shadowOf(activity);
        FragmentManager fragments = activity.getSupportFragmentManager();
        ListView drawer = activity.findViewById(R.id.navigation_options);
        // Seven entries in this order; the first depends on the sign-in state and reads "Sign in"
        // with no account.
        assertEquals(Arrays.asList("Sign in", "Password", "Export to files", "Other apps", "Rate this app", "Settings", "About"),
                entries(drawer));

        StartTest.clickDrawerEntry(activity, R.id.action_password);
        assertNotNull(fragments.findFragmentByTag("change_password_fragment"));
        // Cancel on the password screen leaves the diary fragment shown again.
        activity.findViewById(R.id.cancel).performClick();
        StartTest.settle();
        assertNotNull(fragments.findFragmentByTag("diary_fragment"));

        StartTest.clickDrawerEntry(activity, R.id.menu_help);
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // started by the click just before it.
        assertEquals(Uri.parse("market://search?q=pub:Syrato"), shadow.getNextStartedActivity().getData());

        StartTest.clickDrawerEntry(activity, R.id.menu_rate);
        assertEquals(Uri.parse("market://details?id=com.syrato.diary"), shadow.getNextStartedActivity().getData());

        // export and settings: ExportTest and SettingsTest start from their entries; about: below
        StartTest.clickDrawerEntry(activity, R.id.action_sign_in);
        // The sign-in entry replaces the shown fragment with the sign-in fragment.
        assertNotNull(fragments.findFragmentByTag("sign_in_fragment"));

        // signed in (the stand-in keeps the account), the first entry signs out, and back
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.createResultIntent(null, "user@example.com"));
        // Reopening the drawer lets its first entry reflect the account just signed in.
        openDrawer(activity);
        assertEquals("Sign out", entries(drawer).get(0));
        StartTest.clickDrawerEntry(activity, R.id.action_sign_out);
        // Signing out clears the last signed-in account that Google Sign-In reports.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        openDrawer(activity);
        assertEquals("Sign in", entries(drawer).get(0));
    }

    @Test
    public void aboutShowsTheCopyrightAndTheStoreAndShareActionsOpenTheirPages() throws Exception {
        DiaryActivity activity = StartTest.startAccepted().get();
        ShadowActivity shadow = shadowOf(activity);

        StartTest.clickDrawerEntry(activity, R.id.menu_about);
        // The drawer only records the about intent, so the test builds AboutActivity from that
        // intent itself.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadow.getNextStartedActivity()).setup().get();
        assertEquals("Diary", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Copyright © 2014", ((TextView) about.findViewById(R.id.about_copyright)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // share app has no drawer entry; BaseActivity handles its menu id
        activity.handleMenuItem(R.id.menu_share);
        // Share app starts a chooser that wraps the actual send intent as EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.share_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Diary", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the http store page of the app's package, the same address that rate
        // falls back to below.
        assertEquals("http://play.google.com/store/apps/details?id=com.syrato.diary", send.getStringExtra(Intent.EXTRA_TEXT));

        // with no market app, rate and other apps open the store's web pages
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The browser component is added and then given a VIEW filter for the http scheme.
        // CATEGORY_DEFAULT is needed because implicit activity intents are matched with the
        // default category.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checking on, an intent that no registered activity handles does not resolve. Only
        // the http filter exists, so the market scheme is left without a handler.
        shadowOf(app).checkActivities(true);

        StartTest.clickDrawerEntry(activity, R.id.menu_rate);
        // Rate now opens the http store details page instead of the market link.
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.syrato.diary"), shadow.getNextStartedActivity().getData());
        StartTest.clickDrawerEntry(activity, R.id.menu_help);
        // Other apps now opens the http store search instead of the market search.
        assertEquals(Uri.parse("http://play.google.com/store/search?q=pub:Syrato"), shadow.getNextStartedActivity().getData());
    }
}
