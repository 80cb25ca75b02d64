/*
 * Pairs a node's metadata header with its JSON data array, and converts the pair to and from a
 * JSON object holding timestamp, deleted and data.
 */
package com.syrato.diary.sync.drive;

import java.util.Date;

import app.cache.NodeMetadata;
import app.cache.check.Preconditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Node header with its JSON data.
 */
class SyncRecord {
  private final NodeMetadata header;
  private final JSONArray data;

  SyncRecord(NodeMetadata header, JSONArray data) {
    this.header = header;
    this.data = data;
  }

  /**
   * The timestamp is required, and a missing one surfaces as a wrapped JSONException; deleted
   * defaults to false and absent data to an empty array.
   */
  SyncRecord(String name, JSONObject o) {
    try {
      header = new NodeMetadata(name);
      header.setTimestamp(new Date(o.getLong("timestamp")));
      if (o.optBoolean("deleted", false)) {
        header.markDeleted();
      }
      JSONArray array = o.optJSONArray("data");
      data = array == null ? new JSONArray() : array;
    } catch (JSONException e) {
      Preconditions.throwWrapped(e);
      throw null;
    }
  }

  final JSONArray getData() {
    return data;
  }

  final NodeMetadata getHeader() {
    return header;
  }

  /**
   * Omits deleted when false and data when empty, matching the defaults the name-and-object
   * constructor reads back.
   */
  JSONObject toJson() {
    JSONObject o = new JSONObject();
    try {
      o.put("timestamp", header.getTimestamp().getTime());
      if (header.isDeleted()) {
        o.put("deleted", true);
      }
      if (data.length() > 0) {
        o.put("data", data);
      }
    } catch (JSONException e) {
      Preconditions.throwWrapped(e);
      throw null;
    }
    return o;
  }
}
