/*
 * Creates and upgrades the diary's SQLite database, whose schema is at version 8 with pages,
 * content, backgrounds and sync tables. onCreate builds the current tables directly, while
 * onUpgrade runs a fall-through chain of migration steps from the stored version up to the
 * requested one. Most steps rename the old table, create the next version's table through
 * createPagesTable, createContentTable or createBackgroundsTable, copy rows across with changed
 * columns, and then drop the renamed table. Some steps also change state outside the database:
 * background files and the default background id through BackgroundManager, and image rotations in
 * the rotation registry.
 */
package com.syrato.diary.schema;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import app.cache.check.CompactDate;
import app.cache.check.CompactDateTime;
import app.cache.check.CompactTime;
import app.cache.check.MutableDate;
import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;
import app.cache.schema.CreateTableStatement;
import app.cache.schema.ManagedDatabaseHelper;
import app.cache.schema.TableDefinition;
import app.cache.sync.SyncTableSchema;
import com.syrato.diary.background.BackgroundManager;
import com.syrato.diary.content.Background;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.core.ImageManager;
import com.syrato.diary.core.ImageRotationRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DiaryDatabase extends ManagedDatabaseHelper {

    /**
     * Application context, set in the constructor and used by the migrations that call
     * BackgroundManager and ImageManager.
     */
    private final Context appContext;
    /**
     * Schema version that onCreate builds; it equals the 8 passed to the helper, so a fresh
     * database needs no migration.
     */
    private int version = 8;

    private DiaryDatabase(Context context) {
        super(context, "diary.db", 8);
        appContext = context.getApplicationContext();
    }

    /**
     * The sync table first appears in version 4, both in onCreate and at the end of
     * migrateToVersion4.
     */
    private void createSyncTable(SQLiteDatabase database) {
        database.execSQL(new CreateTableStatement(new SyncTableSchema()).toString());
    }

    /**
     * Passes the helper a factory that builds a DiaryDatabase, so the private constructor is
     * reached only through ManagedDatabaseHelper.get.
     */
    public static DiaryDatabase getInstance(Context context, ConnectionUser connectionUser) {
        return ManagedDatabaseHelper.get(context, DiaryDatabase.class, connectionUser,
                new DatabaseProvider() {
                    @Override
                    public ManagedDatabaseHelper create(Context context) {
                        return new DiaryDatabase(context);
                    }
                });
    }

    /**
     * Version 1 to 2: copies content into a table whose time column is BIGINT, then rewrites each
     * time-of-day value as milliseconds on yesterday's date.
     */
    private void migrateContentTimeZones(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE content RENAME TO content_v1");

        createContentTable(db, 2);

        // SELECT * fills the new table by column position, which works because the version 1 and 2
        // content tables list the same columns in the same order.
        db.execSQL("INSERT INTO content SELECT * FROM content_v1");
        db.execSQL("DROP TABLE content_v1");

        // turn the stored time of day into milliseconds, based on yesterday's date
        Cursor cr = db.query("content", new String[]{"_id", "time"}, null, null, null, null, null);
        if (cr.moveToFirst()) {
            ContentValues v = new ContentValues();
            // The date is computed once before the loop, so every row gets the same day even if
            // the migration runs across midnight.
            MutableDate date = new MutableDate();
            date.addField(Calendar.DAY_OF_MONTH, -1);
            CompactDate compactDate = date.toCompact();

            do {
                // Values arrive as text, so getAsInteger and getAsLong parse them back; v holds
                // only _id and time, and the update writes _id back with its own value.
                DatabaseUtils.cursorRowToContentValues(cr, v);

                CompactTime compactTime = new CompactTime(v.getAsInteger("time"));
                long milliseconds = new CompactDateTime(compactDate, compactTime).toCalendar().getTimeInMillis();
                v.put("time", milliseconds);
                db.update("content", v, "_id=?", new String[]{Long.toString(v.getAsLong("_id"))});
            } while (cr.moveToNext());
        }
        cr.close();
    }

    /**
     * Picks the backgrounds definition for a version: 3 gets LegacyBackgroundsTable, and 4 or any
     * other number gets BackgroundsTable. Versions 1 and 2 had no such table and are reported
     * through Preconditions.throwLogged, returning without creating anything if that call does not
     * throw.
     */
    private void createBackgroundsTable(SQLiteDatabase db, int backgroundsVersion) {
        TableDefinition backgroundsTable;
        switch (backgroundsVersion) {
            case 1:
            case 2:
                Preconditions.throwLogged(new IllegalArgumentException("Table doesn't exist in version: " + backgroundsVersion));
                return;
            case 3:
                backgroundsTable = new LegacyBackgroundsTable();
                break;
            default:
                backgroundsTable = new BackgroundsTable();
                break;
        }
        db.execSQL(new CreateTableStatement(backgroundsTable).toString());
    }

    /**
     * Version 2 to 3: moves backgrounds into their own table, replaces each page's background
     * index with that table's row id, and adds modification_time to pages and content.
     */
    private void migrateToVersion3(SQLiteDatabase db) {

        createBackgroundsTable(db, 3);

        int defaultBackgroundIndex = BackgroundManager.getDefaultIndex(appContext);
        List<Background> backgroundList = BackgroundManager.listBackgrounds(appContext);
        long newDefaultId = -1;

        SparseArray<Long> idMap = new SparseArray<Long>(backgroundList.size());
        ContentValues values = new ContentValues();

        for (Background background : backgroundList) {
            background.writeToValues(values);
            long id = db.insert("backgrounds", null, values);
            // Rows that fail to insert get no idMap entry, so pages that used them end up without
            // a background_id.
            if (id != -1) {
                // The index is the file name before its last dot, for example "3.png" gives 3, and
                // it is matched against the old pages.background values.
                int index = Integer.parseInt(background.getName().substring(0, background.getName().lastIndexOf('.')));
                if (index == defaultBackgroundIndex) {
                    newDefaultId = id;
                }
                idMap.append(index, id);
            }
            values.clear();
        }

        // The stored default changes from an index to a row id only when the old default was among
        // the inserted backgrounds.
        if (newDefaultId != -1) {
            BackgroundManager.storeDefaultId(appContext, newDefaultId);
        }

        db.execSQL("ALTER TABLE pages RENAME TO pages_v1");

        createPagesTable(db, 3);

        Cursor cr = db.query("pages_v1", null, null, null, null, null, null);
        if (cr.moveToFirst()) {

            Date now = new Date();
            do {
                DatabaseUtils.cursorRowToContentValues(cr, values);

                // Every copied page and content row gets the migration time as its
                // modification_time, since the old tables had none.
                values.put("modification_time", now.getTime());
                Integer recordBgId = values.getAsInteger("background");
                if (recordBgId != null) {
                    Long newBgId = idMap.get(recordBgId);
                    if (newBgId != null) {
                        values.put("background_id", newBgId);
                    }
                }
                // The old column is removed even when no mapping was found, because the version 3
                // pages table has no background column.
                values.remove("background");

                db.insert("pages", null, values);
                values.clear();
            } while (cr.moveToNext());
        }
        cr.close();

        db.execSQL("ALTER TABLE content RENAME TO content_v2");

        createContentTable(db, 3);

        cr = db.query("content_v2", null, null, null, null, null, null);
        if (cr.moveToFirst()) {
            Date now = new Date();
            do {
                DatabaseUtils.cursorRowToContentValues(cr, values);

                values.put("modification_time", now.getTime());
                // Removing _id lets the insert assign new ids to content rows, while pages keep
                // their _id, so page_id still points at the right page.
                values.remove("_id");
                db.insert("content", null, values);
                values.clear();
            } while (cr.moveToNext());
        }
        cr.close();

        db.execSQL("DROP TABLE content_v2");
        db.execSQL("DROP TABLE pages_v1");
    }

    /**
     * Version 3 to 4: renames columns to pageid, backgroundid and extradata, drops sync_id and
     * modification_time, moves background files to the provider directory and adds the sync table.
     */
    private void migrateToVersion4(SQLiteDatabase db) {

        // updating backgrounds table
        db.execSQL("ALTER TABLE backgrounds RENAME TO backgrounds_v3");
        createBackgroundsTable(db, 4);

        Cursor cr = db.query("backgrounds_v3", new String[]{"_id", "name", "predefined"}, null, null, null, null, null);
        ContentValues values = new ContentValues();
        File legacyDir = BackgroundManager.getLegacyDirectory(appContext);
        File newDir = BackgroundManager.getProviderDirectory(appContext);
        // The cursor starts before the first row, so moveToNext alone visits every row and does
        // nothing on an empty table.
        while (cr.moveToNext()) {

            DatabaseUtils.cursorRowToContentValues(cr, values);
            db.insert("backgrounds", null, values);

            String fileName = values.getAsString("name");
            File currentPath = new File(legacyDir, fileName);
            File newPath = new File(newDir, fileName);
            // A rename fails across file systems, so the file is copied and the original deleted;
            // after a copy failure the original is kept.
            if (!currentPath.renameTo(newPath)) {
                try (FileInputStream in = new FileInputStream(currentPath)) {
                    StreamUtils.copyStream(new FileOutputStream(newPath), in);
                    Preconditions.ignore(currentPath.delete());
                } catch (IOException e) {
                }
            }

            values.clear();
        }
        cr.close();

        db.execSQL("ALTER TABLE pages RENAME TO pages_v3");

        createPagesTable(db, 4);

        // Only _id, date and background_id are selected, so modification_time is dropped, and
        // background_id becomes backgroundid only when it is not null.
        cr = db.query("pages_v3", new String[]{"_id", "date", "background_id"}, null, null, null, null, null);
        while (cr.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cr, values);

            Long backgroundId = values.getAsLong("background_id");
            values.remove("background_id");
            if (backgroundId != null) {
                values.put("backgroundid", backgroundId);
            }

            db.insert("pages", null, values);
            values.clear();
        }
        cr.close();

        db.execSQL("ALTER TABLE content RENAME TO content_v3");

        createContentTable(db, 4);

        // _id is not selected, so content rows get new ids again.
        cr = db.query("content_v3", new String[]{"page_id", "type", "data", "time", "extra_data"}, null, null, null, null, null);
        while (cr.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cr, values);

            if (values.containsKey("data")) {
                values.put("pageid", values.getAsInteger("page_id"));
                values.remove("page_id");

                Integer extra_data = values.getAsInteger("extra_data");
                values.remove("extra_data");
                if (extra_data != null) {
                    values.put("extradata", extra_data);
                }

                db.insert("content", null, values);
            }

            values.clear();
        }
        cr.close();

        createSyncTable(db);

        // removing deprecated schema
        db.execSQL("DROP TABLE content_v3");
        db.execSQL("DROP TABLE pages_v3");
        db.execSQL("DROP TABLE backgrounds_v3");
    }

    /**
     * Version 4 to 5 changes only sync rows. SQL binds AND tighter than OR, so the condition
     * matches rows with no content_table that are not deleted, plus every row whose content_table
     * is 'pages', deleted or not.
     */
    private void migrateToVersion5(SQLiteDatabase db) {
        // decrease the sync timestamps of pages by one
        db.execSQL("UPDATE sync SET timestamp = timestamp - 1 WHERE content_table IS NULL AND deleted = 0 OR content_table = 'pages'");
    }

    /**
     * Picks the content definition for a version: 1 gets LegacyContentTable, 2
     * ContentTableWithTime, 3 ContentTableWithSyncId, and 4 and 5 ContentTableWithExtraData.
     * Versions 6 to 8 and any number outside 1 to 8 fall into the default group and get
     * ContentTable.
     */
    private void createContentTable(SQLiteDatabase db, int version) {

        TableDefinition contentTable;
        switch (version) {
            default:
            case 8:
            case 7:
            case 6:
                contentTable = new ContentTable();
                break;
            case 5:
            case 4:
                contentTable = new ContentTableWithExtraData();
                break;
            case 3:
                contentTable = new ContentTableWithSyncId();
                break;
            case 2:
                contentTable = new ContentTableWithTime();
                break;
            case 1:
                contentTable = new LegacyContentTable();
                break;
        }
        db.execSQL(new CreateTableStatement(contentTable).toString());

    }

    /**
     * Each row is rebuilt through ContentItem for the new table, and its extradata survives only
     * as a rotation in the registry.
     */
    private void migrateToVersion6(SQLiteDatabase db) {
        // content table drops the extradata column; image rotations go to the rotation registry
        db.execSQL("ALTER TABLE content RENAME TO content_v4");

        createContentTable(db, 6);

        ImageRotationRegistry rotationRegistry = ImageManager.getInstance(appContext).getRotationRegistry();
        Cursor cr = db.query("content_v4", null, null, null, null, null, null);
        ContentValues values = new ContentValues();
        while (cr.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cr, values);

            ContentItem contentItem = new ContentItem(values);
            db.insert("content", null, contentItem.toValues());

            Integer extradata = values.getAsInteger("extradata");
            if (extradata != null) {
                // The low two bits count quarter turns: extradata 6 gives 6 & 3 = 2, which is 180
                // degrees, 3 gives 270, and 0 or 4 give 0, so nothing is stored.
                int rotation = extradata & 3;
                rotation = (rotation % 4) * 90;
                if (rotation > 0) {
                    // The rotation is keyed by the row's _id as read from content_v4.
                    rotationRegistry.setRotation(appContext, values.getAsLong("_id"), rotation);
                }
            }

            values.clear();
        }
        cr.close();

        db.execSQL("DROP TABLE content_v4");

        // The registry is started only after every rotation has been set and the old table has
        // been dropped.
        rotationRegistry.start(appContext);
    }

    /**
     * Called only on an upgrade that starts at exactly version 6.
     */
    private void deleteSyncEntries(SQLiteDatabase db) {
        // delete all sync entries of the content table
        db.delete("sync", "content_table = ?", new String[]{"content"});
    }

    /**
     * Version 7 to 8 step, also run after any earlier supported upgrade: for content rows of type
     * 2, data keeps only its last path element, so "/files/img/a.jpg" becomes "a.jpg".
     */
    private void stripImagePaths(SQLiteDatabase db) {
        Cursor cursor = db.query("content", new String[]{"_id", "data"},
                "type = ?", new String[]{Integer.toString(2)}, null, null, null);

        try {
            int idColumn = cursor.getColumnIndex("_id");
            int dataColumn = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                File oldPath = new File(cursor.getString(dataColumn));

                ContentValues values = new ContentValues();
                values.put("data", oldPath.getName());

                db.update("content", values, "_id = ?", new String[]{Long.toString(cursor.getLong(idColumn))});
            }
        } finally {
            StreamUtils.closeCursor(cursor);
        }
    }

    /**
     * Picks the pages definition: 1 and 2 get LegacyPagesTable, 3 gets
     * PagesTableWithModificationTime, and 4 to 8 or any other number gets PagesTable.
     */
    private void createPagesTable(SQLiteDatabase db, int version) {
        TableDefinition pagesTable;
        switch (version) {
            default:
            case 8:
            case 7:
            case 6:
            case 5:
            case 4:
                pagesTable = new PagesTable();
                break;
            case 3:
                pagesTable = new PagesTableWithModificationTime();
                break;
            case 2:
            case 1:
                pagesTable = new LegacyPagesTable();
                break;
        }
        db.execSQL(new CreateTableStatement(pagesTable).toString());
    }

    /**
     * Builds the version 8 schema directly; the version checks only matter if version holds a
     * lower number.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createPagesTable(db, version);
        createContentTable(db, version);

        if (version >= 3) {
            createBackgroundsTable(db, version);
        }

        if (version >= 4) {
            createSyncTable(db);
        }
    }

    /**
     * Cases fall through, so a run starts at the stored version and applies every later step, each
     * guarded by its own check against newVersion. For example, 3 to 8 runs migrateToVersion4, 5
     * and 6, skips deleteSyncEntries because oldVersion is not 6, breaks, and then strips the
     * image paths.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                if (newVersion > 1) {
                    migrateContentTimeZones(db);
                }
            case 2:
                if (newVersion > 2) {
                    migrateToVersion3(db);
                }
            case 3:
                if (newVersion > 3) {
                    migrateToVersion4(db);
                }
            case 4:
                if (newVersion > 4) {
                    migrateToVersion5(db);
                }
            case 5:
                if (newVersion > 5) {
                    migrateToVersion6(db);
                }
            case 6:
                // Upgrades from 1 to 5 reach this case by fall-through, but the oldVersion check
                // makes them skip the sync deletion.
                if (oldVersion == 6 && newVersion > 6) {
                    deleteSyncEntries(db);
                }
                break;
            // Version 7 needs only the image path step after the switch.
            case 7:
                break;
            // Any other old version is reported and the method returns, so stripImagePaths does
            // not run for it.
            default:
                Preconditions.throwLogged(new UnsupportedOperationException("Database upgrade from version " + oldVersion + " not supported"));
                return;
        }

        if (newVersion > 7) {
            stripImagePaths(db);
        }

    }

}
