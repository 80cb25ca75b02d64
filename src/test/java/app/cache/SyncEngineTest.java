/*
 * Checks that a sync finishes and removes two local entries whose records point at each other once
 * the remote store holds both as deleted with a later time. MemoryStore serves as both stores: a
 * flat tree of integer ids with node 0 as root, where each node's record is a list of ids of other
 * nodes and metadata is copied on the way in and out. The sync runs on its own thread, so a sync
 * that never returns fails on a timeout.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** The deletes of a sync (job 26) when the records of deleted entries link to each other. */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    /** A tree in memory whose records hold only links to other nodes of the same tree. */
    static class MemoryStore implements TreeStore<Integer> {
        /**
         * Parent of each id, with null for the root; delete drops a node from this map and from
         * metadata but keeps its links entry.
         */
        final HashMap<Integer, Integer> parents = new HashMap<>();
        final HashMap<Integer, NodeMetadata> metadata = new HashMap<>();
        final HashMap<Integer, List<Integer>> links = new HashMap<>();
        /**
         * Ids are handed out in order from 0, so the node added by the constructor is the root
         * that getRoot returns.
         */
        private int nextId;

        MemoryStore(long rootTime) {
            add(null, "root", rootTime, false);
        }

        /**
         * Every node, the root included, starts with an empty record; time and the deleted flag go
         * into its metadata.
         */
        int add(Integer parent, String name, long time, boolean deleted) {
            int id = nextId++;
            NodeMetadata meta = new NodeMetadata(name);
            meta.setTimestamp(new Date(time));
            if (deleted) meta.markDeleted();
            parents.put(id, parent);
            metadata.put(id, meta);
            links.put(id, new ArrayList<>());
            return id;
        }

        @Override public Integer getRoot() { return 0; }
        @Override public Integer getParent(Integer id) { return parents.get(id); }
        /**
         * Scans every id for a node under this parent with this name and returns the first in hash
         * order, or null; the root's null parent never equals a real id.
         */
        @Override public Integer getChild(Integer parent, String name) {
            for (Integer id : metadata.keySet()) {
                if (parent.equals(parents.get(id)) && metadata.get(id).getName().equals(name)) return id;
            }
            return null;
        }
        /**
         * The node is first added with time 0, then setRecord replaces that metadata with the
         * given one and fills in its links.
         */
        @Override public Integer insertChild(Integer parent, NodeMetadata meta, RecordCursor<?> record) {
            int id = add(parent, meta.getName(), 0, false);
            setRecord(id, meta, record);
            return id;
        }
        /**
         * Stores a copy of the values, so later changes to the caller's object do not reach the
         * store; getMetadata copies the other way.
         */
        @Override public void setMetadata(Integer id, NodeMetadata meta) {
            metadata.put(id, new NodeMetadata(new ContentValues(meta.values)));
        }
        @Override public NodeMetadata getMetadata(Integer id) {
            return new NodeMetadata(new ContentValues(metadata.get(id).values));
        }
        @Override public void saveMetadata(Integer id, NodeMetadata meta) { setMetadata(id, meta); }
        /**
         * The children are collected into a list first, so deleting nodes while walking them does
         * not disturb the iteration.
         */
        @Override public IdIterator<Integer> getChildren(Integer parent) {
            return new IdIteratorAdapter<>(metadata.keySet().stream()
                    .filter(id -> parent.equals(parents.get(id))).collect(Collectors.toList()).iterator());
        }
        @Override public void delete(Integer id) {
            metadata.remove(id);
            parents.remove(id);
        }
        /**
         * Each column of the record is one linked id; the cursor reads the list held at this call,
         * which setRecord replaces rather than changes.
         */
        @Override public RecordCursor<Integer> getRecord(Integer id) {
            List<Integer> fields = links.get(id);
            return new RecordCursor<Integer>(this) {
                @Override public int getType(int column) { return 1; }
                @Override public Object get(int column) { return fields.get(column); }
                @Override public int getCount() { return fields.size(); }
                @Override public InputStream openStream(int column) { throw new UnsupportedOperationException(); }
                @Override public void close() { }
            };
        }
        /**
         * Each column is resolved through getReferencedId against this store, and those ids become
         * the node's new links.
         */
        @Override public void setRecord(Integer id, NodeMetadata meta, RecordCursor<?> record) {
            setMetadata(id, meta);
            List<Integer> fields = new ArrayList<>();
            for (int i = 0; i < record.getCount(); i++) fields.add(record.getReferencedId(i, this));
            links.put(id, fields);
        }
        @Override public void close() { }
    }

    @Test
    public void deletesEntriesWhoseRecordsLinkToEachOther() throws Exception {
        MemoryStore local = new MemoryStore(1);
        MemoryStore remote = new MemoryStore(2);
        int a = local.add(0, "a", 1, false);
        int b = local.add(0, "b", 1, false);
        // a and b now each hold the other's id, a cycle of two.
        local.links.get(a).add(b);
        local.links.get(b).add(a);
        // both deleted on the other side later
        remote.add(0, "a", 2, true);
        remote.add(0, "b", 2, true);

        Thread sync = new Thread(new SyncEngine<>(local, remote, new MutableLiveData<>())::sync);
        sync.setDaemon(true);
        sync.start();
        // The daemon flag lets the runner exit even if sync never returns; a thread still alive
        // after ten seconds fails the test.
        sync.join(10000);
        assertFalse("the sync hangs", sync.isAlive());
        // Only the root, id 0, may remain once a and b are deleted.
        assertEquals(Collections.singleton(0), local.metadata.keySet());
    }
}
