/*
 * Shows the about screen: the bundled about.html page is loaded into a WebView, a contact button
 * starts the intent built by Tools.contactUs, and once the host activity exists a page view is
 * sent through its tracker. The host must be a ListArticlesActivity, because onActivityCreated
 * casts to it.
 */
package com.albetec.app.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.albetec.app.R;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_about, null);
		WebView text = (WebView) v.findViewById(R.id.webview);

		// SINGLE_COLUMN lays the page content out in one column sized to the WebView's width.
		text.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		text.loadUrl("file:///android_asset/about.html");

        v.findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read when the button is tapped, so the tap relies on the
                // fragment still being attached.
                getActivity().startActivity(Tools.contactUs(getActivity()));
            }
        });

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ListArticlesActivity) getActivity()).mGaTracker
				.sendView(getString(R.string.albetec_url1) + "about/");
	}

}
