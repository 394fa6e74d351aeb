/*
 * Holds one nested permission name constant, read as Manifest.permission.C2D_MESSAGE.
 */
package com.sylelor.unity3d.widget;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.sylelor.android.gunsrushmobile.permission.C2D_MESSAGE";
  }
}
