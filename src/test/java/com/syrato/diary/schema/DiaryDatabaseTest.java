/*
 * Builds diary.db files laid out as older schema versions left them, fills them with rows, then
 * opens DiaryDatabase and checks the tables, rows and files that remain after the upgrade, along
 * with the layout of a fresh database. legacy writes the old file directly through SQLiteDatabase
 * and sets its version. Each test closes that handle before calling open, so DiaryDatabase finds
 * an existing file at that version. values builds the rows to insert, and columns and column read
 * the results back. closeDatabase closes the instance after each test.
 */
package com.syrato.diary.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.cache.schema.CreateTableStatement;
import app.cache.schema.TableDefinition;
import app.cache.sync.SyncTableSchema;

import com.syrato.diary.StartTest;
import com.syrato.diary.background.BackgroundManager;
import com.syrato.diary.content.ContentFileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Jobs 37 and 38: diary.db is created at version 8 and older files are upgraded step by step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DiaryDatabase database;

    @After
    public void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    private SQLiteDatabase open() {
        database = DiaryDatabase.getInstance(context, () -> true);
        return database.getWritableDatabase();
    }

    /** An old diary.db, with the tables as that version's own table classes define them. */
    private SQLiteDatabase legacy(int version, TableDefinition... tables) {
        // Uses the application's database path for diary.db, so the later open finds this file and
        // does not start a new one.
        File file = context.getDatabasePath("diary.db");
        // A fresh Robolectric application may have no databases directory yet, and
        // openOrCreateDatabase needs the parent directory to exist.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (TableDefinition table : tables) {
            db.execSQL(new CreateTableStatement(table).toString());
        }
        // The user version is set last and marks which schema the file holds; the later open
        // compares it with 8.
        db.setVersion(version);
        return db;
    }

    /**
     * pairs alternates column names and values. A String is stored as text, any other value as a
     * long through Number, and null as SQL NULL; for example values("type", 1, "data", "x") gives
     * type 1 and data 'x'. An odd-length array throws at the last name.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof String) {
                values.put((String) pairs[i], (String) value);
            } else {
                values.put((String) pairs[i], value == null ? null : ((Number) value).longValue());
            }
        }
        return values;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        // A limit of "0" returns no rows, but the cursor still reports the column names in table
        // order.
        try (Cursor c = db.query(table, null, null, null, null, null, null, "0")) {
            return Arrays.asList(c.getColumnNames());
        }
    }

    /** The given column of every row, ordered by _id, as strings. */
    private static List<String> column(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.query(table, new String[]{column}, null, null, null, null, "_id")) {
            // The array is sized by the row count and filled by cursor position, which follows the
            // _id order. getString returns numbers as text, so numeric columns compare as strings
            // such as "9".
            String[] result = new String[c.getCount()];
            while (c.moveToNext()) {
                result[c.getPosition()] = c.getString(0);
            }
            return Arrays.asList(result);
        }
    }

    @Test
    public void newDatabaseHasTheVersion8TablesAndForeignKeys() {
        SQLiteDatabase db = open();
        assertEquals(8, db.getVersion());
        assertEquals(Arrays.asList("_id", "date", "backgroundid"), columns(db, "pages"));
        assertEquals(Arrays.asList("_id", "pageid", "type", "data", "time"), columns(db, "content"));
        assertEquals(Arrays.asList("_id", "name", "predefined"), columns(db, "backgrounds"));
        assertEquals(Arrays.asList("_id", "name", "timestamp", "deleted", "parent_id", "content_table", "content_id"),
                columns(db, "sync"));

        // Neither pageid 99 nor backgroundid 99 refers to an existing row, so these inserts throw
        // only when foreign keys are enforced on this connection.
        assertThrows(SQLiteConstraintException.class, () -> db.insertOrThrow("content", null,
                values("pageid", 99, "type", 1, "data", "x", "time", 1)));
        assertThrows(SQLiteConstraintException.class, () -> db.insertOrThrow("pages", null,
                values("date", 20240102, "backgroundid", 99)));
        // Leaving backgroundid out stores NULL, which passes. A second page with the same date
        // then fails, which shows that date is unique.
        db.insertOrThrow("pages", null, values("date", 20240102));
        assertThrows(SQLiteConstraintException.class, () -> db.insertOrThrow("pages", null,
                values("date", 20240102)));
    }

    @Test
    public void version1KeepsItsPageItemsAndLegacyBackgroundAndTurnsItsImage() throws Exception {
        // Version 1 tables use the legacy columns page_id, background and extra_data.
        SQLiteDatabase old = legacy(1, new LegacyPagesTable(), new LegacyContentTable());
        old.insert("pages", null, values("_id", 1, "date", 20240102, "background", 9));
        old.insert("content", null, values("_id", 1, "page_id", 1, "type", 1, "data", "hello",
                "time", 930, "extra_data", 0));
        // a quarter turn of a 2 x 1 picture
        old.insert("content", null, values("_id", 2, "page_id", 1, "type", 2, "data", "/a/b/c.png",
                "time", 930, "extra_data", 1));
        old.close();
        // Background 9 of the page refers to 9.png in the legacy directory. An empty file is
        // enough, since only its move is checked.
        File legacyBackground = new File(BackgroundManager.getLegacyDirectory(context), "9.png");
        assertTrue(legacyBackground.createNewFile());
        // The content row stores a full path, but the file is placed in the provider's own image
        // directory under its last segment, c.png, which is where the upgrade finds it.
        File image = ContentFileProvider.getOwnImageFile(context, "c.png");
        assertTrue(image.getParentFile().isDirectory() || image.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the page loader is the first to open it, off the main thread
        FutureTask<SQLiteDatabase> loader = new FutureTask<>(this::open);
        // The open runs on another thread and get blocks until it returns, so the upgrade is
        // exercised off the main thread.
        new Thread(loader).start();
        SQLiteDatabase db = loader.get();
        assertEquals(8, db.getVersion());
        // Waits until the legacy_image_rotation_registry preferences are empty, which is taken as
        // the turn being done, before the image is decoded.
        StartTest.settleUntil(() -> context.getSharedPreferences("legacy_image_rotation_registry",
                Context.MODE_PRIVATE).getAll().isEmpty());
        // The 2 x 1 picture is 2 high after the quarter turn.
        assertEquals(2, BitmapFactory.decodeFile(image.getPath()).getHeight());

        // 2 -> 3 gives the legacy file a row; 3 -> 4 moves the file to the provider's directory
        assertFalse(legacyBackground.exists());
        assertTrue(new File(BackgroundManager.getProviderDirectory(context), "9.png").exists());
        // Reads the id of the backgrounds row named 9.png; the page must now point at that row
        // instead of holding 9.
        String backgroundId;
        try (Cursor c = db.query("backgrounds", new String[]{"_id"}, "name = ?", new String[]{"9.png"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            backgroundId = c.getString(0);
        }
        assertEquals(Arrays.asList("20240102"), column(db, "pages", "date"));
        assertEquals(Arrays.asList(backgroundId), column(db, "pages", "backgroundid"));
        String pageId = column(db, "pages", "_id").get(0);

        // Both content rows now use the pageid column and point at the page's current _id.
        assertEquals(Arrays.asList(pageId, pageId), column(db, "content", "pageid"));
        // The image row keeps only the file name c.png; the text row is unchanged.
        assertEquals(Arrays.asList("hello", "c.png"), column(db, "content", "data"));
        // 1 -> 2: the time of day 9:30 becomes yesterday at 9:30
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 9);
        yesterday.set(Calendar.MINUTE, 30);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        // Both rows held 930, read as 9:30, so both become the same millisecond value.
        String time = Long.toString(yesterday.getTimeInMillis());
        assertEquals(Arrays.asList(time, time), column(db, "content", "time"));
    }

    @Test
    public void version4LowersFolderAndPageTimestampsAndKeepsOnlyImageFileNames() {
        // Version 4 content still has an extradata column, which the upgrade removes.
        SQLiteDatabase old = legacy(4, new PagesTable(), new ContentTableWithExtraData(), new BackgroundsTable(),
                new SyncTableSchema());
        old.insert("backgrounds", null, values("_id", 1, "name", "b.png", "predefined", 0));
        old.insert("pages", null, values("_id", 1, "date", 20240102, "backgroundid", 1));
        old.insert("content", null, values("_id", 5, "pageid", 1, "type", 2, "data", "/a/b/c.jpg", "time", 1000,
                "extradata", 0));
        old.insert("content", null, values("_id", 6, "pageid", 1, "type", 1, "data", "/text", "time", 2000,
                "extradata", null));
        // The sync rows form a tree: root, a pages folder, the page's folder, a content file under
        // it, and a deleted entry.
        old.insert("sync", null, values("_id", 1, "name", "root", "timestamp", 10, "deleted", 0));
        old.insert("sync", null, values("_id", 2, "name", "pages", "timestamp", 10, "deleted", 0, "parent_id", 1));
        old.insert("sync", null, values("_id", 3, "name", "20240102", "timestamp", 20, "deleted", 0, "parent_id", 2,
                "content_table", "pages", "content_id", 1));
        old.insert("sync", null, values("_id", 4, "name", "2000.html", "timestamp", 30, "deleted", 0, "parent_id", 3,
                "content_table", "content", "content_id", 6));
        old.insert("sync", null, values("_id", 5, "name", "gone", "timestamp", 40, "deleted", 1, "parent_id", 2));
        old.close();

        SQLiteDatabase db = open();

        // The root, pages folder and page entries go from 10, 10 and 20 down by one to 9, 9 and
        // 19, while the content entry (30) and the deleted entry (40) keep their timestamps.
        assertEquals(Arrays.asList("9", "9", "19", "30", "40"), column(db, "sync", "timestamp"));
        assertEquals(Arrays.asList("_id", "pageid", "type", "data", "time"), columns(db, "content"));
        assertEquals(Arrays.asList("5", "6"), column(db, "content", "_id"));
        // The type 2 row loses its directories, /a/b/c.jpg becoming c.jpg, while the type 1 row
        // keeps /text with its slash, so only image rows are trimmed.
        assertEquals(Arrays.asList("c.jpg", "/text"), column(db, "content", "data"));
        // The page's background reference survives the upgrade unchanged.
        assertEquals(Arrays.asList("1"), column(db, "pages", "backgroundid"));
    }

    @Test
    public void version6DropsTheSyncRowsOfContent() {
        // Version 6 content already lacks the extra data column.
        SQLiteDatabase old = legacy(6, new PagesTable(), new ContentTable(), new BackgroundsTable(),
                new SyncTableSchema());
        old.insert("pages", null, values("_id", 1, "date", 20240102));
        old.insert("content", null, values("_id", 5, "pageid", 1, "type", 1, "data", "x", "time", 1000));
        old.insert("sync", null, values("_id", 1, "name", "20240102", "timestamp", 20, "deleted", 0,
                "content_table", "pages", "content_id", 1));
        old.insert("sync", null, values("_id", 2, "name", "1000.html", "timestamp", 30, "deleted", 0, "parent_id", 1,
                "content_table", "content", "content_id", 5));
        old.close();

        SQLiteDatabase db = open();

        // Only the sync row for the page is left; the row with content_table "content" is gone,
        // while the content row itself stays.
        assertEquals(Arrays.asList("pages"), column(db, "sync", "content_table"));
        assertEquals(Arrays.asList("x"), column(db, "content", "data"));
    }
}
