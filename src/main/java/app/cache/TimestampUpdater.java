/*
 * Stamps a node and each of its ancestors, up to the store's root, with one date.
 */
package app.cache;

import java.util.Date;

public class TimestampUpdater<IdType> {
	private final TreeStore<IdType> store;
	private final IdType root;
	
	public TimestampUpdater(TreeStore<IdType> store) {
		this.store = store;
		root = store.getRoot();
	}
	
	public void touch(IdType id) {
		updateTimestamps(id, new Date());
	}
	
	void updateTimestamps(IdType id, Date date) {
		// Example: touching a node two levels below the root writes three metadata records and
		// stops after the root.
		while (true) {
			NodeMetadata metadata = store.getMetadata(id);
			metadata.setTimestamp(date);
			store.setMetadata(id, metadata);

			if (id.equals(root)) break;

			id = store.getParent(id);
		}
	}
}
