// Stand-in for the SmartAdServer SDK's banner (com.smartadserver.android.library.SASBannerView).
// Ad service: it serves no ad (see SASAdView).
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

	public SASBannerView(Context context) {
		super(context);
	}
}
