package com.syrato.diary.sync.records;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;
import app.cache.RecordCursor;
import app.cache.sync.ValuesRecord;

import com.syrato.diary.background.BackgroundManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sync record for a background: row 0 holds the "predefined" flag, and row 1 holds the background
 * file stream when the flag is 0.
 */
class PredefinedRecord extends ValuesRecord {

    /**
     * Creates a Predefined record with the specified data.
     * The <code>values</code> specify:
     * <ul>
     * <li>"name" for record name</li>
     * <li>"predefined" for predefined boolean value</li>
     * </ul>
     *
     * @param source the provider for the created record.
     * @param values the values of Predefined Record as described above.
     */
    PredefinedRecord(ProviderSync source, ContentValues values) {
        super(source, values);
        // Exactly two values are allowed; any extra key fails this check.
        Preconditions.requireTrueWithInfo(values.size() == 2, "201710071256:1 s=", values.size());
        Preconditions.requireTrueWithInfo(values.containsKey("name"), "201710071256:2");
        Preconditions.requireTrueWithInfo(values.containsKey("predefined"), "201710071256:3");
    }

    /**
     * Creates a Predefined record taking data from diary records.
     *
     * @param source  the provider of the record.
     * @param records the source diary records for this Prefined Record (the row at index 0 must
     *                specify "predefined", and the row at index 1 specifies the predefined stream).
     * @param name    the name of the Predefined Record.
     */
    PredefinedRecord(ProviderSync source, RecordCursor<?> records, String name) {
        super(source, new ContentValues());
        // Row layout of the source must match getSize, which is 3.
        Preconditions.requireTrue(records.getSize() == 3);

        values.put("name", name);

        ContentValues predefinedValues = records.getValues(0);
        Preconditions.requireTrueWithInfo(predefinedValues.size() == 1, "201710071256:4 s=", predefinedValues.size());
        int predefined = Preconditions.requireNonNull(predefinedValues.getAsInteger("predefined"));
        values.put("predefined", predefined);

        // A flag of 1 means one row; any other flag means two rows, the second being the file. For
        // example predefined=0 requires getCount() == 2.
        Preconditions.requireTrueWithInfo(getCount() == (predefined == 1 ? 1 : 2),
                "201710071256:6 p=", predefined, " c=", getCount());

        // Only custom backgrounds carry file data; the stream is written into the provider file
        // with this name.
        if (predefined == 0) {
            // not predefined: copy file
            try {
                StreamUtils.copyStream(
                        new ParcelFileDescriptor.AutoCloseOutputStream(
                                source.getFileProviderClient().openFile(buildUri(source.getContext(), name), "w")),
                        records.openStream(1));
            } catch (Throwable e) {
                Preconditions.throwWrapped(e);
            }
        }
    }

    /**
     * Converts the file name to an Android URI.
     *
     * @param context  the current context.
     * @param fileName the name of the file part in the URI.
     * @return an Android URI for the specified file name.
     */
    private Uri buildUri(Context context, String fileName) {
        ProviderSync sync = (ProviderSync) this.store;
        // Builds the content URI for the background file under the provider's file authority.
        return androidx.core.content.FileProvider.getUriForFile(context, sync.getFileAuthority(),
                BackgroundManager.getBackgroundFile(context, sync.getFileAuthority(), fileName));
    }

    @Override
    public int getType(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 2;
        }
        throw new IndexOutOfBoundsException(Integer.toString(index));
    }

    @Override
    public int getSize() {
        return 3;
    }

    @Override
    public Object get(int index) {
        switch (index) {
            case 0:
                ContentValues values = new ContentValues();
                values.put("predefined",
                        Preconditions.requireNonNull(
                        this.values.getAsInteger("predefined")));
                return values;
            default:
                throw new IndexOutOfBoundsException(Integer.toString(index));

        }
    }

    @Override
    public int getCount() {
        // Throws NullPointerException if "predefined" is missing; the constructors require the key
        // to be present.
        if (values.getAsInteger("predefined") == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public InputStream openStream(int index) throws IOException {
        switch (index) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                ProviderSync sync = (ProviderSync) this.store;
                try {
                    String name = Preconditions.requireNonNull(values.getAsString("name"));
                    return new ParcelFileDescriptor.AutoCloseInputStream(
                            sync.getFileProviderClient().openFile(buildUri(sync.getContext(), name), "r"));
                } catch (RemoteException e) {
                    throw new IOException(e);
                }
            default:
                throw new IndexOutOfBoundsException(Integer.toString(index));

        }
    }
}
