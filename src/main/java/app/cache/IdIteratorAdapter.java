/*
 * Wraps a plain Iterator as an IdIterator: hasNext and next pass straight through, and close does
 * nothing.
 */
package app.cache;

import java.util.Iterator;

public class IdIteratorAdapter<IdType> implements IdIterator<IdType> {

	private final Iterator<IdType> iterator;
	
	public IdIteratorAdapter(Iterator<IdType> iterator) {
		this.iterator = iterator;
	}
	
	@Override public void close() {
	}

	@Override public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override public IdType next() {
		return iterator.next();
	}
}
