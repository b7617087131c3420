package com.albetec.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.albetec.app.R;
import com.albetec.app.tools.WebViewFragment;

/**
 * Fragment appele lorsque l'on veut afficher en classique view la page des commentaires de l'article en cours.
 * Le fragment appelle a le plus souvent une activite qui implemente {@link BaseFragment.OnContentChanged}
 */
public class CommentsClassicalViewFragment extends WebViewFragment {

	protected BaseFragment.OnContentChanged listener;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onAttach runs before this method and sets listener; the cast there throws
		// ClassCastException if the activity does not implement BaseFragment.OnContentChanged.
		listener.onActivityCreated();

		mWebView.getSettings().setJavaScriptEnabled(true); //Js, toujours
        mWebView.getSettings().setBuiltInZoomControls(false);

	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (BaseFragment.OnContentChanged) activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", mUrl); //l'url de la page
	}

	/**
	 * Charge l'url de la page des commentaire
	 * @param context : Context, requis pour accéder a la ressources des urls (vue classique)
	 * @param articleId : id de l'article concercne
	 */
	public void setUrl(Context context, int articleId) {
		// The article id is appended as decimal text to the classicalView string; article 42 gives
		// that string followed by "42".
		super.setUrl(context.getString(R.string.classicalView) + articleId);
	}

}
