package com.sylelor.unity.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class Utility {

  private Utility() {
  }

  /**
   * Uses the system display metrics, so it works before any context exists.
   */
  public static int getPxFromDp(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
  }

  /**
   * The app's versionName, or "" when the package cannot be read.
   */
  public static String getVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  public static String URLDecode(String s) throws UnsupportedEncodingException {
    return URLDecoder.decode(s, "UTF-8");
  }
}
