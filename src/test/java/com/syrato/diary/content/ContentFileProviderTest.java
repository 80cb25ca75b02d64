/*
 * Checks FileProvider.getUriForFile against the app's ContentFileProvider setup. Files in its
 * images and backgrounds folders map to content URIs whose first path segment is the folder name.
 * Files in the database or files directory are rejected with IllegalArgumentException. Opening an
 * encoded path that climbs out of images must raise SecurityException.
 */
package com.syrato.diary.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Job 30's rule: ContentFileProvider (manifest entry and paths xml) gives URIs for the images and
 * backgrounds folders only, and refuses files elsewhere and URIs that climb out of its folders.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentFileProviderTest {

    private static final String AUTHORITY = "com.syrato.diary.content.ContentFileProvider";

    @Test
    public void servesItsFoldersOnly() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("content://" + AUTHORITY + "/images/a.png",
                FileProvider.getUriForFile(context, AUTHORITY, ContentFileProvider.getOwnImageFile(context, "a.png")).toString());
        assertEquals("content://" + AUTHORITY + "/backgrounds/b.png", FileProvider.getUriForFile(context, AUTHORITY,
                new File(ContentFileProvider.getContentDir(context, AUTHORITY, "backgrounds"), "b.png")).toString());

        assertThrows(IllegalArgumentException.class,
                () -> FileProvider.getUriForFile(context, AUTHORITY, context.getDatabasePath("diary.db")));
        assertThrows(IllegalArgumentException.class,
                () -> FileProvider.getUriForFile(context, AUTHORITY, new File(context.getFilesDir(), "a.png")));
        // The %2F escapes keep the .. steps inside one path segment. Decoded, they would lead from
        // images to databases/diary.db, and the open must fail instead of reaching it.
        assertThrows(SecurityException.class, () -> context.getContentResolver().openInputStream(
                Uri.parse("content://" + AUTHORITY + "/images/..%2F..%2Fdatabases%2Fdiary.db")));
    }
}
