/*
 * Performs the app's writes of pages, content items and backgrounds through a ProviderSync built
 * on two provider clients: one for the pages provider and one for the file provider. Each insert
 * stores the row, adds a node for it in the sync tree named by SyncFileNames, and touches that
 * node through TimestampUpdater. Updates change the row and touch its node, and deletion only
 * marks the node's metadata deleted. Image and background bytes are copied into files before their
 * rows are written.
 */
package com.syrato.diary.content;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.cache.check.Preconditions;
import app.cache.check.ResourceMessageException;
import app.cache.io.StreamUtils;
import app.cache.NodeMetadata;
import app.cache.TimestampUpdater;
import app.cache.provider.ProviderUris;

import com.syrato.diary.R;
import com.syrato.diary.background.BackgroundManager;
import com.syrato.diary.sync.SyncFileNames;
import com.syrato.diary.sync.records.DateRecord;
import com.syrato.diary.sync.records.ProviderSync;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentRepository implements Closeable {
    private final ProviderSync syncDatabase;
    private final TimestampUpdater<Uri> timestampUpdater;

    public ContentRepository(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ProviderSync providerSync = null;
        // The pages provider client is acquired before the try, so if this acquisition fails there
        // is nothing yet to release.
        ContentProviderClient localProvider = Preconditions.requireNonNull(
                resolver.acquireContentProviderClient("com.syrato.diary.content.diarypagesprovider"));
        ContentProviderClient fileProvider = null;
        try {
            fileProvider = Preconditions.requireNonNull(
                    resolver.acquireContentProviderClient("com.syrato.diary.content.ContentFileProvider"));

            providerSync = new ProviderSync(context, localProvider, fileProvider);
            syncDatabase = providerSync;

            // initSyncRoot runs before the TimestampUpdater is built; if either throws, the catch
            // block closes providerSync rather than the raw clients.
            syncDatabase.initSyncRoot();

            timestampUpdater = new TimestampUpdater<Uri>(syncDatabase);
        } catch (Throwable e) {
            // Release what was acquired only when construction fails
            if (providerSync == null) {
                // Before providerSync exists, the clients are closed one by one; fileProvider is
                // still null if its own acquisition failed.
                if (fileProvider != null) {
                    StreamUtils.closeProvider(fileProvider);
                }
                StreamUtils.closeProvider(localProvider);
            } else {
                StreamUtils.closeQuietly(providerSync);
            }
            throw e;
        }
    }

    public final ProviderSync getSyncDatabase() {
        return syncDatabase;
    }

    public Uri insertPage(DiaryPage page) {
        // Pages must be new. The _id key is removed so no id column is passed on with the values.
        Preconditions.requireTrue(page.id == null);
        ContentValues values = new ContentValues();
        page.writeToValues(values);
        values.remove("_id");

        // A page becomes a child node of the root's "pages" node, named by getPageOrderName. Its
        // values go in through a DateRecord rather than a separate row insert.
        Uri pages = syncDatabase.getChild(syncDatabase.getRoot(), "pages");
        NodeMetadata pageMetaData = new NodeMetadata(SyncFileNames.getPageOrderName(page));
        Uri pageUri = syncDatabase.insertChild(pages, pageMetaData, new DateRecord(syncDatabase, values));

        timestampUpdater.touch(pageUri);
        return pageUri;
    }

    public Uri insertContentItem(ContentItem item, InputStream input) {
        Preconditions.requireTrue(item.id == null);
        // getType returns an Integer, so an item with a null type throws NullPointerException on
        // this comparison.
        if (item.getType() == 2) {
            // Type 2 items keep their image in a file
            File imageFile = ContentFileProvider.getImageFile(syncDatabase.getContext(), syncDatabase.getFileAuthority(), item.getData());
            // The file name comes from the item's data field and must not exist yet, so an insert
            // never overwrites an image. Input must be non-null for this type.
            Preconditions.requireTrue(imageFile.exists() == false);

            try {
                StreamUtils.copyStream(new FileOutputStream(imageFile), Preconditions.requireNonNull(input));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        ContentValues values = new ContentValues();
        item.writeToValues(values);

        // The row is inserted first so its id is known. The page node is then found by the item's
        // page id, and the new child node links to the row by table name and id.
        Uri contentUri = syncDatabase.insertRow(ProviderUris.tableUri(syncDatabase.getAuthority(), "content"), values);
        Uri pageUri = syncDatabase.findByContent("pages", item.getPageId());
        NodeMetadata metadata = new NodeMetadata(SyncFileNames.getItemFileName(item));
        Uri contentItemUri = syncDatabase.insertChild(pageUri, metadata, "content", ProviderUris.getId(contentUri));

        timestampUpdater.touch(contentItemUri);
        return contentItemUri;
    }

    public void updateContentItem(ContentItem item) {
        long id = Preconditions.requireNonNull(item.id);
        ContentValues values = new ContentValues();
        item.writeToValues(values);

        Uri uri = ProviderUris.itemUri(syncDatabase.getAuthority(), "content", id);
        syncDatabase.updateRows(uri, values, null, null);
        // After the row is updated by id, its sync node is looked up from the content table and id
        // and touched.
        try {
            timestampUpdater.touch(syncDatabase.findByContent("content", id));
        } catch (AssertionError e) {
            StringBuilder info = new StringBuilder();
            info.append("201709251857:1: u=").append(uri).append(" st:\n");
            Cursor c = syncDatabase.queryRows(ProviderUris.tableUri(syncDatabase.getAuthority(), "sync"), new String[]{"content_table", "content_id"}, null, null, null);
            try {
                info.append("c=").append(c.getCount()).append('\n');
                while (c.moveToNext()) {
                    info.append("t=").append(c.getString(0)).append("i=").append(c.getLong(1)).append('\n');
                }
            } finally {
                StreamUtils.closeCursor(c);
            }
            Preconditions.throwLogged(e, info.toString());
        }
    }

    public void deleteContentItem(ContentItem item) {
        // Deletion leaves the content row and any image file in place; it marks the node's
        // metadata deleted, saves it and touches the node.
        Uri itemUri = syncDatabase.findByContent("content", Preconditions.requireNonNull(item.id));
        NodeMetadata metadata = syncDatabase.getMetadata(itemUri);
        metadata.markDeleted();
        syncDatabase.saveMetadata(itemUri, metadata);

        timestampUpdater.touch(itemUri);
    }

    @Override
    public void close() {
        // The sync database is closed before the pages provider client is released.
        syncDatabase.close();
        // ProviderSync releases only the file provider; the page provider was acquired here.
        StreamUtils.closeProvider(syncDatabase.client);
    }

    public Uri resolveUri(Uri src) {
        return Preconditions.requireNonNull(syncDatabase.resolveContentUri(src));
    }

    public void updatePage(DiaryPage page) {
        // Mirrors updateContentItem for the pages table; its diagnostic message differs only in
        // the tag suffix, so the two cases can be told apart.
        long id = Preconditions.requireNonNull(page.id);
        ContentValues values = new ContentValues();
        page.writeToValues(values);

        Uri uri = ProviderUris.itemUri(syncDatabase.getAuthority(), "pages", id);
        syncDatabase.updateRows(uri, values, null, null);
        try {
            timestampUpdater.touch(syncDatabase.findByContent("pages", id));
        } catch (AssertionError e) {
            StringBuilder info = new StringBuilder();
            info.append("201709251857:2: u=").append(uri).append(" st:\n");
            Cursor c = syncDatabase.queryRows(ProviderUris.tableUri(syncDatabase.getAuthority(), "sync"), new String[]{"content_table", "content_id"}, null, null, null);
            try {
                info.append("c=").append(c.getCount()).append('\n');
                while (c.moveToNext()) {
                    info.append("t=").append(c.getString(0)).append("i=").append(c.getLong(1)).append('\n');
                }
            } finally {
                StreamUtils.closeCursor(c);
            }
            Preconditions.throwLogged(e, info.toString());
        }
    }

    public Uri insertBackground(Background background, InputStream inputStream) {
        Preconditions.requireTrue(background.id == null);
        // A predefined background must come with no stream, and any other with one. For example,
        // predefined true with a null stream passes, while predefined false with a null stream
        // fails.
        Preconditions.requireTrue((inputStream == null) == background.getPredefined());
        if (!background.getPredefined()) {
            File destFile = BackgroundManager.getBackgroundFile(syncDatabase.getContext(), syncDatabase.getFileAuthority(), background.getName());
            Preconditions.requireTrue(!destFile.exists());
            try {
                StreamUtils.copyStream(new FileOutputStream(destFile), Preconditions.requireNonNull(inputStream));
            } catch (IOException e) {
                // An IOException whose message is exactly "Disk space overflow" becomes a
                // no-storage-space message resource; any other is rethrown wrapped.
                if ("Disk space overflow".equals(e.getMessage())) {
                    throw new ResourceMessageException(R.string.file_write_error_no_storage_space);
                }
                Preconditions.throwWrapped(e);
            }
        }

        ContentValues values = new ContentValues();
        background.writeToValues(values);

        // As with content items, the row goes into the backgrounds table first. Its node is then
        // added under the root's "backgrounds" node, linked by table name and row id.
        Uri sourceUri = syncDatabase.insertRow(ProviderUris.tableUri(syncDatabase.getAuthority(), "backgrounds"), values);
        Uri backgrounds = syncDatabase.getChild(syncDatabase.getRoot(), "backgrounds");
        NodeMetadata metadata = new NodeMetadata(SyncFileNames.getBackgroundName(background));
        Uri backgroundUri = syncDatabase.insertChild(backgrounds, metadata, "backgrounds", ProviderUris.getId(sourceUri));
        timestampUpdater.touch(backgroundUri);
        return backgroundUri;
    }
}
