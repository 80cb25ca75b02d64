/*
 * Bundles a store, a node id and that node's metadata into one immutable holder.
 */
package app.cache;

final class NodeContext<IdType> {
	public final TreeStore<IdType> store;
	public final IdType id;
	public final NodeMetadata info;

	NodeContext(TreeStore<IdType> store, IdType id, NodeMetadata info) {
		this.store = store;
		this.id = id;
		this.info = info;
	}
}
