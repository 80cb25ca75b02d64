/*
 * Content provider for the diary's pages, content, backgrounds and sync tables under one
 * authority, with static helpers that build table and row uris for it. Its database helper comes
 * from DiaryDatabase.getInstance, to which the provider passes itself as a ConnectionUser. That
 * ConnectionUser's isInUse turns false once shutdown runs.
 */
package com.syrato.diary.content;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.cache.provider.ProviderUris;
import app.cache.schema.ManagedDatabaseHelper;

import com.syrato.diary.schema.DiaryDatabase;

public class DiaryPagesProvider extends ProviderUris implements ManagedDatabaseHelper.ConnectionUser {
    public static final String[] tableNames;

    static {
        // getTableNames returns this same array, so these four names are the tables the provider
        // reports.
        tableNames = new String[]{"pages", "content", "backgrounds", "sync"};
    }

    private boolean closed;

    /**
     * Every uri helper uses the same authority string that getAuthority returns, so the uris built
     * here address this provider.
     */
    public static Uri getPagesUri() {
        return ProviderUris.tableUri("com.syrato.diary.content.diarypagesprovider", "pages");
    }

    public static Uri getBackgroundsUri() {
        return ProviderUris.tableUri("com.syrato.diary.content.diarypagesprovider", "backgrounds");
    }

    public static Uri getBackgroundUri(long id) {
        return ProviderUris.itemUri("com.syrato.diary.content.diarypagesprovider", "backgrounds", id);
    }

    public static Uri getContentsUri() {
        return ProviderUris.tableUri("com.syrato.diary.content.diarypagesprovider", "content");
    }

    public static Uri getContentUri(long id) {
        return ProviderUris.itemUri("com.syrato.diary.content.diarypagesprovider", "content", id);
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper() {
        return DiaryDatabase.getInstance(getContext(), this);
    }

    /**
     * Reports true until shutdown has run; closed starts false.
     */
    @Override
    public boolean isInUse() {
        return !closed;
    }

    @Override
    protected String getAuthority() {
        return "com.syrato.diary.content.diarypagesprovider";
    }

    @Override
    protected String[] getTableNames() {
        return tableNames;
    }

    @Override
    public void shutdown() {
        // Set before super.shutdown so isInUse already reads false while the base class shuts down.
        closed = true;
        super.shutdown();
    }
}
