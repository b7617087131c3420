// Stand-in for the SmartAdServer SDK's ad view (com.smartadserver.android.library.ui.SASAdView).
// Ad service: every request answers "no ad" through adLoadingFailed, so the app's fallback runs.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends FrameLayout {

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public SASAdView(Context context) {
		super(context);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
			final AdResponseHandler handler) {
		// The answer comes later, as a network answer would.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					handler.adLoadingFailed(new Exception("No ad"));
				}
			}
		});
	}
}
