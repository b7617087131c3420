/*
 * Sets a TextView's font from an integer attribute that indexes a fixed list of font file names in
 * the assets. Each loaded Typeface is cached in a static map, so every view using the same name
 * shares one instance.
 */
package com.albetec.app.tools.customui.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.albetec.app.R;

import java.util.HashMap;

/**
 * TextView dont la police vient des assets (fonts/), choisie par l'attribut typeface du
 * styleable CustomFont.
 */
public class CustomTextView extends TextView {

	// Fichiers des valeurs de l'enum typeface, dans l'ordre de attrs_customui.xml
	private static final String[] FONTS = { "Roboto-Light", "Roboto-LightItalic", "Roboto-Medium",
			"Roboto-ThinItalic", "RobotoCondensed-Regular", "Maven Pro Bold" };

	private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
		// Gives -1 when the attribute is absent; that case, any index outside FONTS and the layout
		// editor all keep the default font.
		int font = a.getInt(R.styleable.CustomFont_typeface, -1);
		a.recycle();
		if (font >= 0 && font < FONTS.length && !isInEditMode())
			setTypeface(getTypeface(context, FONTS[font]));
	}

	private static Typeface getTypeface(Context context, String name) {
		// The lookup and the load happen under one lock, so a given name is loaded only once even
		// when views are created at the same time.
		synchronized (sTypefaces) {
			Typeface typeface = sTypefaces.get(name);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
						"fonts/" + name + ".ttf");
				sTypefaces.put(name, typeface);
			}
			return typeface;
		}
	}
}
