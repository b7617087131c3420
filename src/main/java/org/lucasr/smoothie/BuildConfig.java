package org.lucasr.smoothie;

public final class BuildConfig {
    public final static boolean DEBUG= false;
}
