/*
 * Plain ViewPager subclass that only passes its context and XML attributes to the parent
 * constructor.
 */
package com.albetec.app.tools.customui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager des onglets marque / évènement (list_brand).
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
