/*
 * Stand-in for the edge-effect-override library's uk.co.belrevan.edgeeffectoverride.WebView: a
 * small replacement written for this build (the library is not served). A plain WebView subclass
 * with the constructor that layouts use; it takes no resource.
 */
package uk.co.belrevan.edgeeffectoverride;

import android.content.Context;
import android.util.AttributeSet;

/** An android.webkit.WebView, inflatable from layouts. */
public class WebView extends android.webkit.WebView {

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
