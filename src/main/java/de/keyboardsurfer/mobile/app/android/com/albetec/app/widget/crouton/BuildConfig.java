package de.keyboardsurfer.mobile.app.android.com.albetec.app.widget.crouton;

public final class BuildConfig {
    public final static boolean DEBUG= false;
}
