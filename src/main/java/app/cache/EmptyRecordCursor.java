/*
 * A record cursor with no rows: getCount is 0, close does nothing, and every column accessor
 * throws UnsupportedOperationException.
 */
package app.cache;

import java.io.InputStream;

public final class EmptyRecordCursor<IdType> extends RecordCursor<IdType> {

	public EmptyRecordCursor(TreeStore<IdType> store) {
		super(store);
	}

	@Override public InputStream openStream(int column) {
		throw new UnsupportedOperationException();
	}

	@Override public void close() {
	}

	@Override public Object get(int column) {
		throw new UnsupportedOperationException();
	}

	@Override public int getCount() {
		return 0;
	}

	/**
	 * Equal to any RecordCursor over the same store object that also reports a count of 0.
	 */
	@Override public boolean equals(Object other) {
		if (other instanceof RecordCursor) {
			RecordCursor otherCursor = (RecordCursor) other;
			return (otherCursor.store == store) && (otherCursor.getCount() == 0);
		}

		return false;
	}

	/**
	 * Hashing only the store gives equal empty cursors of one store the same hash.
	 */
	@Override public int hashCode() {
		return store.hashCode();
	}

	@Override public int getType(int column) {
		throw new UnsupportedOperationException();
	}
}
