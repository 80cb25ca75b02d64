package com.syrato.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.os.CancellationSignal;
import androidx.drawerlayout.widget.DrawerLayout;

import app.cache.NodeMetadata;
import app.cache.RecordCursor;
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
import com.syrato.diary.content.Background;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.sync.drive.ConvertedFolderSync;
import com.syrato.diary.sync.drive.DriveSync;
import com.syrato.diary.sync.drive.TreeNode;
import com.syrato.diary.sync.drive2.DiarySyncStore;
import com.syrato.dialogs.MessageBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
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
 * Install A (a1) puts its diary on the shared server, a second install (a2, a fresh app
 * database and files) signed in to the same server receives it and edits it, and a third one (a3)
 * receives the result; the other tests have servers of their own.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncTest {

    private static final String EMAIL = "user@example.com";
    private static final String RETRY = "Try again?";
    private static DriveServer shared;
    private static DriveServer own;
    private static Drive drive;
    private static ActivityController<DiaryActivity> controller;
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

    /** A server for this test alone. */
    static DriveServer ownServer() throws Exception {
        own = new DriveServer();
        use(own);
        return own;
    }

    @After
    public void closeOwnServer() {
        if (own != null) {
            own.close();
            own = null;
        }
        use(shared);
    }

    /** Points the app's Drive client, and the test's, at the server. */
    static void use(DriveServer server) {
        System.setProperty("diary.drive.root_url", server.rootUrl());
        drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the diary with the licence accepted, once the predefined backgrounds are seeded. */
    static void startDiary() throws Exception {
        controller = StartTest.startAccepted();
        diary = controller.get();
        StartTest.settleUntil(() -> app().getSharedPreferences("background_manager", 0).contains("default_background_id"));
    }

    /** Opens the drawer and taps its first entry (sign in or sign out); returns its label. */
    static String tapFirstDrawerEntry() throws Exception {
        DrawerLayout drawerLayout = diary.findViewById(R.id.drawer_layout);
        ListView drawer = diary.findViewById(R.id.navigation_options);
        // Robolectric draws no frames to animate the drawer: it is closed and opened at once
        drawerLayout.closeDrawer(drawer, false);
        drawerLayout.openDrawer(drawer, false);
        StartTest.settle();
        String label = ((TextView) drawer.getAdapter().getView(0, null, drawer)).getText().toString();
        drawer.performItemClick(null, 0, drawer.getAdapter().getItemId(0));
        StartTest.settle();
        return label;
    }

    /** Taps the sign-in screen's button and answers the sign-in intent with the account. */
    static void signIn() throws Exception {
        diary.findViewById(R.id.sign_in_button).performClick();
        answer(8, GoogleSignIn.createResultIntent(shadowOf(diary).peekNextStartedActivityForResult().intent, EMAIL));
    }

    /** Answers the activity started for a result with that request code. */
    static void answer(int requestCode, Intent data) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(diary).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(diary).receiveResult(request.intent, Activity.RESULT_OK, data);
        StartTest.settle();
    }

    static int bar() {
        return diary.findViewById(R.id.sync_status_container).getVisibility();
    }

    /** Checks the status bar's text, opens the error screen, checks its texts and says yes. */
    static void confirmError(String status, String hint, String question) throws Exception {
        assertEquals(View.VISIBLE, diary.findViewById(R.id.sync_error_container).getVisibility());
        assertEquals(status, ((TextView) diary.findViewById(R.id.sync_error_details)).getText().toString());
        diary.findViewById(R.id.sync_button).performClick();
        StartTest.settle();
        View screen = diary.getSupportFragmentManager().findFragmentByTag("sync_error_fragment").requireView();
        for (int id : new int[] {R.id.sync_error_details, R.id.sync_recovery_hint, R.id.sync_recovery_question}) {
            assertTrue(List.of(status, hint, question).contains(((TextView) screen.findViewById(id)).getText().toString()));
        }
        screen.findViewById(R.id.button_yes).performClick();
        StartTest.settle();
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
    static void syncNow() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("sync_request", true).commit();
        controller.pause().resume();
        runSync();
    }

    /** The first file of that name on the server, or null. */
    static File file(String name) throws Exception {
        List<File> files = drive.files().list().setSpaces("drive,appDataFolder").setQ("name = '" + name + "'")
                .setFields("files(id,parents)").execute().getFiles();
        return files.isEmpty() ? null : files.get(0);
    }

    static String content(String name) throws Exception {
        return new String(drive.files().get(file(name).getId()).executeMediaAsInputStream().readAllBytes());
    }

    static void upload(String name, String text) throws Exception {
        drive.files().update(file(name).getId(), new File(), new ByteArrayContent("text/html", text.getBytes())).execute();
    }

    /** Another device's edit of a1's text item: its entry and those above it get a new time. */
    static void touchRemoteText() {
        DriveSync other = new DriveSync(app(), new Account(EMAIL, "com.google"), false);
        other.connect();
        TreeNode page = other.getChild(other.getChild(other.getRoot(), "pages"), "20240102");
        new TimestampUpdater<>(other).touch(other.getChild(page, "1000.html"));
        other.close();
    }

    /** A folder (text null) or file of the legacy layout in appDataFolder; returns its id. */
    static String legacy(String name, String parent, String text) throws Exception {
        File file = new File().setName(name).setParents(List.of(parent));
        return (text == null ? drive.files().create(file.setMimeType("application/vnd.google-apps.folder"))
                : drive.files().create(file, new ByteArrayContent("text/html", text.getBytes()))).execute().getId();
    }

    /** A lock of another device, written at that time, in the diary's folder. */
    static void lock(long time) throws Exception {
        drive.files().create(new File().setName("lock.json").setParents(List.of(file("com.syrato.diary").getId())),
                new ByteArrayContent("application/json", ("{\"timestamp\":" + time + ",\"client_id\":42}").getBytes())).execute();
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

    /** Saves a2's text item with that text, as the editor does. */
    static void editText(String text) {
        try (ContentRepository repository = new ContentRepository(app())) {
            repository.updateContentItem(new ContentItem(1L, 1L, 1, text, new Date(1000)));
        }
    }

    @Test
    public void a1_signInSyncsTheDiaryUpThenSignOut() throws Exception {
        startDiary();
        try (ContentRepository repository = new ContentRepository(app())) {
            long backgroundId = ContentUris.parseId(repository.resolveUri(repository.insertBackground(
                    new Background(null, "77.png", false), new ByteArrayInputStream(new byte[] {4, 5}))));
            long pageId = ContentUris.parseId(repository.resolveUri(repository.insertPage(
                    new DiaryPage(null, new CompactDate(20240102), backgroundId))));
            repository.insertContentItem(new ContentItem(null, pageId, 1, "one", new Date(1000)), null);
            repository.insertContentItem(new ContentItem(null, pageId, 2, "9.png", new Date(2000)), new ByteArrayInputStream(new byte[] {1, 2, 3}));
        }

        assertEquals("Sign in", tapFirstDrawerEntry());
        signIn();
        runSync();
        assertEquals(View.GONE, bar());
        assertNotNull(file("com.syrato.diary"));
        assertNull(file("lock.json"));
        assertTrue(content("metadata.json").startsWith("{\"version\":1"));
        assertEquals("one", content("1000.html"));
        assertArrayEquals(new byte[] {1, 2, 3}, drive.files().get(file("9.png").getId()).executeMediaAsInputStream().readAllBytes());
        assertEquals("\u0004\u0005", content("77.png"));

        assertEquals("Sign out", tapFirstDrawerEntry());
        assertNull(GoogleSignIn.getLastSignedInAccount(diary));
        assertEquals("Sign in", tapFirstDrawerEntry());
    }

    @Test
    public void a2_secondInstallReceivesTheDiaryAndMergesEdits() throws Exception {
        startDiary();
        assertEquals("Sign in", tapFirstDrawerEntry());
        signIn();
        runSync();
        assertEquals(List.of("20240102"), column("pages", "date"));
        assertEquals(List.of("one", "9.png"), column("content", "data"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(ContentFileProvider.getOwnImageFile(app(), "9.png").toPath()));
        // the page's background, after the eight predefined ones
        assertEquals(List.of("9"), column("pages", "backgroundid"));
        assertEquals("77.png", column("backgrounds", "name").get(8));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(BackgroundManager.getBackgroundFile(app(), "com.syrato.diary.content.ContentFileProvider", "77.png").toPath()));
        diary.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("com.syrato.libcalendar.calendaractivity.date", 20240102));
        assertTrue(StartTest.show(diary, "sync-second-install").contains("one"));

        // edits here go up
        editText("two");
        try (ContentRepository repository = new ContentRepository(app())) {
            repository.deleteContentItem(new ContentItem(2L, null, null, null, null));
        }
        syncNow();
        assertEquals("two", content("1000.html"));
        assertNull(file("9.png"));
        assertEquals(List.of("two"), column("content", "data"));

        // a conflict: the other side's later edit wins
        editText("here");
        Thread.sleep(5);
        upload("1000.html", "there");
        touchRemoteText();
        syncNow();
        assertEquals(List.of("there"), column("content", "data"));
        assertEquals("there", content("1000.html"));

        // a pair with equal times is skipped; a remote file gone behind a newer entry fails the
        // sync, and the next sync puts it back
        upload("1000.html", "unseen");
        syncNow();
        assertEquals(List.of("there"), column("content", "data"));
        drive.files().delete(file("1000.html").getId()).execute();
        touchRemoteText();
        syncNow();
        assertNull(file("lock.json"));
        confirmError("The sync failed.", "An unexpected error stopped the sync.", RETRY);
        runSync();
        assertEquals(View.GONE, bar());
        assertEquals("there", content("1000.html"));

        // an empty, unreadable manifest of the diary's folder is started anew
        String folder = file("com.syrato.diary").getId();
        File manifest = drive.files().list().setQ("'" + folder + "' in parents and name = 'metadata.json'").execute().getFiles().get(0);
        drive.files().update(manifest.getId(), new File(), new ByteArrayContent("application/json", new byte[0])).execute();
        syncNow();
        assertEquals(View.GONE, bar());
        assertTrue(new String(drive.files().get(manifest.getId()).executeMediaAsInputStream().readAllBytes()).contains("\"root\""));
    }

    @Test
    public void a3_aThirdInstallGetsNoDeletedItem() throws Exception {
        startDiary();
        tapFirstDrawerEntry();
        signIn();
        runSync();
        assertEquals(List.of("there"), column("content", "data"));
        assertFalse(column("sync", "name").contains("9.png"));
    }

    @Test
    public void b_errorsShowTheirTextsAndLeadToTheirActions() throws Exception {
        DriveServer server = ownServer();
        drive.files().create(new File().setName("com.syrato.diary").setMimeType("application/vnd.google-apps.folder")).execute();
        // an install older than an hour
        app().getSharedPreferences("sync_controller", 0).edit().putLong("first_run_time", System.currentTimeMillis() - 7_200_000).commit();
        startDiary();
        String authHint = "The diary needs access to your Google Drive to sync.";
        confirmError("Not signed in.", authHint, "Sign in now?");

        // a stale lock of another device is taken over, a fresh one stops the sync until deleted
        lock(System.currentTimeMillis() - 7_200_000);
        signIn();
        runSync();
        assertEquals(View.GONE, bar());
        assertNull(file("lock.json"));
        lock(System.currentTimeMillis());
        syncNow();
        confirmError("Another device is syncing the diary.", "If no other device is syncing, the lock it left behind can be removed.", RETRY);
        assertTrue(runSync().getBooleanExtra("delete_lock", false));
        assertEquals(View.GONE, bar());
        assertNull(file("lock.json"));

        // a full Drive; then a retry after the user took back the diary's Drive access
        try (DriveServer full = new DriveServer(100)) {
            use(full);
            syncNow();
        }
        use(server);
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.createResultIntent(null, EMAIL));
        confirmError("Not enough storage space.", "Free some space on this device or in your Google Drive.", RETRY);
        runSync();
        confirmError("Google Drive access was not granted.", authHint, "Fix the problem now?");
        answer(11, null);
        answer(9, null);
        runSync();
        assertEquals(View.GONE, bar());

        // the server gone: an unknown error
        DriveServer gone = new DriveServer();
        gone.close();
        use(gone);
        syncNow();
        confirmError("The sync failed.", "An unexpected error stopped the sync.", RETRY);
        runSync();

        // no connection
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.pause().resume();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        confirmError("No internet connection.", "Check your internet connection.", RETRY);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
    }

    @Test
    public void c_legacyDriveDataIsConverted() throws Exception {
        ownServer();
        String root = legacy("1__5_0_root", "appDataFolder", null);
        legacy("1__5_0_backgrounds", root, null);
        String page = legacy("1__v_date_20230505__5_0_20230505", legacy("1__5_0_pages", root, null), null);
        legacy("1__v_time_3000_type_1__s__5_0_3000.html", page, "legacy");
        // a stored unrecoverable Play services error is shown again when the diary starts
        app().getSharedPreferences("sync_controller", 0).edit().putInt("last_sync.status_code", 6)
                .putInt("last_sync.play_services_error_code", 9).putLong("last_sync.time", System.currentTimeMillis()).commit();
        startDiary();
        confirmError("Google Play services are not available.", "The sync needs an up-to-date version of Google Play services.", RETRY);
        assertNotNull(diary.getSupportFragmentManager().findFragmentByTag("diary_fragment"));

        tapFirstDrawerEntry();
        signIn();
        // a conversion canceled once the page is indexed leaves the page to the next one
        CancellationSignal cancel = new CancellationSignal();
        DriveSync index = new DriveSync(app(), new Account(EMAIL, "com.google"), false) {
            @Override
            public TreeNode insertChild(TreeNode parent, NodeMetadata metadata, RecordCursor<?> record) {
                TreeNode node = super.insertChild(parent, metadata, record);
                if (metadata.getName().equals("20230505")) {
                    cancel.cancel();
                }
                return node;
            }
        };
        index.connect();
        DiarySyncStore store = new DiarySyncStore(app(), new Account(EMAIL, "com.google"));
        store.initialize();
        new ConvertedFolderSync(store, index, cancel).run();
        index.close();
        runSync();
        assertEquals(List.of("20230505"), column("pages", "date"));
        assertEquals(List.of("legacy"), column("content", "data"));
        assertEquals("legacy", content("3000.html"));
        assertNull(file("1__5_0_root"));
        assertEquals(file("converted_pages").getId(), file("1__v_date_20230505__5_0_20230505").getParents().get(0));
    }

    @Test
    public void c2_declinedDriveAccessIsNotAskedAgainOnResume() throws Exception {
        // signed in before, without the Drive scopes: the diary's start asks for them
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.createResultIntent(null, EMAIL));
        startDiary();
        ShadowActivity.IntentForResult request = shadowOf(diary).getNextStartedActivityForResult();
        assertEquals(9, request.requestCode);
        // the user declines, so the account stays without them
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.createResultIntent(null, EMAIL));
        shadowOf(diary).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        StartTest.settle();
        assertNull(shadowOf(diary).getNextStartedActivityForResult());
        // signed out and in again, the user grants them: the sync starts
        assertEquals("Sign out", tapFirstDrawerEntry());
        tapFirstDrawerEntry();
        diary.findViewById(R.id.sign_in_button).performClick();
        answer(8, GoogleSignIn.createResultIntent(null, EMAIL));
        lastStart(); // drops the automatic sync that the resume started, so the grant must start its own
        answer(9, null);
        runSync();
        assertNotNull(file("com.syrato.diary"));
    }

    @Test
    public void d_theNotificationCancelsARunningSync() throws Exception {
        DriveServer server = ownServer();
        // neither a file of the diary folder's name nor such a folder in the trash becomes its folder
        String plain = drive.files().create(new File().setName("com.syrato.diary")).execute().getId();
        String trashed = drive.files().create(new File().setName("com.syrato.diary").setMimeType("application/vnd.google-apps.folder")).execute().getId();
        drive.files().update(trashed, new File().setTrashed(true)).execute();
        startDiary();
        tapFirstDrawerEntry();
        signIn();
        runSync();
        for (String decoy : List.of(plain, trashed)) {
            assertTrue(drive.files().list().setQ("'" + decoy + "' in parents").execute().getFiles().isEmpty());
        }
        // half an hour later the diary syncs by itself when it comes back; a new page waits for it
        try (ContentRepository repository = new ContentRepository(app())) {
            repository.insertPage(new DiaryPage(null, new CompactDate(20240103), null));
        }
        app().getSharedPreferences("sync_controller", 0).edit().putLong("last_sync.time", System.currentTimeMillis() - 1_800_000).commit();
        // while the server holds back its answers, the sync shows its progress and is canceled
        synchronized (server) {
            controller.pause().resume();
            TestDiaryApplication.syncService().withIntent(lastStart()).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, diary.findViewById(R.id.sync_progress_container).getVisibility());
            assertTrue(((ProgressBar) diary.findViewById(R.id.sync_progress)).isIndeterminate());
            Notification notification = shadowOf(TestDiaryApplication.syncService().get()).getLastForegroundNotification();
            assertEquals("Syncing the diary", shadowOf(notification).getContentTitle());
            controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ((MessageBox) diary.getSupportFragmentManager().findFragmentByTag("sync_cancel_dialog")).getDialog();
            assertEquals("Stop the sync?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitSync();
        assertEquals("The sync was canceled.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bar());
        assertNull(file("20240103"));
        assertNull(file("lock.json"));
        // the diary stays bound to the service, and the next sync runs
        syncNow();
        assertNotNull(file("20240103"));
    }
}
