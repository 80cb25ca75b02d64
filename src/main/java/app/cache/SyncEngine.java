package app.cache;

import android.content.SyncStats;

import androidx.lifecycle.MutableLiveData;

import app.cache.check.Preconditions;
import app.cache.check.SyncProgress;
import app.cache.check.ProgressTracker;
import app.cache.io.StreamUtils;
import androidx.core.os.CancellationSignal;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Merges two trees of data against each other.
 * <p>
 * Entries with the same name in the local and the remote tree are paired, and the newer one is
 * copied over the older one. Entries found on one side only are copied to the other side.
 *
 * @param <LocalIdType>  ID type of items within the local tree
 * @param <RemoteIdType> ID type of items within the remote (other) tree
 */
public class SyncEngine<LocalIdType, RemoteIdType> {
    private final TreeStore<LocalIdType> localStore;
    private final TreeStore<RemoteIdType> remoteStore;

    private CancellationSignal cancelSignal = new CancellationSignal();
    public final void setCancelSignal(CancellationSignal signal) {
        this.cancelSignal = signal;
    }
    
    /**
     * Stats collector.
     */
    private SyncStats stats = new SyncStats();
    
    /**
     * Deletion state of an entry.
     */
    private static class SyncState<IdType> {
        /**
         * Set to:
         * <ul>
         * <li>{@code null} if nothing was decided for the entry yet</li>
         * <li>true if the entry is to be deleted</li>
         * <li>false if the entry must be kept</li>
         * </ul>
         */
        Boolean toDelete;
        
        /**
         * The deleted state to store when the entry is deleted, or {@code null} to remove the entry.
         */
        NodeMetadata meta;
        
        /**
         * Entries whose records link to this entry.
         */
        final HashSet<IdType> linkedIds = new HashSet<>();
    }
    
    private final HashMap<LocalIdType, SyncState<LocalIdType>> localStates = new HashMap<>();
    private final HashMap<RemoteIdType, SyncState<RemoteIdType>> remoteStates = new HashMap<>();
    private final ArrayList<Pair<LocalIdType, RemoteIdType>> pendingLinks = new ArrayList<>();
    private Throwable firstError;
    private final ProgressTracker progressTracker;
    
    public SyncEngine(TreeStore<LocalIdType> localStore, TreeStore<RemoteIdType> remoteStore,
            MutableLiveData<SyncProgress> progress) {
        this.localStore = localStore;
        this.remoteStore = remoteStore;
        this.progressTracker = new ProgressTracker(true, progress);
    }
    
    /**
     * Deletes the entries marked for deletion.
     * <p>
     * Entries linking to an entry that is still pending are handled before it.
     */
    private <IdType> void drainDeletes(TreeStore<IdType> store, HashMap<IdType, SyncState<IdType>> states) {
        // Repeats until every state record is removed, even those decided as kept, so the maps are
        // empty before the next sync. A cancel leaves the remaining records in place.
        while (!states.isEmpty()) {
            if (cancelSignal.isCanceled()) break;

            IdType id = states.keySet().iterator().next();
            // Walks along links without recursion: when the current entry is linked from a pending
            // entry, the loop moves to that entry and deletes it first, then takes a fresh first
            // key in the outer loop. A link back to an entry already walked closes a cycle and no
            // longer blocks the deletion.
            HashSet<IdType> walked = new HashSet<>();
            while (true) {
                walked.add(id);
                SyncState<IdType> state = Preconditions.checkNotNull(states.get(id));
                // Entries never decided or decided as kept are only dropped from the map; nothing
                // is written to the store for them.
                if (state.toDelete == null || !state.toDelete) {
                    states.remove(id);
                } else {
                    // A linking entry is still pending, handle it first.
                    IdType linkedId = null;
                    // Only a linking entry that still has a record in the map counts. Entries
                    // already removed or walked do not block this deletion.
                    for (IdType aLinkedId : state.linkedIds) {
                        if (states.containsKey(aLinkedId) && !walked.contains(aLinkedId)) {
                            linkedId = aLinkedId;
                            break;
                        }
                    }
                    if (linkedId != null) {
                        id = linkedId;
                        continue;
                    }
                    
                    // A non-null meta keeps the entry as a deleted marker holding that state. A
                    // null meta removes the entry from the store.
                    if (state.meta != null) {
                        store.saveMetadata(id, state.meta);
                    } else {
                        store.delete(id);
                    }
                    states.remove(id);
                    stats.numDeletes++;
                    // Counts one step for every entry deleted, matching the addWork(1) made in
                    // markDeleted for entries marked for deletion.
                    progressTracker.step();
                }
                break;
            }
        }
    }
    
    /**
     * Obtains existing entry state record, or creates one.
     *
     * @param store tree store
     * @param id    entry ID
     * @return entry state record
     */
    private <IdType> SyncState<IdType> stateFor(TreeStore<IdType> store, IdType id) {
        SyncState<IdType> state;
        // The store is told apart by identity, so it must be the exact localStore or remoteStore
        // instance. Any other store fails the check below.
        if (store == localStore) {
            // unchecked cast does not matter, since it won't throw under current hash implementation.
            state = (SyncState<IdType>) localStates.get(id);
            if (state == null) {
                state = new SyncState<>();
                localStates.put((LocalIdType) id, (SyncState<LocalIdType>) state);
            }
        } else {
            Preconditions.checkState(store == remoteStore);
            state = (SyncState<IdType>) remoteStates.get(id);
            if (state == null) {
                state = new SyncState<>();
                remoteStates.put((RemoteIdType) id, (SyncState<RemoteIdType>) state);
            }
        }
        return state;
    }
    
    /**
     * Inserts a copy of {@code src} into {@code dstParent} and records the links of the copy.
     *
     * @return the new node.
     */
    private <IdType, OtherIdType> NodeContext<IdType> copyEntry(
            NodeContext<IdType> dstParent,
            NodeContext<OtherIdType> src) {
        RecordCursor<OtherIdType> srcCursor = src.store.getRecord(src.id);
        try {
            // Links are recorded against the source id first, so that entries referenced by the
            // source are kept before the copy is written.
            boolean linksPending = linkPending(src.id, srcCursor, false);
            // The copy gets a new id in the destination store, so the links found above do not yet
            // point from that id.
            IdType newId = dstParent.store.insertChild(dstParent.id, src.info, srcCursor);

            // record links for the newly inserted child because a new id is used
            if (linksPending) {
                // Reads the record back from the destination so its references are resolved with
                // ids of that store.
                RecordCursor<IdType> newChildCursor = dstParent.store.getRecord(newId);
                try {
                    linkPending(newId, newChildCursor, false);
                } finally {
                    StreamUtils.closeQuietly(newChildCursor);
                }
            }
            return new NodeContext<>(dstParent.store, newId, src.info);
        } finally {
            StreamUtils.closeQuietly(srcCursor);
        }
    }
    
    /**
     * Decrements the modification timestamp of an entry to make sure other entry is newer at next sync.
     */
    private static void backdate(NodeMetadata info) {
        // Moves the timestamp back by one millisecond. For example, 1000 becomes 999, so the other
        // side compares as newer and the pair is not skipped as equal at the next sync.
        info.setTimestamp(new Date(info.getTimestamp().getTime() - 1));
    }
    
    /**
     * Write the backdated entry into the store.
     */
    private static <IdType> void backdateEntry(NodeContext<IdType> entry) {
        NodeMetadata info = entry.store.getMetadata(entry.id);
        backdate(info);
        entry.store.setMetadata(entry.id, info);
    }
    
    /**
     * Records that {@code id} links to every entry referenced by the cursor. Unless
     * {@code takeover} is set, the referenced entries are restored if marked for deletion and
     * are kept.
     *
     * @return whether any link was found.
     */
    private <IdType> boolean linkPending(IdType id, RecordCursor<IdType> cursor, boolean takeover) {
        boolean linksPending = false;
        // Only fields of type 1 are treated as references to other entries.
        for (int i = 0, count = cursor.getCount(); i < count; i++) {
            if (cursor.getType(i) == 1) {
                IdType linkedId = cursor.getReferencedId(i, cursor.store);
                SyncState<IdType> state = stateFor(cursor.store, linkedId);
                state.linkedIds.add(id);
                // With takeover set, as used when the linking entry is itself being deleted, the
                // link is only recorded and the referenced entry's decision is left as it was.
                if (!takeover) {
                    // A referenced entry already marked for deletion is restored from its
                    // counterpart in the other tree before being marked as kept.
                    if (state.toDelete != null && state.toDelete) {
                        propagate(cursor.store, linkedId);
                    }
                    // Once set to false, markDeleted refuses to delete this entry, so a referenced
                    // entry is never removed while something links to it.
                    state.toDelete = false;
                }
                linksPending = true;
            }
        }
        return linksPending;
    }
    
    /**
     * Pairs the children of both sides by name. The result lists local-only entries first, then
     * remote-only entries that are not deleted, then the matched pairs.
     */
    private List<Pair<NodeContext<LocalIdType>, NodeContext<RemoteIdType>>> pairEntries(
            IdIterator<LocalIdType> localChildren,
            IdIterator<RemoteIdType> remoteChildren) {
        // create map from this side, remove from map when get from other side.
        LinkedHashMap<String, NodeContext<LocalIdType>> localEntries = new LinkedHashMap<>();
        while (localChildren.hasNext()) {
            LocalIdType localId = localChildren.next();
            NodeMetadata localInfo = localStore.getMetadata(localId);
            // A later child with the same name replaces an earlier one, so only the last local
            // child of each name takes part in the pairing.
            localEntries.put(localInfo.getName(), new NodeContext<>(localStore, localId, localInfo));
        }
        
        // whatever left in the map when get from other side, will be copied to this side.
        ArrayList<Pair<NodeContext<LocalIdType>, NodeContext<RemoteIdType>>> pairs = new ArrayList<>(localEntries.size());
        ArrayList<NodeContext<RemoteIdType>> insertLocal = new ArrayList<>();
        
        while (remoteChildren.hasNext()) {
            RemoteIdType remoteId = remoteChildren.next();
            NodeMetadata remoteInfo = remoteStore.getMetadata(remoteId);
            String name = remoteInfo.getName();
            NodeContext<RemoteIdType> remoteEntry = new NodeContext<>(remoteStore, remoteId, remoteInfo);

            // Removing the match leaves only local-only entries in the map once all remote
            // children are read.
            NodeContext<LocalIdType> localEntry = localEntries.remove(name);
            if (localEntry != null) {
                pairs.add(new Pair<>(localEntry, remoteEntry));
            } else if (!remoteInfo.isDeleted()) {
                insertLocal.add(remoteEntry);
            }
        }
        
        ArrayList<Pair<NodeContext<LocalIdType>, NodeContext<RemoteIdType>>> out = new ArrayList<>(localEntries.size() + insertLocal.size() + pairs.size());
        for (NodeContext<LocalIdType> entry : localEntries.values()) {
            out.add(new Pair<>(entry, null));
        }
        for (NodeContext<RemoteIdType> entry : insertLocal) {
            out.add(new Pair<>(null, entry));
        }
        out.addAll(pairs);
        return out;
    }
    
    /**
     * Marks an entry for deletion and records the links of its record.
     *
     * @return false if the entry must be kept.
     */
    private <IdType> boolean markDeleted(NodeContext<IdType> entry, NodeMetadata deletedState) {
        SyncState<IdType> entryState = stateFor(entry.store, entry.id);
        // An entry already decided as kept stays kept; a second call on an undecided or deleted
        // entry just refreshes its deleted state.
        if (entryState.toDelete != null && !entryState.toDelete) {
            return false;
        } else {
            entryState.toDelete = true;
            entryState.meta = deletedState;
        }
        
        // record links into all linked nodes
        RecordCursor<IdType> cursor = entry.store.getRecord(entry.id);
        try {
            // Records the links with takeover, so entries referenced by a deleted entry are not
            // forced to be kept.
            linkPending(entry.id, cursor, true);
        } finally {
            StreamUtils.closeQuietly(cursor);
        }

        progressTracker.addWork(1);
        return true;
    }
    
    /**
     * Copies the metadata and the record of the newer entry over the older one.
     */
    private <OlderIdType, NewerIdType> void updateEntry(NodeContext<OlderIdType> oldChild, NodeContext<NewerIdType> newChild) {
        RecordCursor<NewerIdType> newCursor = newChild.store.getRecord(newChild.id);
        try {
            // Links are collected before setRecord, while the cursor still reflects the newer entry.
            boolean linksPending = linkPending(newChild.id, newCursor, false);
            oldChild.store.setRecord(oldChild.id, newChild.info, newCursor);
            
            if (linksPending) {
                RecordCursor<OlderIdType> updatedCursor = oldChild.store.getRecord(oldChild.id);
                try {
                    linkPending(oldChild.id, updatedCursor, false);
                } finally {
                    StreamUtils.closeQuietly(updatedCursor);
                }
            }
        } finally {
            StreamUtils.closeQuietly(newCursor);
        }
    }
    
    /**
     * Copy the entry to the matching entry of the other tree, or restore a deleted entry from the
     * other tree, and update {@link SyncState} so that both entries are kept.
     */
    private <IdType, OtherIdType> void propagate(TreeStore<IdType> store, IdType id) {
        // Maps the entry to the same path in the opposite store. The side holding a deleted entry
        // is always the one overwritten.
        final TreeStore<OtherIdType> another = (TreeStore<OtherIdType>) (store == localStore ? remoteStore : localStore);
        OtherIdType entryId = TreePaths.convertId(store, id, another);

        // find side to be updated
        final NodeMetadata meta = store.getMetadata(id);
        if (meta.isDeleted()) {
            NodeMetadata newState = another.getMetadata(entryId);
            // Restoring a deleted entry needs a live counterpart; two deleted ends break this
            // rule.
            Preconditions.checkState(!newState.isDeleted());
            final RecordCursor<OtherIdType> cursor = another.getRecord(entryId);
            try {
                store.setRecord(id, newState, cursor);
            } finally {
                StreamUtils.closeQuietly(cursor);
            }
        } else {
            RecordCursor<IdType> cursor = store.getRecord(id);
            try {
                another.setRecord(entryId, meta, cursor);
            } finally {
                StreamUtils.closeQuietly(cursor);
            }
        }
        
        // keep both ends of this entry
        SyncState<IdType> entryState = stateFor(store, id);
        // Both ends are marked as kept so that neither is deleted by drainDeletes later in the
        // same sync.
        entryState.toDelete = false;
        SyncState<OtherIdType> otherEntryState = stateFor(another, entryId);
        otherEntryState.toDelete = false;
        
        // queue for timestamp update in applyLinks()
        if (store == localStore) {
            // The pair is stored as (local, remote) whatever side started the copy, as applyLinks
            // expects.
            pendingLinks.add(Pair.create((LocalIdType) id, (RemoteIdType) entryId));
        } else {
            pendingLinks.add(Pair.create((LocalIdType) entryId, (RemoteIdType) id));
        }
    }
    
    /**
     * Run a complete sync to reconcile two colliding entries.
     */
    private PairOutcome reconcile(NodeContext<LocalIdType> localEl, NodeContext<RemoteIdType> remoteEl) {
        final NodeMetadata localInfo = localEl.info;
        final NodeMetadata remoteInfo = remoteEl.info;

        // paired entries must have the same name
        Preconditions.checkStateWithMessage(localInfo.getName().equals(remoteInfo.getName()),
                "local=" + localInfo.getName() + " remote=" + remoteInfo.getName());
        
        Date timestampBefore = localInfo.getTimestamp();
        Date otherTimestampBefore = remoteInfo.getTimestamp();
        
        // identical timestamps, nothing to do
        final PairOutcome outcome = new PairOutcome();
        // Equal timestamps mean the pair was synced before, and the whole subtree is skipped
        // without visiting children.
        if (timestampBefore.equals(otherTimestampBefore)) {
            return outcome;
        }
        
        // sync children first
        stats.numEntries++;
        RunResult result = new RunResult();
        try {
            result = syncPairs(localEl, remoteEl);
        } catch (Throwable e) {
            // Keeps an error already recorded by syncPairs instead of the thrown one. The result
            // is a fresh object when syncPairs throws, so its error is always null there.
            if (result.error == null) {
                result.error = e;
            }
        }
        outcome.changedLocal = result.wroteLocal;

        // collect errors to throw at the end
        if (result.error != null) {
            if (this.firstError == null) {
                this.firstError = result.error;
            }
            // The parent pair is backdated too, so that the next sync comes down to this one.
            outcome.error = result.error;
            // Backdating both entries in memory makes the pair look changed at the next sync.
            // These values reach the store only through the writes below.
            backdate(localInfo);
            backdate(remoteInfo);
        }

        // On cancel, neither entry is updated, so their timestamps still differ and the pair is
        // synced again next time.
        if (cancelSignal.isCanceled()) {
            return outcome;
        }
        
        // whether local entry is newer
        boolean localIsNewer = timestampBefore.after(otherTimestampBefore);
        boolean copyForward = localIsNewer;
        
        // Incomplete children mean the subtree still holds live content, so a deleted end must be
        // restored instead of deleted.
        if (result.incomplete) {
            // children were changed, so a deleted entry is restored from the other side
            if (localInfo.isDeleted()) {
                Preconditions.checkState(!remoteInfo.isDeleted());
                copyForward = false;
            } else if (remoteInfo.isDeleted()) {
                copyForward = true;
            }
        } else {
            if (localIsNewer) {
                // local entry was deleted, delete the remote one as well
                if (localInfo.isDeleted()) {
                    if (remoteInfo.isDeleted()) {
                        copyForward = true;
                    } else if (markDeleted(remoteEl, localInfo)) {
                        copyForward = true;
                        outcome.changedLocal = true;
                    } else {
                        copyForward = false;
                    }
                    
                    // the deleted local entry is removed too
                    if (copyForward) {
                        // The local entry was not decided as kept here, so marking it for deletion
                        // is expected to succeed.
                        Preconditions.checkState(markDeleted(localEl, null));
                        outcome.changedRemote = true;
                        return outcome;
                    }
                }
            } else {
                if (!remoteInfo.isDeleted()) {
                    copyForward = false;
                } else if (markDeleted(localEl, null)) {
                    outcome.changedRemote = true;
                    return outcome;
                } else {
                    Preconditions.checkState(!localInfo.isDeleted());
                    copyForward = true;
                }
            }
        }
        
        if (copyForward) {
            // current entry is newer, propagate local metadata to remote side
            updateEntry(remoteEl, localEl);
            outcome.changedLocal = true;
        } else {
            // current entry is older, propagate remote metadata to local
            if (result.wroteLocal) {
                // children were written during this sync, refresh the remote timestamp
                remoteInfo.setTimestamp(new Date());
                remoteStore.setMetadata(remoteEl.id, remoteInfo);
                
                // prevent skipping next sync if any error is encountered.
                if (result.error != null) {
                    // After an error the fresh timestamp is moved back by one millisecond so the
                    // pair still differs at the next sync.
                    backdate(remoteInfo);
                }
            }
            updateEntry(localEl, remoteEl);
        }
        stats.numUpdates++;
        return outcome;
    }
    
    /**
     * Syncs the children of two paired entries.
     */
    private RunResult syncPairs(NodeContext<LocalIdType> localParent, NodeContext<RemoteIdType> remoteParent) {
        RunResult result = new RunResult();
        if (cancelSignal.isCanceled()) {
            return result;
        }
        
        IdIterator<LocalIdType> localChildren = localStore.getChildren(localParent.id);
        IdIterator<RemoteIdType> remoteChildren;
        // If opening the remote children fails, the local iterator is closed before the error is
        // passed on.
        try {
            remoteChildren = remoteStore.getChildren(remoteParent.id);
        } catch (Throwable e) {
            StreamUtils.closeQuietly(localChildren);
            throw e;
        }
        
        try {
            List<Pair<NodeContext<LocalIdType>, NodeContext<RemoteIdType>>> pairs = pairEntries(localChildren, remoteChildren);
            // One unit of work per pair; each is matched by the step call at the end of the loop,
            // including pairs that fail.
            progressTracker.addWork(pairs.size());
            
            for (Pair<NodeContext<LocalIdType>, NodeContext<RemoteIdType>> pair : pairs) {
                if (cancelSignal.isCanceled()) {
                    return result;
                }
                
                try {
                    if (pair.first == null) {
                        stats.numEntries++;
                        // localParent missed entry, copy to local
                        NodeContext<RemoteIdType> elsewhere = Preconditions.checkNotNull(pair.second);
                        if (!elsewhere.info.isDeleted()) {
                            NodeContext<LocalIdType> newLocal = copyEntry(localParent, elsewhere);
                            // Syncs the children of the new copy right away, because its parent
                            // pairs would otherwise hide them until the next sync.
                            Throwable error = syncNewEntry(newLocal, elsewhere, newLocal);
                            result.error = result.error != null ? result.error : error;
                            
                            result.incomplete = true;
                            if (cancelSignal.isCanceled()) {
                                // A copy made just before a cancel is backdated so its children
                                // are synced next time.
                                backdateEntry(newLocal);
                            }
                            stats.numInserts++;
                        }
                    } else if (pair.second == null) {
                        stats.numEntries++;
                        // remoteParent missed entry, copy to remote
                        NodeContext<LocalIdType> elsewhere = pair.first;
                        if (elsewhere.info.isDeleted()) {
                            // A deleted local-only entry has no counterpart, so it is removed with
                            // no deleted state kept.
                            markDeleted(elsewhere, null);
                        } else {
                            NodeContext<RemoteIdType> newRemote = copyEntry(remoteParent, elsewhere);
                            Throwable error = syncNewEntry(elsewhere, newRemote, newRemote);
                            result.error = result.error != null ? result.error : error;
                            
                            result.wroteLocal = true;
                            result.incomplete = true;
                            if (cancelSignal.isCanceled()) {
                                backdateEntry(newRemote);
                            }
                            stats.numInserts++;
                        }
                    } else {
                        PairOutcome modified = reconcile(pair.first, pair.second);
                        result.wroteLocal |= modified.changedLocal;
                        result.error = result.error != null ? result.error : modified.error;
                        // Anything but a deletion of both ends leaves the parent incomplete, which
                        // stops the parent from being deleted in reconcile.
                        if (!modified.changedRemote) {
                            result.incomplete = true;
                        }
                    }
                } catch (Throwable e) {
                    // keep going after individual entry errors
                    result.incomplete = true;
                    if (result.error == null) {
                        result.error = e;
                    }
                    // One failing entry is counted and skipped, and the rest of its siblings are
                    // still synced.
                    stats.numSkippedEntries++;
                }
                
                progressTracker.step();
            }
        } finally {
            StreamUtils.closeQuietly(localChildren);
            StreamUtils.closeQuietly(remoteChildren);
        }
        return result;
    }
    
    /**
     * Syncs the children of a newly inserted entry. On error, the new entry is backdated so that
     * it is synced again next time, and the error is returned for its parent.
     */
    private <NewObjectIdType> Throwable syncNewEntry(
            NodeContext<LocalIdType> localNode,
            NodeContext<RemoteIdType> remoteNode,
            NodeContext<NewObjectIdType> newNode) {
        // The new node must be one of the pair, since its backdate is written through its own
        // store.
        Preconditions.checkState(newNode == localNode || newNode == remoteNode);
        
        RunResult result = new RunResult();
        try {
            result = syncPairs(localNode, remoteNode);
        } catch (Throwable e) {
            if (result.error == null) {
                result.error = e;
            }
        }
        
        if (result.error != null) {
            if (this.firstError == null) {
                this.firstError = result.error;
            }
            backdate(newNode.info);
            // The backdated time is written so the new entry and its counterpart differ at the
            // next sync.
            newNode.store.setMetadata(newNode.id, newNode.info);
        }
        return result.error;
    }
    
    private static class RunResult {
        boolean wroteLocal;
        boolean incomplete;
        Throwable error;
    }
    
    private static class PairOutcome {
        boolean changedLocal;
        boolean changedRemote;
        Throwable error;
    }
    
    /**
     * Update the timestamps of propagated entry pairs.
     */
    private void applyLinks() {
        // All propagated pairs receive the same time so both ends compare equal afterwards.
        Date now = new Date();
        for (Pair<LocalIdType, RemoteIdType> idMapping : this.pendingLinks) {
            new TimestampUpdater<>(localStore).updateTimestamps(Preconditions.checkNotNull(idMapping.first), now);
            new TimestampUpdater<>(remoteStore).updateTimestamps(Preconditions.checkNotNull(idMapping.second), now);
        }
        pendingLinks.clear();
    }
    
    public void sync() {
        progressTracker.start();
        progressTracker.addWork(1);

        // reset flags
        this.firstError = null;
        
        // reconcile the root entries
        LocalIdType localRootId = localStore.getRoot();
        RemoteIdType remoteRootId = remoteStore.getRoot();
        reconcile(new NodeContext<>(localStore, localRootId, localStore.getMetadata(localRootId)),
                new NodeContext<>(remoteStore, remoteRootId, remoteStore.getMetadata(remoteRootId)));

        // deletion is deferred until all links are collected.
        drainDeletes(localStore, localStates);
        drainDeletes(remoteStore, remoteStates);
        
        applyLinks();
        progressTracker.finish();
        
        // The first error stops nothing during the run; it is thrown only after deletes and
        // timestamp updates are done. Checked errors are wrapped in RuntimeException.
        if (this.firstError != null) {
            if (this.firstError instanceof RuntimeException) {
              throw (RuntimeException) this.firstError;
            } 
            throw new RuntimeException(this.firstError);
        }
    }
}
