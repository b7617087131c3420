/*
 * Dialog fragment that opens the Disqus OAuth authorize page in a WebView and watches each
 * navigation for the callback URL. When that URL appears, it passes the code value to the
 * registered listener and dismisses itself; every finished page load is also reported. The
 * listener is set through setOnDialogLoadedListener, and without one the pages still load but
 * nothing is reported.
 */
package com.albetec.app.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.albetec.app.R;

import uk.co.belrevan.edgeeffectoverride.WebView;

public class DisqusDialog extends DialogFragment {

	/**
	 * The redirect_uri is CALLBACK_URL, which shouldOverrideUrlLoading later matches to detect
	 * that authorization has finished.
	 */
	private final String START_URL = "https://disqus.com/api/oauth/2.0/authorize/?client_id=YOUR_DISQUS_CLIENT_ID&scope=read,write&response_type=code&redirect_uri=" + CALLBACK_URL;
	public static final String FRAGMENT_TAG = "disqus_dialog";
	public static final String CALLBACK_URL = "http://www.site.example/authorization";
	private WebView mWebView;
		
	private OnDisqusDialogEventOccurent mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try {
			// A window feature must be requested before content is added; the catch lets the view
			// still be built if the request fails.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_webview, container);
		mWebView = (WebView)layout.findViewById(R.id.webview);
		
		return layout;
	}
	
	public interface OnDisqusDialogEventOccurent {
		public void disqusCodeLoaded(final String code);		
		public void disqusPageLoaded();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mWebView.loadUrl(START_URL);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				
				boolean shouldOver;
				// For example, CALLBACK_URL + "?code=abc" hands "abc" to the listener. Returning
				// true stops the WebView from loading the callback page itself.
				if(url.contains(CALLBACK_URL)) {	
					if(mListener != null)
						mListener.disqusCodeLoaded(url.replace(CALLBACK_URL + "?code=", ""));
					shouldOver = true;
					dismiss();
				} else {
					shouldOver = super.shouldOverrideUrlLoading(view, url);
				}
				return shouldOver;
			}
			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				if(mListener != null)
					mListener.disqusPageLoaded();
			}
		});
	}

	public void setOnDialogLoadedListener(OnDisqusDialogEventOccurent listener) {
		mListener = listener;
	}
}
