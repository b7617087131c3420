package com.albetec.app.tools.customui.treeview;

/**
 * Informations d'un noeud de l'arbre pour son affichage : son identifiant et son niveau (0 pour
 * une racine).
 */
public class TreeNodeInfo<T> {
	private final T id;
	private final int level;

	public TreeNodeInfo(T id, int level) {
		this.id = id;
		this.level = level;
	}

	public T getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}
}
