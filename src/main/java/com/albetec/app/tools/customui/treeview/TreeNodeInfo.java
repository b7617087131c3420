package com.albetec.app.tools.customui.treeview;

/**
 * Informations d'un noeud de l'arbre pour son affichage.
 */
public class TreeNodeInfo<T> {
	private final T id;
	private final int level;
	private final boolean withChildren;

	public TreeNodeInfo(T id, int level, boolean withChildren) {
		this.id = id;
		this.level = level;
		this.withChildren = withChildren;
	}

	public T getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public boolean isWithChildren() {
		return withChildren;
	}
}
