/*
 * Maps progress t to a negative bounce damped by (1 - t); t=0 and t=1 both return 0.
 */
package com.slidingmenu.lib;

import android.view.animation.Interpolator;

public class CustomBounceInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float t) {
		// Negated, linearly damped sine oscillation
		return -(float) Math.abs(Math.sin((float) Math.PI * ((t) + 1f) * ((t) + 1f))
				* (1 - t));
	}

}
