/*
 * Stores a tree of nodes in the Drive app data folder, one Drive file or folder per node, with
 * each node's entries and metadata packed into the file name by DriveNameCodec. initialize must
 * run first: it builds the Drive client and locates the root, which is the child named root under
 * the app data folder. Reads fetch a file and decode its name. Writes re-encode the name and, for
 * non-folders, upload content through a temporary cache file. When several files in one folder
 * decode to the same name, mergeDuplicates keeps one, moves folder children into it and deletes
 * the rest.
 */
package com.syrato.diary.sync.drive2;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.syrato.diary.sync.SyncException;
import com.syrato.diary.sync.SyncResult;
import com.syrato.diary.sync.drive.DriveTreeProvider;
import com.syrato.diary.sync.drive.FileId;

import app.cache.check.Objects2;
import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;
import app.cache.EmptyRecordCursor;
import app.cache.IdIterator;
import app.cache.NodeMetadata;
import app.cache.RecordCursor;
import app.cache.TreeStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Synchronization provider for 'app data'
 */
public class DriveSyncProvider implements TreeStore<FileId> {

    /**
     * Drive's alias for the app data folder; findRoot looks for the root node among its children.
     */
    public static final FileId APP_DATA_ROOT = new FileId("appDataFolder");

    private final Context context;
    private final String appName;
    private final Account account;

    /**
     * Null until initialize runs; every Drive call goes through this client.
     */
    private Drive drive;
    /**
     * Set by initialize, and stays null when no child named root exists, which is what isReady
     * reports.
     */
    private FileId rootId;

    protected DriveSyncProvider(Context context, String appName, Account account) {
        this.context = context;
        this.appName = appName;
        this.account = account;
    }

    // -- Drive helpers --

    private List<File> listFiles(FileId folderId) {
        // Collects every child across result pages, looping until Drive returns no next page
        // token; only id and name are requested, which is all toEntryIds and findChild read.
        final List<File> files = new ArrayList<>();
        String pageToken = null;
        do {
            FileList result;
            try {
                result = drive.files().list()
                        .setSpaces("appDataFolder")
                        .setQ("'" + folderId.value + "' in parents")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();

            } catch (IOException e) {
                throw DriveTreeProvider.<RuntimeException>translateException(e);
            }
            files.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    /**
     * Returns child ids in listing order when every decoded name is distinct. Otherwise ids are
     * grouped by name, and each group of two or more is reduced to one id by mergeDuplicates,
     * which deletes the other files on Drive; the result then follows HashMap iteration order
     * rather than listing order.
     */
    private List<FileId> toEntryIds(List<File> files) {
        List<FileId> entries = new ArrayList<>(files.size());
        Map<String, ArrayList<FileId>> duplicates = new HashMap<>();
        boolean dup = false;
        for (File file : files) {
            FileId entryId = new FileId(file.getId());
            entries.add(new FileId(file.getId()));

            // Grouping uses only the name part of the encoded metadata, so two files for the same
            // name with different entries, timestamps or deleted flags still count as duplicates.
            String name = DriveNameCodec.parseName(file.getName()).getName();
            ArrayList<FileId> list = duplicates.get(name);
            if (list != null) {
                dup = true;
                list.add(entryId);
            } else {
                list = new ArrayList<>();
                list.add(entryId);
                duplicates.put(name, list);
            }
        }
        if (!dup) {
            return entries;
        }

        // Some names occur more than once: merge each such group into a single entry
        entries = new ArrayList<>(entries.size());
        for (Map.Entry<String, ArrayList<FileId>> entry : duplicates.entrySet()) {
            ArrayList<FileId> list = entry.getValue();
            entries.add(list.size() == 1 ? list.get(0) : mergeDuplicates(list));
        }
        return entries;
    }

    /**
     * Converts a source cursor into entries by type code: 0 values, 1 path, 2 stream. The second
     * element of the pair is the index of the single stream entry, or null when there is none; a
     * second stream fails the precondition.
     */
    private Pair<List<NodeKind>, Integer> buildEntries(RecordCursor<?> cursor) {
        int count = cursor.getCount();
        List<NodeKind> list = new ArrayList<>(count);
        Integer stream = null;
        for (int i = 0; i < count; i++) {
            final NodeKind entry;
            switch (cursor.getType(i)) {
                case 0:
                    entry = new ValueSet(cursor.getValues(i));
                    break;

                case 1:
                    entry = new PathEntry(cursor.getStrings(i));
                    break;

                case 2:
                    Preconditions.requireTrueWithInfo(
                            stream == null, "201709161138: 5 si=", stream);
                    entry = new StreamEntry();
                    stream = i;
                    break;

                default:
                    throw new IllegalStateException();
            }
            list.add(entry);
        }
        return new Pair<>(list, stream);
    }

    /**
     * Requests just the fields read later: name for decoding, and mimeType, kind, size and
     * createdTime for choosing among duplicates.
     */
    private File fetchFile(FileId fileId) {
        try {
            return drive.files().get(fileId.value)
                    .setFields("id, name, mimeType, kind, size, createdTime").execute();
        } catch (IOException e) {
            throw DriveTreeProvider.<RuntimeException>translateException(e);
        }
    }

    /**
     * Buffers the stream into a file in the cache directory so it can be uploaded as FileContent;
     * with a null stream the file stays empty. Callers delete it after the upload.
     */
    private java.io.File createTempFile(InputStream inputStream) {
        try {
            java.io.File file = java.io.File.createTempFile("sync", "tmp", context.getCacheDir());
            if (inputStream != null) {
                StreamUtils.copyStream(new FileOutputStream(file), inputStream);
            }
            return file;
        } catch (IOException e) {
            throw DriveTreeProvider.<RuntimeException>translateException(e);
        }
    }

    /**
     * Looks up the MIME type from the extension after the last dot, so notes.txt looks up txt. A
     * name without a dot or with the dot first, such as .hidden, gives null.
     */
    private String mimeTypeOf(NodeMetadata meta) {
        int pos = meta.getName().lastIndexOf('.');
        if (pos <= 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                meta.getName().substring(pos + 1));
    }

    /**
     * Picks one survivor from files sharing a name and deletes the others; the list must hold at
     * least one id. Each file is compared in turn against the current choice, which starts as the
     * first id.
     */
    private FileId mergeDuplicates(List<FileId> fileIds) {
        int count = fileIds.size();
        ArrayList<File> excluded = new ArrayList<>(count - 1);

        File file = fetchFile(fileIds.get(0));
        boolean wasDeleted = DriveNameCodec.parseName(file.getName()).isDeleted();

        for (int i = 1; i < count; i++) {
            File child = fetchFile(fileIds.get(i));

            boolean preferred = false;
            // A live copy always wins over a deleted one, before type or age are considered.
            if (wasDeleted && !DriveNameCodec.parseName(child.getName()).isDeleted()) {
                preferred = true;
            } else if (wasDeleted || !DriveNameCodec.parseName(child.getName()).isDeleted()) {
                String mimeType = file.getMimeType();
                if (!TextUtils.isEmpty(mimeType)) {
                    switch (mimeType) {
                        case "application/vnd.google-apps.unknown":
                            // For an unknown Google type, the child wins when its kind is
                            // drive#file.
                            preferred = Objects2.equal(child.getKind(), "drive#file");
                            break;

                        case "application/vnd.google-apps.folder":
                            // Among folders, the one created earlier is kept, by comparing
                            // creation times in milliseconds.
                            preferred = child.getCreatedTime().getValue() < file.getCreatedTime().getValue();
                            break;

                        default:
                            // Prefer a candidate with content over an empty current one,
                            // otherwise the older one
                            if (Objects2.equal(child.getKind(),  "drive#file")) {
                                // Example: a current size of 0 or absent and a child size of 120
                                // make the child preferred at once; otherwise the earlier creation
                                // time wins.
                                Long size = file.getSize();
                                if ((size == null || size == 0)) {
                                    size = child.getSize();
                                    if (size != null && size > 0) {
                                        preferred = true;
                                        break;
                                    }
                                }
                            }
                            preferred = child.getCreatedTime().getValue() < file.getCreatedTime().getValue();
                            break;
                    }
                }
            }
            // The loser is queued for deletion, and the deleted flag follows whichever file is now
            // held.
            if (preferred) {
                excluded.add(file);

                wasDeleted = DriveNameCodec.parseName(child.getName()).isDeleted();
                file = child;
            } else {
                excluded.add(child);
            }
        }

        FileId result = new FileId(file.getId());
        if (!wasDeleted) {
            // kept entry is a folder - move the children of the excluded folders into it
            if (Objects2.equal(file.getMimeType(), "application/vnd.google-apps.folder")) {
                for (File item : excluded) {
                    if (Objects2.equal(item.getMimeType(), "application/vnd.google-apps.folder")) {
                        // Each child of an excluded folder is re-parented: all its current
                        // parents, joined with commas, are removed and the kept folder is added,
                        // so it leaves the folder that is about to be deleted.
                        IdIterator<FileId> children = getChildren(new FileId(item.getId()));
                        try {
                            while (children.hasNext()) {
                                FileId itemId = children.next();
                                File itemFile = drive.files().get(itemId.value).setFields("parents").execute();

                                StringBuilder builder = new StringBuilder();
                                for (String id : itemFile.getParents()) {
                                    builder.append(id).append(',');
                                }

                                drive.files().update(itemId.value, null)
                                        .setAddParents(result.value)
                                        .setRemoveParents(builder.toString())
                                        .execute();
                            }
                        } catch (IOException e) {
                            throw DriveTreeProvider.<RuntimeException>translateException(e);
                        } finally {
                            // Closes the iterator even when a Drive call fails.
                            StreamUtils.closeQuietly(children);
                        }
                    }
                }
            }
        }
        // Runs whether or not the kept entry is deleted or a folder, so a deleted survivor still
        // removes the other copies.
        for (File ex : excluded) {
            try {
                drive.files().delete(ex.getId()).execute();
            } catch (IOException ignore) {
                // deletion failures are ignored
            }
        }

        return result;
    }

    // -- TreeStore implementation --

    @Override
    public RecordCursor<FileId> getRecord(FileId fileId) {
        // Builds the cursor from the decoded name alone; no content is downloaded until openStream
        // is called for a stream entry.
        File file = fetchFile(fileId);
        List<NodeKind> entries = DriveNameCodec.decodeName(file.getName());
        return new DriveEntryCursor(this, fileId, entries);
    }

    @Override
    public NodeMetadata getMetadata(FileId id) {
        File file = fetchFile(id);
        return DriveNameCodec.parseName(file.getName());
    }

    @Override
    public void setRecord(FileId id, NodeMetadata meta, RecordCursor<?> cursor) {
        File file = fetchFile(id);
        // The node's name must not change through this call; only entries, the other metadata
        // fields and content may.
        Preconditions.requireTrueWithInfo(DriveNameCodec.parseName(file.getName()).getName().equals(meta.getName()),
                "201709161138: 3 m.n=", meta.getName());

        Pair<List<NodeKind>, Integer> result = buildEntries(cursor);
        List<NodeKind> entries = result.first;
        Integer stream = result.second;

        File update = new File();
        update.setName(DriveNameCodec.encodeName(meta, entries));
        // Folders hold no content, so only the name is updated, and a stream in the cursor fails
        // the precondition.
        if (Objects2.equal(file.getMimeType(), "application/vnd.google-apps.folder")) {
            Preconditions.requireTrueWithInfo(
                    stream == null, "201709161138: 4 si=", stream);
            try {
                drive.files().update(id.value, update)
                        .setFields("name")
                        .execute();

            } catch (IOException e) {
                throw DriveTreeProvider.<RuntimeException>translateException(e);
            }

        } else {
            String mimeType = mimeTypeOf(meta);
            // A non-folder always gets a media upload; without a stream entry the uploaded content
            // is an empty file.
            java.io.File buffer = createTempFile(stream != null ? cursor.getStream(stream) : null);
            try {
                FileContent mediaContent = new FileContent(mimeType, buffer);

                drive.files().update(id.value, update, mediaContent)
                        .setFields("name")
                        .execute();

            } catch (IOException e) {
                throw DriveTreeProvider.<RuntimeException>translateException(e);
            } finally {
                // The temporary copy is removed whether the upload succeeds or throws; the result
                // of the delete is ignored.
                Preconditions.ignore(buffer.delete());
            }
        }
    }

    @Override
    public void setMetadata(FileId id, NodeMetadata meta) {
        File old = fetchFile(id);
        Preconditions.requireTrueWithInfo(DriveNameCodec.parseName(old.getName()).getName().equals(meta.getName()),
                "201709161138: 2 t=", old.getName(), " m.n=", meta.getName());

        // Keeps the entries already encoded in the current name and re-encodes them with the new
        // metadata, so entries and content stay as they are.
        List<NodeKind> entries = DriveNameCodec.decodeName(old.getName());
        File update = new File();
        update.setName(DriveNameCodec.encodeName(meta, entries));
        try {
            drive.files().update(id.value, update)
                    .setFields("name")
                    .execute();

        } catch (IOException e) {
            throw DriveTreeProvider.<RuntimeException>translateException(e);
        }
    }

    @Override
    public void saveMetadata(FileId id, NodeMetadata meta) {
        // Unlike setMetadata, this goes through setRecord, so entries are rebuilt from an
        // EmptyRecordCursor instead of kept from the current name.
        setRecord(id, meta, new EmptyRecordCursor(this));
    }

    /**
     * Matches children whose encoded name ends with an underscore followed by the name. Names
     * carry no underscores, so the part after the last one is the whole name: a search for root
     * matches 1__..._0_root but not 1__..._0_myroot. Returns null when nothing matches and merges
     * several matches into one.
     */
    FileId findChild(FileId id, String name) {
        List<File> files = listFiles(id);
        ArrayList<FileId> list = new ArrayList<>(files.size());
        for (File file : files) {
            if (DriveNameCodec.endsWithSuffix(file.getName(), name)) {
                list.add(new FileId(file.getId()));
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        return mergeDuplicates(list);
    }

    public void initialize() {
        // Fails with a SyncException carrying code 6 and the Play services result when those
        // services are unavailable.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            throw new SyncException(new SyncResult(6, null, null, resultCode));
        }

        // The credential is limited to the app data scope, matching the appDataFolder space used
        // for listing.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(account);

        drive = DriveTreeProvider.withRootUrl(new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(appName))
                .build();

        // Must come after the client is built, since findRoot lists files through it.
        rootId = findRoot();
    }

    @Override
    public void close() {
    }

    protected FileId findRoot() {
        return findChild(APP_DATA_ROOT, "root");
    }

    @Override
    public FileId getChild(FileId id, String name) {
        FileId result = findChild(id, name);
        // Unlike findChild, a missing child fails the precondition instead of returning null.
        Preconditions.requireNonNull(result);
        return result;
    }

    @Override
    public FileId getParent(FileId id) {
        // The root has no parent inside the store, so asking for its parent fails.
        Preconditions.requireTrueWithInfo(!id.equals(rootId), "201709161138: 1");
        try {
            File file = drive.files().get(id.value)
                    .setFields("parents").execute();
            // Only the first listed parent is returned.
            return new FileId(file.getParents().get(0));

        } catch (IOException e) {
            throw DriveTreeProvider.<RuntimeException>translateException(e);
        }
    }

    @Override
    public FileId getRoot() {
        return rootId;
    }

    public final Drive getDrive() {
        return drive;
    }

    public boolean isReady() {
        return rootId != null;
    }

    @Override
    public void delete(FileId id) {
        try {
            drive.files().delete(id.value).execute();

        } catch (IOException e) {
            throw DriveTreeProvider.<RuntimeException>translateException(e);
        }
    }

    @Override
    public FileId insertChild(FileId id, NodeMetadata meta, RecordCursor<?> cursor) {
        // The stream index decides what kind of Drive item is created: without a stream entry the
        // node becomes a folder, otherwise a file whose content is uploaded.
        Pair<List<NodeKind>, Integer> result = buildEntries(cursor);
        List<NodeKind> entries = result.first;
        Integer stream = result.second;

        File body = new File();
        body.setName(DriveNameCodec.encodeName(meta, entries));
        body.setParents(Collections.singletonList(id.value));

        // Create
        if (stream == null) {
            body.setMimeType("application/vnd.google-apps.folder");

            try {
                File file = drive.files().create(body).setFields("id, name, parents").execute();
                return new FileId(file.getId());

            } catch (IOException e) {
                throw DriveTreeProvider.<RuntimeException>translateException(e);
            }

        } else {
            String mimeType = mimeTypeOf(meta);
            java.io.File buffer = createTempFile(cursor.getStream(stream));
            try {
                FileContent mediaContent = new FileContent(mimeType, buffer);
                File file = drive.files().create(body, mediaContent)
                        .setFields("id, name, parents")
                        .execute();
                return new FileId(file.getId());

            } catch (IOException e) {
                throw DriveTreeProvider.<RuntimeException>translateException(e);
            } finally {
                Preconditions.ignore(buffer.delete());
            }
        }
    }

    @Override
    public IdIterator<FileId> getChildren(FileId id) {
        try {
            // Only folders can have children; any other item yields an empty iterator without
            // listing.
            File file = drive.files().get(id.value).setFields("mimeType").execute();
            if (!Objects2.equal(file.getMimeType(), "application/vnd.google-apps.folder")) {
                return new DriveChildIterator(Collections.<FileId>emptyList());
            }

        } catch (IOException e) {
            throw DriveTreeProvider.<RuntimeException>translateException(e);
        }
        // Listing may call mergeDuplicates, which deletes files on Drive as a side effect of
        // reading.
        return new DriveChildIterator(toEntryIds(listFiles(id)));
    }

    // -- Miscellaneous methods --

    InputStream openStream(FileId id) {
        try {
            // Downloads the file's content as a stream, which the caller must close.
            return drive.files().get(id.value).executeMediaAsInputStream();

        } catch (IOException e) {
            throw DriveTreeProvider.<RuntimeException>translateException(e);
        }
    }
}
