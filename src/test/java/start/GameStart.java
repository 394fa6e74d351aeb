package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sylelor.Unity;
import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.unity.helpers.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as the launcher does; -Duri=... is then handed to the running game as a VIEW
 * intent. Prints every message sent to Unity.
 * mvn -q test -Dtest=GameStart [-Duri=myapp://shop/item]
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

  @Test
  public void run() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.sylelor.android.gunsrushmobile", EntryActivity.class.getName());
    EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
    Intent forwarded = shadowOf(entry).getNextStartedActivity();
    System.out.println("EntryActivity forwarded to " + forwarded.getComponent().getClassName()
        + ", finishing: " + entry.isFinishing());
    ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, forwarded).setup();
    String uri = System.getProperty("uri");
    if (uri != null && !uri.isEmpty()) {
      game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
    for (String message : Unity.messages()) {
      System.out.println("Unity <- " + message);
    }
  }
}
