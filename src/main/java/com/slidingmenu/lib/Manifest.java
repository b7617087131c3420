/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time constant for this package.
 */
package com.slidingmenu.lib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.albetec.app.permission.C2D_MESSAGE";
    }
}
