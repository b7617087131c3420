package com.albetec.app.tools.customui.treeview;

import java.util.List;

/**
 * Garde la structure d'un arbre dont les noeuds sont identifies par T.
 */
public interface TreeStateManager<T> {

	/** Ajoute newChild sous parent (null = racine), apres afterChild (null = en dernier). */
	void addAfterChild(T parent, T newChild, T afterChild);

	/** Les noeuds dans l'ordre d'affichage (parcours en profondeur). */
	List<T> getVisibleList();

	int getVisibleCount();

	TreeNodeInfo<T> getNodeInfo(T id);
}
