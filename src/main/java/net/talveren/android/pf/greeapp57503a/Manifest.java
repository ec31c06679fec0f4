/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package net.talveren.android.pf.greeapp57503a;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.talveren.android.pf.greeapp57503a.permission.C2D_MESSAGE";
    }
}
