package com.syrato.diary.sync.drive;

import java.util.HashMap;

import app.cache.check.Objects2;

/**
 * Node of the synced tree, matched by its file id when known, else by parent and name.
 */
public class TreeNode {
  final TreeNode parent;
  final HashMap<String, TreeNode> children = new HashMap<>();
  final String name;
  FileId key;
  SyncManifest manifest;

  /**
   * Root node: it is its own parent and has an empty name.
   */
  private TreeNode(FileId key) {
    this.key = key;
    parent = this;
    name = "";
  }

  TreeNode(TreeNode parent, String name) {
    this.parent = parent;
    this.name = name;
  }

  static TreeNode forKey(FileId key) {
    return new TreeNode(key);
  }

  /**
   * Nodes match when this node has a key equal to the other's, otherwise by the same parent
   * instance and name.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof TreeNode) {
      TreeNode other = (TreeNode) o;
      if (key != null && Objects2.equal(key, other.key)) {
        return true;
      }
      return parent == other.parent && name.equals(other.name);
    }
    return false;
  }
}
