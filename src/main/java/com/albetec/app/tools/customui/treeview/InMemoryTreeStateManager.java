/*
 * Keeps a tree of ids in memory. addChild hangs a new node under its parent, or under a hidden
 * root at level -1, and indexes it by id. getVisibleList flattens the tree depth-first and caches
 * the result until the next addChild.
 */
package com.albetec.app.tools.customui.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Arbre garde en memoire : chaque noeud connait son parent et ses enfants.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private static class Node<T> {
		final T id;
		final int level;
		final List<Node<T>> children = new ArrayList<Node<T>>();

		Node(T id, int level) {
			this.id = id;
			this.level = level;
		}
	}

	/**
	 * Level -1 so that its children get level 0.
	 */
	private final Node<T> root = new Node<T>(null, -1);
	private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
	/**
	 * Null whenever the tree has changed; getVisibleList hands out this cached list itself and
	 * rebuilds it only when needed.
	 */
	private List<T> visibleCache;

	public InMemoryTreeStateManager() {
	}

	@Override
	public void addChild(T parent, T newChild) {
		Node<T> parentNode = parent == null ? root : nodes.get(parent);
		Node<T> node = new Node<T>(newChild, parentNode.level + 1);
		parentNode.children.add(node);
		// A duplicate id replaces the map entry, but both nodes stay in the tree and are both
		// listed.
		nodes.put(newChild, node);
		visibleCache = null;
	}

	@Override
	public List<T> getVisibleList() {
		if (visibleCache == null) {
			visibleCache = new ArrayList<T>();
			addSubtree(root, visibleCache);
		}
		return visibleCache;
	}

	private void addSubtree(Node<T> node, List<T> out) {
		for (Node<T> child : node.children) {
			// Pre-order: a parent comes before its children, so A with children B and C, where B
			// has child D, gives A, B, D, C.
			out.add(child.id);
			addSubtree(child, out);
		}
	}

	@Override
	public int getVisibleCount() {
		return getVisibleList().size();
	}

	@Override
	public TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> node = nodes.get(id);
		return new TreeNodeInfo<T>(id, node.level);
	}
}
