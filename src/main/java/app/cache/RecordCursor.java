/*
 * Base for cursors over one node's record in a TreeStore: subclasses report a type code per
 * column, and each typed getter requires its code before reading. Code 0 holds ContentValues, code
 * 1 holds an id of this store and code 2 is read as a stream; IOExceptions become
 * RuntimeExceptions.
 */
package app.cache;

import android.content.ContentValues;

import app.cache.check.Preconditions;
import app.cache.io.StreamArchive;

import java.io.IOException;
import java.io.InputStream;

public abstract class RecordCursor<IdType> implements StreamArchive {
	protected final TreeStore<IdType> store;

	protected RecordCursor(TreeStore<IdType> store) {
		this.store = store;
	}

	public abstract int getType(int column);

	public ContentValues getValues(int column) {
		Preconditions.requireTrue(getType(column) == 0);
		try {
			Object value = get(column);
			Preconditions.requireNonNullAs(value);
			return (ContentValues) value;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int getSize() {
		return 0;
	}

	/**
	 * Returns the node of targetTree that has the same path of names as the stored id, or the id
	 * itself when targetTree is this store.
	 */
	public <TargetIdType> TargetIdType getReferencedId(int column, TreeStore<TargetIdType> targetTree) {
		Preconditions.requireTrue(getType(column) == 1);
		Object value;
		try {
			value = get(column);
			Preconditions.requireNonNullAs(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return TreePaths.convertId(store, (IdType) value, targetTree);
	}

	public String[] getStrings(int column) {
		Preconditions.requireTrue(getType(column) == 1);
		Object value;
		try {
			value = get(column);
			Preconditions.requireNonNullAs(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The names run from the store's root, root name included, down to the referenced node.
		return TreePaths.getPathNames(store, store.getRoot(), (IdType) value, true).toArray(new String[] {});
	}

	public InputStream getStream(int column) {
		Preconditions.requireTrue(getType(column) == 2);
		try {
			return openStream(column);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
