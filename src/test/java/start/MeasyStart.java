package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.R;
import com.obtario.measy2app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Opens the Measy sample screen, taps "auto", runs the gate with the intent the client sent and
 * hands its result back. Prints the three text views.
 * mvn -q test -Dtest=MeasyStart
 */
@RunWith(RobolectricTestRunner.class)
public class MeasyStart {

  @Test
  public void run() throws Exception {
    MainActivity screen = Robolectric.setupActivity(MainActivity.class);
    screen.findViewById(R.id.auto).performClick();
    ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
    System.out.println("gate started: " + sent.intent.getComponent().getClassName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> gateClass = (Class<? extends Activity>) Class.forName(sent.intent.getComponent().getClassName());
    Activity gate = Robolectric.buildActivity(gateClass, sent.intent).setup().get();
    shadowOf(screen).receiveResult(sent.intent, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
    for (int id : new int[] {R.id.wide, R.id.standard, R.id.icon_only}) {
      System.out.println(((TextView) screen.findViewById(id)).getText());
    }
  }
}
