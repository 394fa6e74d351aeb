package com.sylelor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads what the project sent to Unity: "method<TAB>message" per message, oldest first. */
public final class Unity {
  private Unity() {
  }

  public static List<String> messages() {
    List<String> out = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      out.add(item.msg.substring(item.msg.indexOf('\t') + 1));
    }
    return out;
  }
}
