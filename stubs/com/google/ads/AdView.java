// Stand-in for the old AdMob SDK's banner view (com.google.ads.AdView).
// Ad service: every request answers "no ad" (onFailedToReceiveAd with NO_FILL); the view stays empty,
// and takes the room of a banner of its ad size at most, as the real banner does.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

	private final AdSize adSize;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
				resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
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
