package com.albetec.app.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albetec.app.R;

/**
 * Fragment qui affiche une page web. L'url peut etre donnee avant que la vue existe : elle est
 * alors chargee a la creation de la vue.
 */
public class WebViewFragment extends Fragment {

	protected WebView mWebView;
	protected String mUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.webview, container, false);
		mWebView = (WebView) v.findViewById(R.id.webview);
		// les liens restent dans la webview
		mWebView.setWebViewClient(new WebViewClient());
		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
		return v;
	}

	/** Donne l'url de la page ; elle est chargee tout de suite si la vue existe. */
	public void setUrl(String url) {
		mUrl = url;
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}

	public void loadUrl(String url) {
		setUrl(url);
	}

	/** Recharge la page affichee. */
	public void refresh() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}
}
