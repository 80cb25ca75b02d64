/*
 * Persists a tree of nodes keyed by IdType, where each node has a parent, named children, metadata
 * and a record read through a RecordCursor. Iterators returned by getChildren must be closed.
 */
package app.cache;

import java.io.Closeable;

public interface TreeStore<IdType> extends Closeable {
	IdType getRoot();
	
	IdType getParent(IdType id);

	IdType getChild(IdType parent, String name);

	IdType insertChild(IdType parent, NodeMetadata metadata, RecordCursor<?> record);

	void setMetadata(IdType id, NodeMetadata metadata);
	
	NodeMetadata getMetadata(IdType id);
	
	void saveMetadata(IdType id, NodeMetadata metadata);

	/**
	 * @return {@link IdIterator} - requires closing 
	 */
	IdIterator<IdType> getChildren(IdType id);

	void delete(IdType id);
	
	RecordCursor<IdType> getRecord(IdType id);
	
	void setRecord(IdType id, NodeMetadata metadata, RecordCursor<?> record);
}
