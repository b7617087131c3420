package com.albetec.app.tools.customui.treeview;

import java.util.List;

/**
 * Garde la structure d'un arbre dont les noeuds sont identifies par T.
 */
public interface TreeStateManager<T> {

	/** Ajoute newChild en dernier enfant de parent (null = racine). */
	void addChild(T parent, T newChild);

	/** Tous les noeuds, dans l'ordre d'affichage (parcours en profondeur). */
	List<T> getVisibleList();

	int getVisibleCount();

	TreeNodeInfo<T> getNodeInfo(T id);
}
