package app.cache;

import java.util.LinkedList;

public class TreePaths {
	/**
	 * Collects names from nodeId up to treeRoot, returned root first; treeRoot must be an ancestor
	 * of nodeId.
	 */
	public static <IdType> LinkedList<String> getPathNames(TreeStore<IdType> store, IdType treeRoot, IdType nodeId,
			boolean includeRoot) {
		LinkedList<String> path = new LinkedList<String>();
		while (true) {
			boolean isRoot = nodeId.equals(treeRoot);

			// Without the root, a path from the root itself is empty.
			if (isRoot && !includeRoot) {
				break;
			}

			NodeMetadata metadata = store.getMetadata(nodeId);
			path.addFirst(metadata.getName());

			if (isRoot) {
				break;
			}

			nodeId = store.getParent(nodeId);
		}

		return path;
	}

	/**
	 * Looks up the node of the target store that has the same path of names as the given node of the source store.
	 */
	static <SourceIdType, TargetIdType> TargetIdType convertId(TreeStore<SourceIdType> source, SourceIdType id,
			TreeStore<TargetIdType> target) {
		if (target == source) {
			return (TargetIdType) id;
		}

		SourceIdType sourceRoot = source.getRoot();
		TargetIdType targetRoot = target.getRoot();

		if (id.equals(sourceRoot)) {
			return targetRoot;
		}

		// The source root is excluded, so the walk starts from the target root; the path is not
		// empty since id is not the root.
		LinkedList<String> path = getPathNames(source, sourceRoot, id, false);

		TargetIdType nodeId = targetRoot;
		do {
			// Each step looks up a child by name in the target store.
			nodeId = target.getChild(nodeId, path.removeFirst());
		} while (!path.isEmpty());

		return nodeId;
	}
}
