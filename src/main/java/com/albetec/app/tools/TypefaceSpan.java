/*
 * Applies a font loaded from the assets to a span of text while it is both measured and drawn.
 * Each font file is read once and then shared by every span through a static map keyed by name.
 */
package com.albetec.app.tools;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * Span drawing its text with a font of the assets (fonts/&lt;name&gt;.ttf).
 */
public class TypefaceSpan extends MetricAffectingSpan {

	/**
	 * Shared by all instances and only read or written inside synchronized (sTypefaces), so each
	 * name is loaded once even when two spans are built at the same time.
	 */
	private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

	private final Typeface mTypeface;

	public TypefaceSpan(Context context, String typefaceName) {
		synchronized (sTypefaces) {
			Typeface typeface = sTypefaces.get(typefaceName);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
						"fonts/" + typefaceName + ".ttf");
				sTypefaces.put(typefaceName, typeface);
			}
			mTypeface = typeface;
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		apply(p);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	private void apply(Paint paint) {
		paint.setTypeface(mTypeface);
		// The subpixel flag is OR-ed into the existing flags, so flags the paint already has, such
		// as anti-aliasing, are kept.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
