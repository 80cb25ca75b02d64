/*
 * Parses and writes the sync manifest JSON, where "version" must be 1 and every other top-level
 * key maps to an object parsed as a SyncRecord. toString rebuilds the JSON from the entries map.
 * That map is returned directly by getEntries, so changes made through it appear in the next
 * serialisation.
 */
package com.syrato.diary.sync.drive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.check.Preconditions;

class SyncManifest {

    private final FileId fileRef;
    private final HashMap<String, SyncRecord> entries = new HashMap<>();

    SyncManifest(FileId fileId, String json) {

        this.fileRef = fileId;
        try {
            JSONObject o = new JSONObject(json);

            int version = o.getInt("version");
            // Any other version throws, with the value included in the message.
            Preconditions.requireTrueWithInfo(version == 1, "version=", version);

            for (Iterator<String> iterator = o.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (key.equals("version")) continue;
                // A key whose value is not a JSON object makes getJSONObject throw, and the whole
                // parse fails wrapped.
                entries.put(key, new SyncRecord(key, o.getJSONObject(key)));
            }

        } catch (JSONException e) {
            throw Preconditions.throwWrapped(e);
        }
    }

    /**
     * Parsing this JSON gives a manifest with no entries.
     */
    static String emptyManifestJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("version", 1);
            return o.toString();
        } catch (JSONException e) {
            throw Preconditions.throwWrapped(e);
        }
    }

    final FileId getFileRef() {
        return fileRef;
    }

    final Map<String, SyncRecord> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        try {
            JSONObject o = new JSONObject();
            o.put("version", 1);
            for (Map.Entry<String, SyncRecord> entry : entries.entrySet()) {
                o.put(entry.getKey(), entry.getValue().toJson());
            }
            return o.toString();
        } catch (JSONException e) {
            throw Preconditions.throwWrapped(e);
        }
    }
}
