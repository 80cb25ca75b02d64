/*
 * Checks two parts of the appDataFolder store. The first is DriveNameCodec, which packs a list of
 * entries and a node's metadata into one file name and reads both back. The second is
 * DiarySyncStore's folder reads: the test builds a folder tree with a plain Drive client against
 * DriveServer, signs in an account with the appdata scope, then lists and looks up children
 * through the store. The server's URL reaches the store through a system property, which is set
 * before the store is made and cleared at the end so no later test sees it.
 */
package com.syrato.diary.sync.drive2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;

import app.cache.IdIterator;
import app.cache.NodeMetadata;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.syrato.diary.sync.drive.FileId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import stubs.drive.DriveServer;

/**
 * The legacy appDataFolder store of job 26: entries and metadata encoded in file names, and
 * folder listings read page by page with entries of one name merged.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncProviderTest {

    @Test
    public void namesCarryEntriesAndMetadata() {
        NodeMetadata metadata = new NodeMetadata("3000.html");
        metadata.setTimestamp(new Date(5));
        metadata.markDeleted();
        ContentValues values = new ContentValues();
        values.put("type", 1);
        List<NodeKind> entries = List.of(new ValueSet(values), new PathEntry(new String[] {"root", "backgrounds", "6.png"}),
                new StreamEntry(), new ValueSet(new ContentValues()));

        // The metadata holds timestamp 5, the deleted mark and the name 3000.html; the entries
        // cover each of the three kinds, with an empty value set last.
        String name = DriveNameCodec.encodeName(metadata, entries);
        // In the expected name, each entry is a segment split off by a double underscore:
        // "v_type_1" for the values, "r_..." for the path and "s" for the stream. The metadata
        // ends the name as timestamp, deleted flag and node name, here "5_1_3000.html".
        assertEquals("1__v_type_1__r_root_backgrounds_6.png__s__v_0__5_1_3000.html", name);
        assertEquals(entries, DriveNameCodec.decodeName(name));
        assertEquals(metadata, DriveNameCodec.parseName(name));
        // The suffix must match the whole node name after the metadata, not just the end of the
        // string: "000.html" ends the string too, yet it is rejected.
        assertTrue(DriveNameCodec.endsWithSuffix(name, "3000.html"));
        assertFalse(DriveNameCodec.endsWithSuffix(name, "000.html"));
    }

    @Test
    public void listingsReadEveryPageAndMergeEntriesOfOneName() throws Exception {
        // Try-with-resources closes the server whether or not the assertions pass.
        try (DriveServer server = new DriveServer()) {
            System.setProperty("diary.drive.root_url", server.rootUrl());
            // This client is used only to build fixtures, so it talks to the server directly
            // rather than going through the store.
            Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                    .setRootUrl(server.rootUrl()).setApplicationName("test").build();
            // Live folders are named with timestamp 5 and flag 0, as in the codec test above.
            String pages = folder(drive, "1__5_0_pages", "appDataFolder");
            for (int i = 0; i <= 100; i++) {
                folder(drive, "1__5_0_" + (20230101 + i), pages);
            }
            // A second folder for 20230101 with a later timestamp, so the 101 names are spread
            // over 102 folders.
            folder(drive, "1__6_0_20230101", pages);
            // Signing in through the result intent grants the scope that the sign-in intent asked
            // for, so the store can get a token for the appdata space.
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.createResultIntent(GoogleSignIn.getClient(activity,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope(DriveScopes.DRIVE_APPDATA)).build())
                    .getSignInIntent(), "user@example.com"));

            DiarySyncStore store = new DiarySyncStore(RuntimeEnvironment.getApplication(), new Account("user@example.com", "com.google"));
            // Called before any listing.
            store.initialize();
            int count = 0;
            // next() runs in the update clause only to move on; the ids themselves are not
            // checked.
            for (IdIterator<FileId> children = store.getChildren(new FileId(pages)); children.hasNext(); children.next()) {
                count++;
            }
            // Both folders named 20230101 count once, so all 101 day folders come back as 101
            // children.
            assertEquals(101, count);
            assertEquals(101, drive.files().list().setSpaces("appDataFolder").setQ("'" + pages + "' in parents")
                    .setPageSize(1000).execute().getFiles().size());
            // a deleted copy with content does not win over a live, empty one
            String live = drive.files().create(new File().setName("1__5_0_a.txt").setParents(List.of(pages))).execute().getId();
            // This copy has the later timestamp 6, content and the deleted flag; the lookup below
            // must still answer the live copy's id.
            drive.files().create(new File().setName("1__6_1_a.txt").setParents(List.of(pages)),
                    new ByteArrayContent("text/plain", new byte[] {1})).execute();
            assertEquals(live, store.getChild(new FileId(pages), "a.txt").value);
        } finally {
            System.clearProperty("diary.drive.root_url");
        }
    }

    /**
     * The Drive folder MIME type makes this a folder, and the returned id is what the tests pass
     * on as a parent.
     */
    private static String folder(Drive drive, String name, String parent) throws Exception {
        return drive.files().create(new File().setName(name).setParents(List.of(parent))
                .setMimeType("application/vnd.google-apps.folder")).execute().getId();
    }
}
