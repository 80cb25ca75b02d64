/*
 * Stores a record as a JSONArray of objects, each with an int "type" key plus a "values" object or
 * a slash-joined "ref" string as payload. It is built either from an existing array or by
 * converting another RecordCursor, and is read back through getType, get, getStrings and
 * openStream. The folder node is kept so that stream entries can be opened through the tree
 * provider.
 */
package com.syrato.diary.sync.drive;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Iterator;

import app.cache.RecordCursor;
import app.cache.check.Preconditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic JSON based implementation of RecordCursor.
 * Entry types: 0 values, 1 reference, 2 stream.
 */
public class JsonCursor extends RecordCursor<TreeNode> {
  private final TreeNode folder;
  private final JSONArray entries;

  JsonCursor(DriveTreeProvider tree, TreeNode folder, JSONArray rows) {
    super(tree);
    this.folder = folder;
    this.entries = rows;
  }

  /**
   * Every value is stored through getAsString, so get returns numbers as strings inside the
   * ContentValues; a type outside 0 to 2 throws IllegalStateException.
   */
  JsonCursor(DriveTreeProvider tree, TreeNode folder, RecordCursor<?> rows) {
    super(tree);
    this.folder = folder;
    this.entries = new JSONArray();
    try {
      for (int i = 0, size = rows.getCount(); i < size; i++) {
        JSONObject o = new JSONObject();
        int type = rows.getType(i);
        o.put("type", type);
        switch (type) {
          case 1: {
            // e.g. the strings {"a", "b"} are stored as the ref "a/b".
            o.put("ref", TextUtils.join("/", rows.getStrings(i)));
            break;
          }
          case 0: {
            JSONObject json = new JSONObject();
            ContentValues values = rows.getValues(i);
            for (String key : values.keySet()) {
              json.put(key, values.getAsString(key));
            }
            o.put("values", json);
            break;
          }
          case 2:
            break;
          default:
            throw new IllegalStateException();
        }
        entries.put(o);
      }
    } catch (JSONException e) {
      Preconditions.throwWrapped(e);
      throw null;
    }
  }

  @Override
  public int getType(int index) {
    try {
      return entries.getJSONObject(index).getInt("type");
    } catch (JSONException e) {
      Preconditions.throwWrapped(e);
      throw null;
    }
  }

  final JSONArray getEntries() {
    return entries;
  }

  @Override
  public void close() {
  }

  @Override
  public Object get(int index) {
    try {
      JSONObject obj = entries.getJSONObject(index);
      int type = obj.getInt("type");
      switch (type) {
        case 0: {
          JSONObject json = obj.getJSONObject("values");
          ContentValues values = new ContentValues();
          for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String key = i.next();
            values.put(key, json.getString(key));
          }
          return values;
        }
        case 1: {
          // Resolves a ref by walking from the tree root: the first segment must equal the root's
          // name and each later one is looked up as a child, e.g. "a/b/c" gives
          // getChild(getChild(root, "b"), "c"). Stream entries cannot be read here and throw.
          String ref = obj.getString("ref");
          String[] path = ref.split("/");
          TreeNode node = store.getRoot();
          Preconditions.requireTrue(store.getMetadata(node).getName().equals(path[0]));
          for (int i = 1; i < path.length; i++) {
            node = store.getChild(node, path[i]);
          }
          return node;
        }
        default:
          throw new UnsupportedOperationException();
      }
    } catch (JSONException e) {
      Preconditions.throwWrapped(e);
      throw null;
    }
  }

  @Override
  public int getCount() {
    return entries.length();
  }

  final TreeNode getFolder() {
    return folder;
  }

  @Override
  public String[] getStrings(int index) {
    Preconditions.requireTrue(getType(index) == 1);
    try {
      return entries.getJSONObject(index).getString("ref").split("/");
    } catch (JSONException e) {
      Preconditions.throwWrapped(e);
      throw null;
    }
  }

  @Override
  public InputStream openStream(int index) {
    Preconditions.requireTrue(getType(index) == 2);
    // The index is checked only for its type; the stream always comes from this cursor's folder
    // node.
    return ((DriveTreeProvider) store).openInputStream(folder);
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
