// Stand-in for the old AdMob SDK's banner view (com.google.ads.AdView).
// Ad service: every request answers "no ad" (onFailedToReceiveAd with NO_FILL); the view stays empty.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

	private AdListener adListener;
	private boolean destroyed;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		// The answer comes later, as a network answer would.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null && !destroyed) {
					adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
	}
}
