/*
 * Moves a legacy Drive tree, whose root holds "pages" and "backgrounds" folders, into the local
 * folder index. It then files each migrated Drive item under the app-data folders
 * "converted_pages" and "converted_backgrounds". run() checks that the store is ready, finds or
 * creates the two target folders, and sends each root child to the matching sync method. Every
 * loop checks the cancellation signal between items. Items already moved are no longer children of
 * the legacy folders, and entries already in the index are found by name and not inserted again,
 * so a cancelled run can be repeated.
 */
package com.syrato.diary.sync.drive;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import app.cache.check.Preconditions;
import app.cache.EmptyRecordCursor;
import app.cache.IdIterator;
import app.cache.NodeMetadata;
import app.cache.RecordCursor;
import com.syrato.diary.sync.drive2.DriveSyncProvider;

public class ConvertedFolderSync {

    /**
     * syncStore reads the legacy Drive tree and supplies the Drive client; folderIndex is the
     * local tree that records are copied into.
     */
    private final DriveSyncProvider syncStore;
    private final DriveTreeProvider folderIndex;
    private final androidx.core.os.CancellationSignal cancelSignal;

    public ConvertedFolderSync(DriveSyncProvider syncStore, DriveTreeProvider folderIndex, androidx.core.os.CancellationSignal cancelSignal) {
        this.syncStore = syncStore;
        this.folderIndex = folderIndex;
        this.cancelSignal = cancelSignal;
    }

    /**
     * Copies each background into a root folder named like the legacy folder, moves its Drive file
     * to targetFolder, and deletes the legacy folder last; a cancel returns before the delete, so
     * unmoved backgrounds stay in place.
     */
    private void syncBackgrounds(FileId fileId, FileId targetFolder) {
        TreeNode node = getOrCreateFolder(syncStore.getMetadata(fileId));
        IdIterator<FileId> backgrounds = syncStore.getChildren(fileId);

        while (backgrounds.hasNext()) {
            if (cancelSignal.isCanceled()) {
                return;
            }
            FileId background = backgrounds.next();
            NodeMetadata metadata = syncStore.getMetadata(background);

            // Inserting only when the name is absent keeps a repeated run from duplicating an
            // entry copied before a cancel.
            if (findFolder(node, metadata.getName()) == null) {
                RecordCursor cursor = syncStore.getRecord(background);
                folderIndex.insertChild(node, metadata, cursor);
            }

            // The move runs even when the entry already existed, so the legacy folder ends up
            // empty before it is deleted.
            moveFile(background, fileId, targetFolder);
        }
        syncStore.delete(fileId);
    }

    /**
     * Copies each child of a page folder that is missing by name into node; the children are not
     * moved here, because they stay inside the page folder when that folder is moved.
     */
    private void ensureEntries(FileId fileId, TreeNode node) {
        IdIterator<FileId> iterator = syncStore.getChildren(fileId);
        while (iterator.hasNext()) {
            if (cancelSignal.isCanceled()) {
                return;
            }
            FileId next = iterator.next();
            NodeMetadata metadata = syncStore.getMetadata(next);
            if (findFolder(node, metadata.getName()) == null) {
                RecordCursor cursor = syncStore.getRecord(next);
                folderIndex.insertChild(node, metadata, cursor);
            }
        }
    }

    /**
     * Works like syncBackgrounds, except that each page is a folder whose entries are copied
     * through ensureEntries before the page moves; the legacy pages folder is not deleted here but
     * goes with the root at the end of run().
     */
    private void syncPages(FileId mainPagesFolder, FileId targetPagesFolder) {
        TreeNode node = getOrCreateFolder(syncStore.getMetadata(mainPagesFolder));
        IdIterator<FileId> pages = syncStore.getChildren(mainPagesFolder);

        while (pages.hasNext()) {
            if (cancelSignal.isCanceled()) {
                return;
            }
            FileId pageId = pages.next();

            NodeMetadata pageMetadata = syncStore.getMetadata(pageId);

            TreeNode pageNode = findFolder(node, pageMetadata.getName());
            if (pageNode == null) {
                RecordCursor cursor = syncStore.getRecord(pageId);
                pageNode = folderIndex.insertChild(node, pageMetadata, cursor);
            }

            ensureEntries(pageId, pageNode);
            // ensureEntries returns early on cancel, so this check stops a partly copied page from
            // being moved out of the legacy folder, where a later run would no longer find it.
            if (cancelSignal.isCanceled()) {
                return;
            }

            moveFile(pageId, mainPagesFolder, targetPagesFolder);
        }
    }

    /**
     * Returns the root child named as the legacy folder, creating it with an empty cursor and the
     * legacy folder's metadata when it is absent, so that it is no older than the entries converted
     * into it.
     */
    private TreeNode getOrCreateFolder(NodeMetadata metadata) {
        TreeNode root = folderIndex.getRoot();
        TreeNode folder = findFolder(root, metadata.getName());

        if (folder != null) {
            return folder;
        }

        return folderIndex.insertChild(root, metadata, new EmptyRecordCursor(folderIndex));
    }

    /**
     * Scans the children linearly and returns the first one whose name matches exactly, or null
     * when none does.
     */
    private TreeNode findFolder(TreeNode node, String folderName) {
        Iterator<TreeNode> iterator = folderIndex.getChildren(node);

        while (iterator.hasNext()) {
            TreeNode n = iterator.next();
            if (n.name.equals(folderName)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Lists the app-data root and picks the two target folders by exact name, with the last match
     * winning if a name repeats; any missing folder is created there. The pair is ordered
     * (backgrounds, pages), and an IOException is rethrown wrapped.
     */
    private androidx.core.util.Pair<FileId, FileId> ensureConvertedFolders() {
        try {
            FileList result = syncStore.getDrive().files().list()
                    .setSpaces("appDataFolder")
                    .setQ("'" + DriveSyncProvider.APP_DATA_ROOT.value + "' in parents")
                    .setFields("files(id, name)")
                    .execute();

            FileId pagesParent = null;
            FileId backgroundsParent = null;

            for (File folder : result.getFiles()) {
                if (folder.getName().equals("converted_backgrounds")) {
                    backgroundsParent = new FileId(folder.getId());
                } else if (folder.getName().equals("converted_pages")) {
                    pagesParent = new FileId(folder.getId());
                }
            }

            if (backgroundsParent == null) {
                File body = new File();
                body.setName("converted_backgrounds");
                body.setMimeType("application/vnd.google-apps.folder");
                body.setParents(Collections.singletonList(DriveSyncProvider.APP_DATA_ROOT.value));

                backgroundsParent = new FileId(syncStore.getDrive().files()
                        .create(body)
                        .setFields("id, name, parents")
                        .execute()
                        .getId());

            }

            if (pagesParent == null) {
                File body = new File();
                body.setName("converted_pages");
                body.setMimeType("application/vnd.google-apps.folder");
                body.setParents(Collections.singletonList(DriveSyncProvider.APP_DATA_ROOT.value));

                pagesParent = new FileId(syncStore.getDrive().files()
                        .create(body)
                        .setFields("id, name, parents")
                        .execute()
                        .getId());
            }

            return new androidx.core.util.Pair<>(backgroundsParent, pagesParent);

        } catch (IOException e) {
            throw Preconditions.throwWrapped(e);
        }

    }

    /**
     * The empty body changes no metadata, so the update only swaps the parent from oldFolderId to
     * newFolderId.
     */
    private void moveFile(FileId fileId, FileId oldFolderId, FileId newFolderId) {
        try {
            File body = new File();

            syncStore.getDrive()
                    .files()
                    .update(fileId.value, body)
                    .setAddParents(newFolderId.value)
                    .setRemoveParents(oldFolderId.value)
                    .execute();

        } catch (IOException e) {
            throw Preconditions.throwWrapped(e);
        }
    }

    public void run() {
        if (!syncStore.isReady()) {
            return;
        }
        FileId fileId = syncStore.getRoot();

        androidx.core.util.Pair<FileId, FileId> idPair = ensureConvertedFolders();
        FileId backgroundsParent = idPair.first;
        Preconditions.requireNonNull(backgroundsParent);
        FileId pagesParent = idPair.second;
        Preconditions.requireNonNull(pagesParent);

        // Root children named anything other than "pages" or "backgrounds" fall through the switch
        // untouched.
        IdIterator<FileId> folders = syncStore.getChildren(fileId);
        while (folders.hasNext()) {
            if (cancelSignal.isCanceled()) {
                return;
            }
            FileId folder = folders.next();
            String folderName = syncStore.getMetadata(folder).getName();
            switch (folderName) {
                case "pages":
                    syncPages(folder, pagesParent);
                    break;
                case "backgrounds":
                    syncBackgrounds(folder, backgroundsParent);
                    break;
            }
        }

        // The root is deleted only when the run was not cancelled, so an interrupted migration
        // leaves it for the next run.
        if (cancelSignal.isCanceled()) {
            return;
        }
        syncStore.delete(fileId);
    }
}
