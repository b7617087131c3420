package com.albetec.app.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

public abstract class BaseArticleFragment extends BaseFragment {
	
	/**
	 * Cursor owned by the subclass; closing it is left to that subclass.
	 */
	protected Cursor c;
    protected int oldCurrentPage = 1;
    protected int currentPage = 1;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under the keys that subclasses read back in onCreateView. Both pages start at 1.
		savedInstanceState.putInt("oldCurrentPage", oldCurrentPage);
		savedInstanceState.putInt("currentPage", currentPage);
	}
	
	/**
	 * Méthode qui sera utiliser pour afficher le titre du onglet dans l'activity faisant appelle à ce fragment.
	 * @param context Contexte de votre activity.
	 * @return Retourne le texte qui s'affichera dans l'onglet.
	 */
	public abstract String getTitle(Context context);
	
}
