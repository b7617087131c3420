package com.albetec.app.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.albetec.app.R;

/**
 * Fragment comportant la liste de categories du menu de droite.
 */
public class CategoriesFragment extends Fragment implements View.OnClickListener {

	private static final String CURRENT_CATEGORY_KEY = "current_category";
	private CategoriesListChangeListener listener;

	/**
	 * Static, so the value is shared by every instance and outlives each one; the one-argument
	 * constructor overwrites it for all of them.
	 */
	public static int currentCategoryIndex = 0;
	private LinearLayout categoriesList;
	private int oldCategory=R.id.news;

	public CategoriesFragment() {

	}

	public CategoriesFragment(int currentCategoryId) {
		currentCategoryIndex = currentCategoryId;
	}

	/**
	 * Initialise la vue du fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View result = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_right, null);
		result.findViewById(R.id.news).setOnClickListener(this);
		result.findViewById(R.id.reviews).setOnClickListener(this);
		result.findViewById(R.id.interviews).setOnClickListener(this);
		result.findViewById(R.id.apps).setOnClickListener(this);
		result.findViewById(R.id.operateurs).setOnClickListener(this);
		result.findViewById(R.id.rumeurs).setOnClickListener(this);
		result.findViewById(R.id.legal).setOnClickListener(this);
		result.findViewById(R.id.social).setOnClickListener(this);
		result.findViewById(R.id.glass).setOnClickListener(this);
		result.findViewById(R.id.dev).setOnClickListener(this);
		result.findViewById(R.id.tv).setOnClickListener(this);

		categoriesList = (LinearLayout) result.findViewById(R.id.categoriesList);
		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// CategoriesListChangeListener.
		listener = (CategoriesListChangeListener) activity;
	}

	/**
	 * Both R.id.news and 0 mark the first entry as active.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Marquer la categorie courante comme active
		if(currentCategoryIndex == R.id.news || currentCategoryIndex==0)
			setPicture(0);
		else
			setPicture(currentCategoryIndex);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(CURRENT_CATEGORY_KEY, currentCategoryIndex);
		outState.putInt("oldCategory",oldCategory);
	}

	/**
	 * Prend en compte le clic sur une categorie.
	 */
	@Override
	public void onClick(View v) {
		//On enleve l'effet de selection de l'ancienne categorie et on l'active sur la nouvelle.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// oldCategory holds the entry marked active, so the click clears it.
			// setActivated exists only from Honeycomb on.
			categoriesList.findViewById(oldCategory).setActivated(false);
			v.setActivated(true);
		}

		switch(v.getId()) {
		//Chaque vue de categorie correspond a un identifiant de default_categories_id
			case R.id.dev:
				// Array indices follow the list order, not the case order: dev is 9, tv is 10.
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[9]);
				break;
			case R.id.news:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[0]);
				break;
			case R.id.reviews:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[1]);
				break;
			case R.id.apps:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[3]);
				break;
			case R.id.interviews:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[2]);
				break;
			case R.id.operateurs:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[4]);
				break;
			case R.id.rumeurs:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[5]);
				break;
			case R.id.legal:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[6]);
				break;
			case R.id.social:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[7]);
				break;
			case R.id.glass:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[8]);
				break;
			case R.id.tv:
				listener.onSelectedCategoryChanged(getResources().getIntArray(R.array.default_categories_id)[10]);
				break;
		}
		// Recorded after dispatch, so the next click can deactivate this view.
		oldCategory=v.getId(); //mise a jour de la categorie selectionnee
	}

	/**
	 * Active dans la liste la vue de la categorie passee en parametre.
	 * @param categoryId : 0 pour la premiere entree, sinon un identifiant de default_categories_id
	 */
	public void setPicture(int categoryId) {
		// getResources() and the list view need the fragment attached with its view created, so a
		// call before that does nothing.
		if(isAdded()) {
			if(categoryId == 0) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					categoriesList.getChildAt(0).setActivated(true);
				oldCategory = R.id.news;
			}
			else {
				int[] array = getResources().getIntArray(R.array.default_categories_id);
				int index = 0;

				// Linear search that stops at the first matching id, or at array.length when none
				// matches.
				while(index != array.length && array[index] != categoryId) {
					index++;
				}
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Array entry i maps to list child i, since child 0 is the entry activated
					// for id 0; a match at array[2] activates child 2.
					categoriesList.getChildAt(index).setActivated(true);
					oldCategory = categoriesList.getChildAt(index).getId();
				}

			}
		}
	}

	/**
	 * Listener appele lorsque l'utilisateur a selectionne une autre categorie.
	 */
	public interface CategoriesListChangeListener {
		/**
		 * Appele lorsque la nouvelle categorie est selectionnee
		 * @param currentCategoryIndex : identifiant de la categorie, issu de default_categories_id
		 */
		public void onSelectedCategoryChanged(int currentCategoryIndex);
	}

}
