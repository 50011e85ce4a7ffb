/*
 * Defines the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package es.zentarix.dixmax.android;

public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE = "es.zentarix.dixmax.android.permission.C2D_MESSAGE";
    }
}
