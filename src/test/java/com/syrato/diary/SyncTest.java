package com.syrato.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.cache.TimestampUpdater;
import app.cache.check.CompactDate;
import app.cache.provider.ProviderUris;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.syrato.diary.background.BackgroundManager;
import com.syrato.dialogs.MessageBox;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.sync.drive.DriveSync;
import com.syrato.diary.sync.drive.TreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.drive.DriveServer;

/**
 * Jobs 23-28 through DiaryActivity as the user drives it, against the Drive stand-in server.
 * Install A (a1) puts its diary on the shared server, and a second install (a2, a fresh app
 * database) signed in to the same server receives it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncTest {

    private static final String EMAIL = "user@example.com";
    private static DriveServer shared;
    private static Drive drive;
    private static DiaryActivity diary;

    @BeforeClass
    public static void startServer() throws Exception {
        shared = new DriveServer();
        use(shared);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("diary.drive.root_url");
        shared.close();
    }

    /** Points the app's Drive client, and the test's, at the server. */
    static void use(DriveServer server) {
        System.setProperty("diary.drive.root_url", server.rootUrl());
        drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the diary with the licence accepted, as the app stores it. */
    static ActivityController<DiaryActivity> startDiary() throws Exception {
        app().getSharedPreferences("com.syrato.about.eula", Context.MODE_PRIVATE).edit().putBoolean("accepted", true).commit();
        ActivityController<DiaryActivity> controller = Robolectric.buildActivity(DiaryActivity.class).setup().visible();
        diary = controller.get();
        // the predefined backgrounds are seeded on a worker thread
        for (int i = 0; i < 100 && !app().getSharedPreferences("background_manager", 0).contains("default_background_id"); i++) {
            StartTest.settle();
        }
        return controller;
    }

    /** Opens the drawer and taps its first entry (sign in or sign out); returns its label. */
    static String tapFirstDrawerEntry(DiaryActivity activity) throws Exception {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        ListView drawer = activity.findViewById(R.id.navigation_options);
        // Robolectric draws no frames to animate the drawer: it is closed and opened at once
        drawerLayout.closeDrawer(drawer, false);
        drawerLayout.openDrawer(drawer, false);
        StartTest.settle();
        String label = ((TextView) drawer.getAdapter().getView(0, null, drawer)).getText().toString();
        drawer.performItemClick(null, 0, drawer.getAdapter().getItemId(0));
        StartTest.settle();
        return label;
    }

    static void signIn(DiaryActivity activity) throws Exception {
        assertEquals("Sign in", tapFirstDrawerEntry(activity));
        activity.findViewById(R.id.sign_in_button).performClick();
        answer(activity, 8, GoogleSignIn.createResultIntent(shadowOf(activity).peekNextStartedActivityForResult().intent, EMAIL));
    }

    /** Answers the activity started for a result with that request code. */
    static void answer(DiaryActivity activity, int requestCode, Intent data) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request.intent.toString(), requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        StartTest.settle();
    }

    /** Checks the status bar's text, opens the error screen, checks its texts and says yes. */
    static void confirmError(DiaryActivity activity, String status, String hint, String question) throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_error_container).getVisibility());
        assertEquals(status, ((TextView) activity.findViewById(R.id.sync_error_details)).getText().toString());
        activity.findViewById(R.id.sync_button).performClick();
        StartTest.settle();
        View screen = activity.getSupportFragmentManager().findFragmentByTag("sync_error_fragment").requireView();
        for (int id : new int[] {R.id.sync_error_details, R.id.sync_recovery_hint, R.id.sync_recovery_question}) {
            assertTrue(List.of(status, hint, question).contains(((TextView) screen.findViewById(id)).getText().toString()));
        }
        screen.findViewById(R.id.button_yes).performClick();
        StartTest.settle();
    }

    /** A lock of another device, written at that time, in the diary's folder. */
    static void lock(long time) throws Exception {
        String folder = file("com.syrato.diary").getId();
        drive.files().create(new File().setName("lock.json").setParents(List.of(folder)),
                new ByteArrayContent("application/json", ("{\"timestamp\":" + time + ",\"client_id\":42}").getBytes())).execute();
    }

    /** The sync started last: Robolectric lists each bindService among the started services too. */
    static Intent lastStart() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return started.get(started.size() - 1);
    }

    /** Hands the started sync, which shows the progress at once, to the service as Android would. */
    static Intent runSync() throws Exception {
        assertEquals(View.VISIBLE, diary.findViewById(R.id.sync_progress_container).getVisibility());
        Intent start = lastStart();
        TestDiaryApplication.syncService().withIntent(start).startCommand(0, 1);
        awaitSync();
        return start;
    }

    /** Waits until the sync's notification is gone. */
    static void awaitSync() throws Exception {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 1200 && shadowOf(notifications).size() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        StartTest.settle();
    }

    /** Settings' "sync now": the request flag, read when the diary resumes. */
    static void syncNow(ActivityController<DiaryActivity> controller) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("sync_request", true).commit();
        controller.pause().resume();
        runSync();
    }

    /** The first file of that name on the server, or null. */
    static File file(String name) throws Exception {
        List<File> files = drive.files().list().setSpaces("drive,appDataFolder").setQ("name = '" + name + "'")
                .setFields("files(id,name,parents)").execute().getFiles();
        return files.isEmpty() ? null : files.get(0);
    }

    static String content(String name) throws Exception {
        return new String(drive.files().get(file(name).getId()).executeMediaAsInputStream().readAllBytes());
    }

    /** The values of one column of a table of the app's database. */
    static List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(ProviderUris.tableUri("com.syrato.diary.content.diarypagesprovider", table),
                new String[] {column}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void a1_signInSyncsTheDiaryUpThenSignOut() throws Exception {
        DiaryActivity activity = startDiary().get();
        try (ContentRepository repository = new ContentRepository(app())) {
            Uri page = repository.resolveUri(repository.insertPage(new DiaryPage(null, new CompactDate(20240102), BackgroundManager.getInstance(app()).getDefaultId())));
            long pageId = ContentUris.parseId(page);
            repository.insertContentItem(new ContentItem(null, pageId, 1, "one", new Date(1000)), null);
            repository.insertContentItem(new ContentItem(null, pageId, 2, "9.png", new Date(2000)), new ByteArrayInputStream(new byte[] {1, 2, 3}));
        }

        signIn(activity);
        runSync();

        assertEquals(View.GONE, activity.findViewById(R.id.sync_status_container).getVisibility());
        File folder = file("com.syrato.diary");
        assertTrue(drive.files().list().setQ("'" + folder.getId() + "' in parents").execute().getFiles().stream().anyMatch(f -> f.getName().equals("metadata.json")));
        assertNull(file("lock.json"));
        assertTrue(content("metadata.json").length() > 0);
        assertEquals("one", content("1000.html"));
        assertArrayEquals(new byte[] {1, 2, 3}, drive.files().get(file("9.png").getId()).executeMediaAsInputStream().readAllBytes());

        assertEquals("Sign out", tapFirstDrawerEntry(activity));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertEquals("Sign in", tapFirstDrawerEntry(activity));
    }

    /** A folder or file of the legacy layout, its entries encoded in its name, in appDataFolder. */
    static String legacy(String name, String parent, String text) throws Exception {
        File file = new File().setName(name).setParents(List.of(parent));
        return (text == null ? drive.files().create(file.setMimeType("application/vnd.google-apps.folder"))
                : drive.files().create(file, new ByteArrayContent("text/html", text.getBytes()))).execute().getId();
    }

    @Test
    public void c_legacyDriveDataIsConverted() throws Exception {
        use(new DriveServer());
        String root = legacy("1__5_0_root", "appDataFolder", null);
        legacy("1__5_0_backgrounds", root, null);
        String pages = legacy("1__5_0_pages", root, null);
        String page = legacy("1__v_date_20230505__5_0_20230505", pages, null);
        legacy("1__v_time_3000_type_1__s__5_0_3000.html", page, "legacy");
        // a stored unrecoverable Play services error is shown again when the diary starts
        app().getSharedPreferences("sync_controller", 0).edit().putInt("last_sync.status_code", 6)
                .putInt("last_sync.play_services_error_code", 9).putLong("last_sync.time", System.currentTimeMillis()).commit();
        DiaryActivity activity = startDiary().get();
        confirmError(activity, "Google Play services are not available.", "The sync needs an up-to-date version of Google Play services.", "Try again?");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("diary_fragment") != null);

        signIn(activity);
        runSync();
        assertEquals(List.of("20230505"), column("pages", "date"));
        assertEquals(List.of("legacy"), column("content", "data"));
        assertEquals("legacy", content("3000.html"));
        assertNull(file("1__5_0_root"));
        assertEquals(file("converted_pages").getId(), file("1__v_date_20230505__5_0_20230505").getParents().get(0));
    }

    @Test
    public void d_theNotificationCancelsARunningSync() throws Exception {
        DriveServer server = new DriveServer();
        use(server);
        ActivityController<DiaryActivity> controller = startDiary();
        DiaryActivity activity = controller.get();
        signIn(activity);
        // while the server holds back its answers, the sync shows its progress and is canceled
        synchronized (server) {
            TestDiaryApplication.syncService().withIntent(lastStart()).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_progress_container).getVisibility());
            assertTrue(((ProgressBar) activity.findViewById(R.id.sync_progress)).isIndeterminate());
            Notification notification = shadowOf(TestDiaryApplication.syncService().get()).getLastForegroundNotification();
            assertEquals("Syncing the diary", shadowOf(notification).getContentTitle());
            controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
            shadowOf(Looper.getMainLooper()).idle();
            MessageBox dialog = (MessageBox) activity.getSupportFragmentManager().findFragmentByTag("sync_cancel_dialog");
            assertEquals("Stop the sync?", shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString());
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitSync();
        assertEquals("The sync was canceled.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.sync_status_container).getVisibility());
        assertNull(file("pages"));
        assertNull(file("lock.json"));
    }

    @Test
    public void b_errorsShowTheirTextsAndLeadToTheirActions() throws Exception {
        DriveServer server = new DriveServer();
        use(server);
        drive.files().create(new File().setName("com.syrato.diary").setMimeType("application/vnd.google-apps.folder")).execute();
        app().getSharedPreferences("sync_controller", 0).edit().putLong("first_run_time", System.currentTimeMillis() - 7_200_000).commit();
        ActivityController<DiaryActivity> controller = startDiary();
        DiaryActivity activity = controller.get();
        String authHint = "The diary needs access to your Google Drive to sync.";
        String retry = "Try again?";
        confirmError(activity, "Not signed in.", authHint, "Sign in now?");

        // a stale lock of another device is taken over, a fresh one stops the sync until deleted
        lock(System.currentTimeMillis() - 7_200_000);
        activity.findViewById(R.id.sign_in_button).performClick();
        answer(activity, 8, GoogleSignIn.createResultIntent(shadowOf(activity).peekNextStartedActivityForResult().intent, EMAIL));
        runSync();
        assertEquals(View.GONE, activity.findViewById(R.id.sync_status_container).getVisibility());
        assertNull(file("lock.json"));
        lock(System.currentTimeMillis());
        syncNow(controller);
        confirmError(activity, "Another device is syncing the diary.", "If no other device is syncing, the lock it left behind can be removed.", retry);
        assertTrue(runSync().getBooleanExtra("delete_lock", false));
        assertEquals(View.GONE, activity.findViewById(R.id.sync_status_container).getVisibility());
        assertNull(file("lock.json"));

        // a full Drive; then a retry after the user took back the diary's Drive access
        try (DriveServer full = new DriveServer(100)) {
            use(full);
            syncNow(controller);
        }
        use(server);
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.createResultIntent(null, EMAIL));
        confirmError(activity, "Not enough storage space.", "Free some space on this device or in your Google Drive.", retry);
        runSync();
        confirmError(activity, "Google Drive access was not granted.", authHint, "Fix the problem now?");
        answer(activity, 11, null);
        answer(activity, 9, null);
        runSync();
        assertEquals(View.GONE, activity.findViewById(R.id.sync_status_container).getVisibility());

        // the server gone: an unknown error
        server.close();
        syncNow(controller);
        confirmError(activity, "The sync failed.", "An unexpected error stopped the sync.", retry);
        runSync();

        // no connection
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.pause().resume();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        confirmError(activity, "No internet connection.", "Check your internet connection.", retry);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
    }

    @Test
    public void a2_secondInstallReceivesTheDiaryAndMergesEdits() throws Exception {
        ActivityController<DiaryActivity> controller = startDiary();
        DiaryActivity activity = controller.get();
        signIn(activity);
        runSync();

        assertTrue(column("pages", "date").contains("20240102"));
        assertEquals(List.of("one", "9.png"), column("content", "data"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(ContentFileProvider.getOwnImageFile(app(), "9.png").toPath()));
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("com.syrato.libcalendar.calendaractivity.date", 20240102));
        assertTrue(StartTest.show(activity, "sync-second-install").contains("one"));

        // edits here go up
        List<ContentItem> items = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(ProviderUris.tableUri("com.syrato.diary.content.diarypagesprovider", "content"), null, null, null, "_id")) {
            while (c.moveToNext()) {
                android.content.ContentValues values = new android.content.ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, values);
                items.add(new ContentItem(values));
            }
        }
        try (ContentRepository repository = new ContentRepository(app())) {
            items.get(0).setData("two");
            repository.updateContentItem(items.get(0));
            repository.deleteContentItem(items.get(1));
        }
        syncNow(controller);
        assertEquals("two", content("1000.html"));
        assertNull(file("9.png"));
        assertEquals(List.of("two"), column("content", "data"));

        // a conflict: the other side's later edit wins
        try (ContentRepository repository = new ContentRepository(app())) {
            items.get(0).setData("here");
            repository.updateContentItem(items.get(0));
        }
        Thread.sleep(5);
        drive.files().update(file("1000.html").getId(), new File(), new ByteArrayContent("text/html", "there".getBytes())).execute();
        touchRemoteText();
        syncNow(controller);
        assertEquals(List.of("there"), column("content", "data"));
        assertEquals("there", content("1000.html"));

        // a pair with equal times is skipped; a remote file gone behind a newer entry fails the
        // sync, and the next sync puts it back
        drive.files().update(file("1000.html").getId(), new File(), new ByteArrayContent("text/html", "unseen".getBytes())).execute();
        syncNow(controller);
        assertEquals(List.of("there"), column("content", "data"));
        drive.files().delete(file("1000.html").getId()).execute();
        touchRemoteText();
        syncNow(controller);
        confirmError(activity, "The sync failed.", "An unexpected error stopped the sync.", "Try again?");
        runSync();
        assertEquals(View.GONE, activity.findViewById(R.id.sync_status_container).getVisibility());
        assertEquals("there", content("1000.html"));
    }

    /** Another device's edit of the text item: its entry and those above it get a new time. */
    static void touchRemoteText() {
        DriveSync other = new DriveSync(app(), new Account(EMAIL, "com.google"), false);
        other.connect();
        TreeNode page = other.getChild(other.getChild(other.getRoot(), "pages"), "20240102");
        new TimestampUpdater<>(other).touch(other.getChild(page, "1000.html"));
        other.close();
    }
}
