/*
 * Drives the export from the diary's drawer entry through the create-document request to the
 * finished zip. A test provider backs the chosen URI with a file in the cache folder. Pages,
 * content items and an own background are seeded through ContentRepository before the diary opens,
 * the request is answered by hand through receiveResult, and the zip's entries are read into a map
 * from name to text. Some tests swap the document's stream, through the shadow resolver, for one
 * that blocks on a latch or fails, so that Cancel, full storage and a restarted activity can be
 * reached while a write is in progress.
 */
package com.syrato.diary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.cache.check.CompactDate;
import app.cache.provider.ProviderUris;

import com.syrato.diary.DiaryActivity;
import com.syrato.diary.R;
import com.syrato.diary.StartTest;
import com.syrato.diary.content.Background;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 22: the drawer's export entry asks for a document named diary.zip, and the diary's pages,
 * texts, images and own backgrounds are written into the zip at the chosen location, with a
 * progress dialog whose Cancel button stops the export.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * The document URI the user picks; its last segment names the cache file that Documents opens.
     */
    private static final Uri TARGET = Uri.parse("content://com.syrato.diary.test.documents/diary.zip");
    /**
     * Fixed bytes stored as image and background data; the zip must hold them unchanged.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private final Application app = RuntimeEnvironment.getApplication();

    /** The document the user chose: a file in the cache folder, named after the URI. */
    public static class Documents extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens with the mode the resolver asked for, so a write open of diary.zip creates or
            // truncates cacheDir/diary.zip.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "application/zip"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void register() {
        // Registered before each test so that the document URI resolves to this provider.
        Robolectric.setupContentProvider(Documents.class, TARGET.getAuthority());
    }

    /** The drawer's export entry, and the create-document request it starts. */
    private static Intent requestExport(DiaryActivity diary) throws Exception {
        StartTest.clickDrawerEntry(diary, R.id.action_export_to_files);
        ShadowActivity.IntentForResult request = shadowOf(diary).getNextStartedActivityForResult();
        // The diary matches the returned answer to its request by request code 5.
        assertEquals(5, request.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/zip", request.intent.getType());
        assertEquals("diary.zip", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        return request.intent;
    }

    private static void choose(DiaryActivity diary, Intent request, Uri document) {
        // A null document stands for the user backing out: RESULT_CANCELED with no data.
        shadowOf(diary).receiveResult(request, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                document == null ? null : new Intent().setData(document));
    }

    private static Map<String, String> entries(InputStream zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // ISO-8859-1 maps every byte to one char and back, so binary entries compare
                // exactly with IMAGE decoded the same way.
                entries.put(entry.getName(), new String(in.readAllBytes(), "ISO-8859-1"));
            }
        }
        return entries;
    }

    /** The progress dialog that the export showed, closed by its end, and no export left running. */
    private static void assertExportEnded(DiaryActivity diary) throws InterruptedException {
        // Waits until a dialog exists and has been dismissed before it is inspected.
        StartTest.settleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(diary.getString(R.string.action_export_to_files), shadowOf(dialog).getTitle().toString());
        assertFalse(dialog.isShowing());
        // The export_controller fragment must be removed once the export ends.
        assertNull(diary.getSupportFragmentManager().findFragmentByTag("export_controller"));
    }

    @Test
    public void everyTextImageAndOwnBackgroundIsWrittenToTheZip() throws Exception {
        try (ContentRepository repository = new ContentRepository(app)) {
            // Two pages, 1 and 2 January 2024; their row ids tie the content items to them.
            long first = ProviderUris.getId(repository.resolveUri(repository.insertPage(new DiaryPage(null, new CompactDate(2024, 1, 1), null))));
            long second = ProviderUris.getId(repository.resolveUri(repository.insertPage(new DiaryPage(null, new CompactDate(2024, 1, 2), null))));
            repository.insertContentItem(new ContentItem(null, first, 1, "Hello", new Date(1704100000000L)), null);
            repository.insertContentItem(new ContentItem(null, first, 2, "1704100000001.png", new Date(1704100000001L)), new ByteArrayInputStream(IMAGE));
            repository.insertContentItem(new ContentItem(null, second, 1, "World", new Date(1704200000000L)), null);
            repository.insertBackground(new Background(null, "1704300000000.jpg", false), new ByteArrayInputStream(IMAGE));
        }

        // Opened after seeding, so the export finds the rows already in place.
        DiaryActivity diary = StartTest.openDiary().get();
        choose(diary, requestExport(diary), TARGET);
        StartTest.settle();

        assertExportEnded(diary);
        assertEquals(diary.getString(R.string.archive_export_success_message), ShadowToast.getTextOfLatestToast());
        Map<String, String> zip = entries(new FileInputStream(new File(app.getCacheDir(), "diary.zip")));
        String image = new String(IMAGE, "ISO-8859-1");
        // Texts are named by page date folder and item time in milliseconds with .txt, the image
        // keeps its data name in its page's folder, and the own background goes under
        // backgrounds/. The exact map equality also shows that nothing else is written, including
        // the predefined backgrounds seeded on start.
        assertEquals(Map.of("20240101/1704100000000.txt", "Hello", "20240101/1704100000001.png", image,
                "20240102/1704200000000.txt", "World", "backgrounds/1704300000000.jpg", image), zip);
    }

    @Test
    public void cancelledRequestWritesNothingAndCancelStopsAfterTheEntryInProgress() throws Exception {
        try (ContentRepository repository = new ContentRepository(app)) {
            long page = ProviderUris.getId(repository.resolveUri(repository.insertPage(new DiaryPage(null, new CompactDate(2024, 1, 1), null))));
            for (int i = 0; i < 3; i++) {
                repository.insertContentItem(new ContentItem(null, page, 1, "Text " + i, new Date(1704100000000L + i)), null);
            }
        }
        DiaryActivity diary = StartTest.openDiary().get();
        // Backing out of the picker: no dialog, no controller fragment and no file.
        choose(diary, requestExport(diary), null);
        StartTest.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(diary.getSupportFragmentManager().findFragmentByTag("export_controller"));
        assertFalse(new File(app.getCacheDir(), "diary.zip").exists());

        // the chosen document's stream holds the export at its first write until Cancel is pressed
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // The shadow resolver gives the export this stream instead of the provider's file. The
        // first write signals the test and then blocks until Cancel has been handled, so the click
        // lands while an entry is being written.
        shadowOf(app.getContentResolver()).registerOutputStream(TARGET, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Single-byte writes go through the array write, so both paths block in the same
                // way.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                writing.countDown();
                try {
                    // If no Cancel arrives within 10 seconds, the assertion fails inside the
                    // export's write instead of hanging.
                    assertTrue(cancelled.await(10, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                document.write(b, off, len);
            }
        });
        choose(diary, requestExport(diary), TARGET);
        StartTest.settle();
        // The export is now held inside its first write, with the dialog showing.
        assertTrue(writing.await(10, TimeUnit.SECONDS));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the main looper
        // Released only after the click has been handled, so the export meets the cancel as soon
        // as its blocked write returns.
        cancelled.countDown();
        StartTest.settle();

        assertExportEnded(diary);
        // A cancelled export shows no toast.
        assertNull(ShadowToast.getLatestToast());
        // Of the three texts, only one entry reached the document: the entry in progress at Cancel
        // was finished and no further entry was started.
        assertEquals(1, entries(new ByteArrayInputStream(document.toByteArray())).size());
    }

    @Test
    public void aZipWhoseDirectoryCannotBeWrittenIsReportedAsFailed() throws Exception {
        // storage that is full: the zip's directory, written when it closes, does not fit
        shadowOf(app.getContentResolver()).registerOutputStream(TARGET, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // OutputStream's default array write calls this method for each byte, so every
                // write fails.
                throw new IOException("No space left on device");
            }
        });
        DiaryActivity diary = StartTest.openDiary().get();
        choose(diary, requestExport(diary), TARGET);
        StartTest.settle();

        assertExportEnded(diary);
        assertEquals(diary.getString(R.string.archive_export_failure_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelAfterTheSystemEndedTheProcessClosesTheDialog() throws Exception {
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        // Holds the first byte until the test releases it, which keeps the export running while
        // the activity is stopped and rebuilt.
        shadowOf(app.getContentResolver()).registerOutputStream(TARGET, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                writing.countDown();
                try {
                    // The await result is ignored: after 10 seconds the write returns and the
                    // export carries on.
                    ended.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        ActivityController<DiaryActivity> controller = StartTest.openDiary();
        choose(controller.get(), requestExport(controller.get()), TARGET);
        StartTest.settle();
        assertTrue(writing.await(10, TimeUnit.SECONDS));

        // the system saves the stopped diary's state and ends its process; the user comes back
        Bundle state = new Bundle();
        // pause, saveInstanceState and stop mimic the system stopping the diary; the bundle is the
        // state a new process would receive.
        controller.pause().saveInstanceState(state).stop();
        try {
            // A new DiaryActivity built from the saved state stands for the user coming back; its
            // restored progress dialog must still answer Cancel.
            Robolectric.buildActivity(DiaryActivity.class).setup(state);
            StartTest.settle();
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        } finally {
            // Released in finally, so the blocked export thread ends even when an assertion above
            // fails, and settle lets it finish.
            ended.countDown();
            StartTest.settle();
        }
    }

    @Test
    public void anEmptyDiaryGivesAnEmptyZip() throws Exception {
        DiaryActivity diary = StartTest.openDiary().get();
        choose(diary, requestExport(diary), TARGET);
        StartTest.settle();

        assertExportEnded(diary);
        assertEquals(diary.getString(R.string.archive_export_success_message), ShadowToast.getTextOfLatestToast());
        // With no pages the zip is still written but has no entries, so the backgrounds seeded on
        // start are not exported.
        assertEquals(0, entries(new FileInputStream(new File(app.getCacheDir(), "diary.zip"))).size());
    }
}
