/*
 * Adapts a diary attachment to a two-row sync record held in three values: type, time and data.
 * Row 0 gives type and time as ContentValues, and row 1 can be read only as a stream. For type 1
 * the content is kept inline as text in data. For other types the bytes go to an image file opened
 * through the file provider client, and data holds only the file name. The cursor constructor
 * copies content in and openStream copies it back out.
 */
package com.syrato.diary.sync.records;

import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;
import app.cache.RecordCursor;
import app.cache.sync.ValuesRecord;

import com.syrato.diary.content.ContentFileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class AttachmentRecord extends ValuesRecord {

    /**
     * Creates an attachment record with the specified data.
     * The <code>values</code> specify:
     * <ul>
     * <li><code>type</code>: record attachment type</li>
     * <li><code>data</code>: record data</li>
     * <li><code>time</code>: record time</li>
     * </ul>
     *
     * @param source the provider for the created record.
     * @param values the values of the attachment record as described above.
     */
    AttachmentRecord(ProviderSync source, ContentValues values) {
        // Values arrive already in stored form; exactly three keys are required, so an extra key
        // also fails.
        super(source, values);
        Preconditions.requireTrueWithInfo(values.size() == 3, "201710071401:1 s=", values.size());
        Preconditions.requireTrueWithInfo(values.containsKey("type"), "201710071401:2");
        Preconditions.requireTrueWithInfo(values.containsKey("data"), "201710071401:3");
        Preconditions.requireTrueWithInfo(values.containsKey("time"), "201710071401:4");
    }

    /**
     * Creates an attachment record taking data from diary records.
     *
     * @param source      the provider of the record.
     * @param records     the source diary records for this attachment record (the row at index 0
     *                    must specify <code>type</code> and <code>time</code>, and the row
     *                    at index 1 specifies the data stream).
     * @param name        the name of the Attachment Record.
     */
    AttachmentRecord(ProviderSync source, RecordCursor<?> records, String name) {
        // Starts from an empty map and fills it; the cursor's getSize and getCount must both be 2.
        super(source, new ContentValues());
        Preconditions.requireTrue(records.getSize() == 2);

        int count = records.getCount();
        Preconditions.requireTrueWithInfo(count == 2, "201710071401:6 c=", count);

        ContentValues attachmentValues = records.getValues(0);
        // Type chooses storage: 1 becomes inline text and any other value becomes a file;
        // openStream reads back only types 1 and 2.
        int type = Preconditions.requireNonNull(attachmentValues.getAsInteger("type"));
        values.put("type", type);
        values.put("time", Preconditions.requireNonNull(attachmentValues.getAsLong("time")));

        if (type == 1) {
            // save as text
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // new String here and getBytes in openStream both use the default charset, UTF-8 on
            // Android, so the text reads back as the same bytes.
            try {
                StreamUtils.copyStream(buffer, records.openStream(1));
            } catch (IOException e) {
                // The IOException is wrapped because this constructor declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
            values.put("data", new String(buffer.toByteArray()));
        } else {
            // save as image file
            File file = ContentFileProvider.getImageFile(source.getContext(),
                    source.getFileAuthority(), name);
            // The file path is built from name and opened for writing with mode "w";
            // AutoCloseOutputStream closes the descriptor when the stream closes.
            try {
                StreamUtils.copyStream(
                        new ParcelFileDescriptor.AutoCloseOutputStream(
                                source.getFileProviderClient().openFile(
                                        androidx.core.content.FileProvider.getUriForFile(source.getContext(),
                                                source.getFileAuthority(), file), "w")),
                        records.openStream(1));
            } catch (Throwable e) {
                // Any failure here is rethrown unchecked, including a file outside the authority's
                // configured paths, so no record is created.
                throw new RuntimeException(e);
            }
            // Only the name is stored; openStream rebuilds the full path from it.
            values.put("data", file.getName());
        }
    }

    /**
     * Row 0 reports 0 and row 1 reports 2, matching get serving row 0 and openStream serving row
     * 1.
     */
    @Override
    public int getType(int i) {
        switch (i) {
            case 0:
                return 0;
            case 1:
                return 2;
        }
        throw new IndexOutOfBoundsException(Integer.toString(i));
    }

    @Override
    public int getSize() {
        return 2;
    }

    /**
     * Row 0 returns a new ContentValues with just type and time; data is never exposed as a value.
     */
    @Override
    public Object get(int i) {
        switch (i) {
            case 0:
                ContentValues values = new ContentValues();
                values.put("type",
                        Preconditions.requireNonNull(
                        this.values.getAsInteger("type")));
                values.put("time",
                        Preconditions.requireNonNull(
                        this.values.getAsLong("time")));
                return values;
            case 1:
                // Row 1 is content and is reached through openStream.
                throw new UnsupportedOperationException();
            default:
                throw new IndexOutOfBoundsException(Integer.toString(i));

        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Row 1 yields the stored content, rebuilt from data according to type; row 0 has no stream.
     */
    @Override
    public InputStream openStream(int i) throws IOException {
        switch (i) {
            case 0:
                throw new UnsupportedOperationException();
            case 1: {
                // Unboxing the Integer needs type present, which both constructors ensure.
                switch (values.getAsInteger("type")) {
                    case 1:
                        // return plain text
                        return new ByteArrayInputStream(
                                values.getAsString("data").getBytes());

                    case 2:
                        // return file
                        ProviderSync sync = (ProviderSync) this.store;
                        File file = ContentFileProvider.getImageFile(sync.getContext(),
                                sync.getFileAuthority(), values.getAsString("data"));
                        Uri uri;
                        // getUriForFile rejects files outside the authority's roots; throwLogged
                        // records the path and whether the file exists, and the throw after it
                        // keeps this branch from falling through.
                        try {
                            uri = androidx.core.content.FileProvider.getUriForFile(sync.getContext(), sync.getFileAuthority(), file);
                        } catch (IllegalArgumentException e) {
                            Preconditions.throwLogged(e, "201709261923: f=",
                                    file.getAbsolutePath(), " e=", file.exists());
                            throw new IllegalStateException(); // makes compiler happy
                        }
                        try {
                            return new ParcelFileDescriptor.AutoCloseInputStream(
                                    sync.getFileProviderClient().openFile(uri, "r"));
                        } catch (RemoteException e) {
                            // Provider client failures become IOException to fit the method
                            // signature.
                            throw new IOException(e);
                        } catch (FileNotFoundException e) {
                            // A missing file's item is removed for later runs, but this read still
                            // fails.
                            sync.removeItemIfFileMissing(values.getAsString("data"));
                            throw new RuntimeException("201710201908: non-fixable issue", e);
                        }

                    // Any type other than 1 or 2 cannot be read back.
                    default:
                        throw new IllegalStateException();
                }
            }
            default:
                throw new IndexOutOfBoundsException(Integer.toString(i));
        }
    }
}
