package com.syrato.diary.sync.records;

import android.content.ContentValues;
import android.net.Uri;

import app.cache.check.Preconditions;
import app.cache.provider.ProviderUris;
import app.cache.RecordCursor;
import app.cache.sync.SyncTreeProvider;
import app.cache.sync.ValuesRecord;

import com.syrato.diary.content.DiaryPagesProvider;

import java.io.InputStream;

/**
 * Sync record for one diary date with an optional background reference. The count is 2 when a
 * background is set and 1 otherwise.
 */
public class DateRecord extends ValuesRecord {

    /**
     * Creates a Date record with the specified data.
     * The <code>values</code> specify:
     * <ul>
     * <li>"date" for record name</li>
     * <li>"backgroundid" The ID of the background on the date</li>
     * </ul>
     *
     * @param source the provider for the created record.
     * @param values the values of the date record as described above.
     */
    public DateRecord(ProviderSync source, ContentValues values) {
        super(source, values);
        // "backgroundid" must be present even when there is no background; it is then stored as
        // null.
        Preconditions.requireTrue(values.size() == 2);
        Preconditions.requireTrue(values.containsKey("date"));
        Preconditions.requireTrue(values.containsKey("backgroundid"));
    }

    /**
     * Creates a date record which may reference a background.
     *
     * @param source  the provider of the record.
     * @param records the source diary records for this date record (the row at index 0 must
     *                specify "date" and the row at index 1 references the background, if any).
     */
    DateRecord(ProviderSync source, RecordCursor<?> records) {
        super(source, new ContentValues());
        Preconditions.requireTrue(records.getSize() == 1);

        int count = records.getCount();
        // Count 1 means no background; count 2 means row 1 references one.
        Preconditions.requireTrue(count == 1 || count == 2);

        values.put("date", Preconditions.requireNonNull(
                records.getValues(0).getAsInteger("date")));
        if (count == 2) {
            // The referenced row must resolve to a content URI in the "backgrounds" table, and its
            // numeric id is stored.
            Uri uri = Preconditions.requireNonNull(source.resolveContentUri(records.getReferencedId(1, source)));
            String table = Preconditions.requireNonNull(
                    ProviderUris.matchTable(source.getAuthority(), DiaryPagesProvider.tableNames, uri));
            Preconditions.requireTrue(table.equals("backgrounds"));
            values.put("backgroundid",
                    ProviderUris.getId(uri));
        } else {
            values.putNull("backgroundid");
        }
    }

    @Override
    public int getType(int i) {
        switch (i) {
            case 0:
                return 0;
            case 1:
                return 1;
        }
        throw new IndexOutOfBoundsException(Integer.toString(i));
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public Object get(int i) {
        switch (i) {
            // Row 1 is the background reference, looked up by its id in the sync tree;
            // requireNonNull rejects dates without a background.
            case 1: {
                SyncTreeProvider sync = (SyncTreeProvider) store;
                return sync.findByContent(
                        "backgrounds",
                        Preconditions.requireNonNull(
                        values.getAsLong("backgroundid")));
            }
            case 0: {
                ContentValues values = new ContentValues();
                values.put("date",
                        Preconditions.requireNonNull(
                        this.values.getAsInteger("date")));
                return values;
            }
            default:
                throw new IndexOutOfBoundsException(Integer.toString(i));

        }
    }

    @Override
    public int getCount() {
        // Uses get() so that a stored null counts as no background.
        if (values.get("backgroundid") == null) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public InputStream openStream(int i) {
        throw new UnsupportedOperationException();
    }
}
