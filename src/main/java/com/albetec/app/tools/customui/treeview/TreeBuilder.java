package com.albetec.app.tools.customui.treeview;

import java.util.ArrayList;

/**
 * Construit l'arbre a partir de noeuds donnes dans l'ordre d'affichage avec leur niveau : chaque
 * noeud se place sous le dernier noeud ajoute du niveau juste au-dessus.
 */
public class TreeBuilder<T> {

	private final TreeStateManager<T> manager;
	/** dernier noeud ajoute a chaque niveau, du niveau 0 au niveau du dernier ajout */
	private final ArrayList<T> lastAtLevel = new ArrayList<T>();

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	public synchronized void sequentiallyAddNextNode(T id, int level) {
		if (level < 0 || level > lastAtLevel.size()) {
			throw new IllegalArgumentException("Level " + level + " cannot follow level " + (lastAtLevel.size() - 1));
		}
		T parent = level == 0 ? null : lastAtLevel.get(level - 1);
		manager.addChild(parent, id);
		while (lastAtLevel.size() > level) {
			lastAtLevel.remove(lastAtLevel.size() - 1);
		}
		lastAtLevel.add(id);
	}
}
