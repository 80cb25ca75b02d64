/*
 * Holds a node's name, timestamp and deleted flag in a ContentValues whose keys match COLUMNS.
 * Getters check that their key is present before reading it, and setters write straight into the
 * shared map.
 */
package app.cache;

import android.content.ContentValues;

import app.cache.check.Preconditions;
import app.cache.util.ContentValuesEquality;

import java.util.Date;

public class NodeMetadata {
	public static final String[] COLUMNS = new String[] { "name", "timestamp", "deleted" };

	public final ContentValues values;

	public NodeMetadata(ContentValues values) {
		this.values = values;
	}

	/**
	 * A new node starts at timestamp 0, the epoch, and is not deleted.
	 */
	public NodeMetadata(String name) {
		this.values = new ContentValues();
		values.put("name", name);
		values.put("timestamp", 0L);
		values.put("deleted", 0);
	}

	public String getName() {
		Preconditions.requireTrue(values.containsKey("name"));
		return values.getAsString("name");
	}

	public Date getTimestamp() {
		Preconditions.requireTrue(values.containsKey("timestamp"));
		// The value is stored as milliseconds since the epoch, the form that setTimestamp writes
		// with getTime.
		return new Date(values.getAsLong("timestamp"));
	}

	public boolean isDeleted() {
		Preconditions.requireTrue(values.containsKey("deleted"));
		return values.getAsInteger("deleted") != 0;
	}

	public void markDeleted() {
		values.put("deleted", 1);
	}

	public void setTimestamp(Date date) {
		values.put("timestamp", date.getTime());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null) return false;
		// An exact class match is required, so an instance of a subclass never equals a
		// NodeMetadata.
		if (NodeMetadata.class != other.getClass()) return false;

		NodeMetadata otherInfo = (NodeMetadata) other;

		return ContentValuesEquality.equal(values, otherInfo.values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
