/*
 * Turns a background content URI into the stream archive that holds its image data, for the bitmap
 * cache. openArchive reads the first row returned for the URI into a Background. A user image is
 * then opened from the provider directory and a predefined one from the bundled assets; when no
 * row matches, the default asset name is used.
 */
package com.syrato.diary.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import app.cache.check.Preconditions;
import app.cache.io.AssetStreamSource;
import app.cache.io.FileStreamSource;
import app.cache.io.StreamArchive;
import app.cache.io.StreamProvider;

import com.syrato.diary.content.Background;

import java.io.File;

class BackgroundDataSource implements StreamProvider {

    private final Context context;
    private final AssetStreamSource assetsSource;
    private final FileStreamSource fileSource;
    private final DefaultNameProvider nameProvider;

    BackgroundDataSource(Context context, DefaultNameProvider nameProvider) {
        this.context = context;
        assetsSource = new AssetStreamSource(context.getAssets());
        fileSource = new FileStreamSource(BackgroundManager.getProviderDirectory(context));
        this.nameProvider = nameProvider;
    }

    @Override
    public void close() {
        assetsSource.close();
        fileSource.close();
    }

    @Override
    public StreamArchive openArchive(String uri) {
        // The query must return a cursor, and only its first row is used. The cursor is closed
        // before any archive is opened.
        Cursor cursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        Preconditions.requireNonNull(cursor);

        Background background = null;
        try {
            if (cursor.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, v);
                background = new Background(v);
            }
        } finally {
            cursor.close();
        }

        StreamArchive archive;
        if (background != null) {
            // User-added images are files named after the row in the provider directory;
            // predefined ones sit under backgrounds/ in the assets.
            if (!background.getPredefined()) {
                archive = fileSource.openArchive(background.getName());
            } else {
                String path = "backgrounds" + File.separator + background.getName();
                archive = assetsSource.openArchive(path);
            }
        } else {
            // With no matching row, the asset named by the DefaultNameProvider is used instead.
            String path = "backgrounds" + File.separator + nameProvider.getDefaultName(context);
            archive = assetsSource.openArchive(path);
        }
        Preconditions.requireNonNull(archive);

        return archive;
    }


    interface DefaultNameProvider {

        String getDefaultName(Context context);
    }
}
