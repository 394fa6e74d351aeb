package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.sylelor.Unity;
import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.unity.helpers.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game as the launcher does; with -Duri=... the link's VIEW intent is then resolved as
 * Android resolves it and the activity it resolves to is started with it. Prints every message sent
 * to Unity.
 * mvn -q test -Dtest=GameStart [-Duri=com.sylelor.android.gunsrushmobile://shop/gem]
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

  @Test
  public void run() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.sylelor.android.gunsrushmobile", EntryActivity.class.getName());
    EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
    Intent forwarded = shadowOf(entry).getNextStartedActivity();
    System.out.println("EntryActivity forwarded to " + forwarded.getComponent().getClassName()
        + ", finishing: " + entry.isFinishing());
    Robolectric.buildActivity(MainActivity.class, forwarded).setup();
    String uri = System.getProperty("uri");
    if (uri != null && !uri.isEmpty()) {
      Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
      ResolveInfo resolved = entry.getPackageManager().resolveActivity(view, 0);
      if (resolved == null) {
        System.out.println(uri + " resolves to no activity");
      } else {
        System.out.println(uri + " resolved to " + resolved.activityInfo.name);
        view.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), view).setup();
      }
    }
    for (String message : Unity.messages()) {
      System.out.println("Unity <- " + message);
    }
  }
}
