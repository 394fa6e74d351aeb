/*
 * Receives install-referrer broadcasts and lets the parent ReferrerReceiver handle each one first.
 * It then scans the referrer query string for an enc pair and stores the URL-decoded value under
 * InstallReferral in the package-named preferences.
 */
package com.sylelor.unity.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GSReferrerReceiver extends ReferrerReceiver {

  private final static boolean DEBUG = false;
  public static final String REFERRAL_URL = "InstallReferral";
  
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    try {
      String referrer = intent.getStringExtra("referrer");
      // A missing referrer extra makes split throw; the catch then ends processing and nothing is
      // stored.
      String[] pairs = referrer.split("&");
      // The key must be non-empty with no whitespace. The value, URL-decoded after the split, may be
      // empty, so "enc=" stores "".
      String regex = "([\\S]+)=([\\S]*)";
      Pattern p = Pattern.compile(regex);
      for (String pair : pairs) {
        Matcher m = p.matcher(pair);
        if (m.matches() && m.group(1).equals("enc")) {
          SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
          sp.edit().putString(REFERRAL_URL, Utility.URLDecode(m.group(2))).commit();
          // Only the first matching enc pair is stored.
          break;
        }
      }
    }
    catch(Exception e) {
    }
  }

}
