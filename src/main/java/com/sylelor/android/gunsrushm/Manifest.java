/*
 * Holds the C2D_MESSAGE permission name as a constant for this package.
 */
package com.sylelor.android.gunsrushm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sylelor.android.gunsrushmobile.permission.C2D_MESSAGE";
    }
}
