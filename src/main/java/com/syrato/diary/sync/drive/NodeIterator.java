/*
 * Turns the parent's manifest records into child nodes one at a time, matching by header name. An
 * existing cached child is returned as is; otherwise a new node is created and cached, so repeated
 * walks yield the same node objects.
 */
package com.syrato.diary.sync.drive;

import java.util.Iterator;

import app.cache.IdIterator;

/* package */ class NodeIterator implements IdIterator<TreeNode> {

	private final TreeNode parent;
	private final Iterator<SyncRecord> entries;

	/* package */ NodeIterator(TreeNode parent, Iterator<SyncRecord> entries) {
		this.parent = parent;
		this.entries = entries;
	}

	@Override
	public boolean hasNext() {
		return entries.hasNext();
	}

	@Override
	public TreeNode next() {
		SyncRecord entry = entries.next();
		String name = entry.getHeader().getName();
		TreeNode child = parent.children.get(name);
		if (child == null) {
			child = new TreeNode(parent, entry.getHeader().getName());
			parent.children.put(child.name, child);
		}
		return child;
	}

	@Override
	public void close() {
		// Do nothing
	}
}
