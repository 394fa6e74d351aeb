/*
 * Another C2D_MESSAGE permission constant, holding the identical string value.
 */
package com.sylelor.gunsrushm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sylelor.android.gunsrushmobile.permission.C2D_MESSAGE";
    }
}
