/*
 * Cancelable dialog showing the bundled about.html asset in a WebView, with one button that
 * dismisses it and one that starts the intent returned by Tools.contactUs.
 */
package com.albetec.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.albetec.app.R;
import com.albetec.app.tools.Tools;

public class AboutDialog extends Dialog {

	public AboutDialog(final Context context) {
		super(context);
		setContentView(R.layout.dialog_about);
		setCancelable(true);
		setTitle(context.getString(R.string.about));

		WebView text = (WebView) findViewById(R.id.webview);
		// SINGLE_COLUMN lays the page out no wider than the WebView, so it fits the dialog instead
		// of scrolling sideways.
		text.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		text.loadUrl("file:///android_asset/about.html");
		
		findViewById(R.id.closeRate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The constructor's context starts the intent, so it must be one that can start
				// activities.
				context.startActivity(Tools.contactUs(getContext()));
			}
		});
	}
}
