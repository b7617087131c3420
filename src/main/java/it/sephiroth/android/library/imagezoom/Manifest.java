/*
 * Holds the C2D_MESSAGE permission name as a constant with the same value as the other Manifest
 * classes.
 */
package it.sephiroth.android.library.imagezoom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.albetec.app.permission.C2D_MESSAGE";
    }
}
