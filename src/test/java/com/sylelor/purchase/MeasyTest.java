/*
 * Robolectric tests of the carrier-billing path: the game's MeasyBillingHelper, MeasyClient's SIM
 * check and the sample screen. runGate starts whichever gate activity the caller asked for, taking
 * its class from the intent, and feeds the gate's result code and intent back to the caller. Each
 * flow therefore runs end to end inside the test. Purchase results reach the test as integers
 * through the listener given to initialize.
 */
package com.sylelor.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.facebook.R;
import com.obtario.measy.client.MeasyClient;
import com.obtario.measy.client.MeasyException;
import com.obtario.measy2app.GateActivity;
import com.obtario.measy2app.GateNonUIActivity;
import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.unity.helpers.MeasyBillingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MeasyTest {

  /** Runs the gate that an activity started for its result and hands the result back. */
  private static ShadowActivity.IntentForResult runGate(Activity caller) throws Exception {
    // The gate class is loaded by name because the caller picks GateActivity or GateNonUIActivity.
    ShadowActivity.IntentForResult sent = shadowOf(caller).getNextStartedActivityForResult();
    @SuppressWarnings("unchecked")
    Class<? extends Activity> gate = (Class<? extends Activity>) Class.forName(sent.intent.getComponent().getClassName());
    Activity answer = Robolectric.buildActivity(gate, sent.intent).setup().get();
    // The gate's own setResult code and intent are handed back unchanged.
    shadowOf(caller).receiveResult(sent.intent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
    return sent;
  }

  @Test
  public void carrierPurchaseRunsThroughTheGateOrFailsOnBadParams() throws Exception {
    MainActivity game = Robolectric.setupActivity(MainActivity.class);
    List<Integer> results = new ArrayList<>();
    List<String> gates = new ArrayList<>();
    MeasyBillingHelper helper = MeasyBillingHelper.getSharedInstance();
    // The same purchase runs once with ui true and once with false; the ui flag picks the gate
    // class, which is checked after the loop.
    for (boolean ui : new boolean[] {true, false}) {
      helper.initialize(results::add, "acc", "svc", ui);
      // startPurchase posts to the main looper, and once idled the game starts HelperActivity,
      // which then starts the gate.
      helper.startPurchase("T1", "Gem", "key", 30.0, false);
      ShadowLooper.idleMainLooper();
      Intent start = shadowOf(game).getNextStartedActivity();
      Activity purchase = Robolectric.buildActivity(MeasyBillingHelper.HelperActivity.class, start).setup().get();
      ShadowActivity.IntentForResult sent = runGate(purchase);
      gates.add(sent.intent.getComponent().getClassName());
      assertEquals("acc", sent.intent.getStringExtra(MeasyClient.PARAM_ACCOUNT));
      assertEquals("T1", sent.intent.getStringExtra(MeasyClient.PARAM_TRXNO));
      // The helper finishes once the gate has answered.
      assertTrue(purchase.isFinishing());
    }
    assertEquals(Arrays.asList(GateActivity.class.getName(), GateNonUIActivity.class.getName()), gates);

    // An amount of 0 is refused before any gate starts: the helper finishes and the listener gets
    // -1.
    helper.startPurchase("T2", "Gem", "key", 0, false);
    ShadowLooper.idleMainLooper();
    Activity refused = Robolectric.buildActivity(MeasyBillingHelper.HelperActivity.class,
        shadowOf(game).getNextStartedActivity()).setup().get();
    assertTrue(refused.isFinishing());
    // Each gate run reports 500 in this test environment, followed by -1 for the refused call.
    assertEquals(Arrays.asList(500, 500, -1), results);
  }

  @Test
  public void carrierCheckWantsATaiwanSim() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    MeasyClient client = new MeasyClient("acc", "key", "svc", activity);
    ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    phone.setSimState(TelephonyManager.SIM_STATE_READY);
    // Each pair is a SIM operator and a network operator. Only SIM code 46692 with a network that
    // is the same or empty passes; a different SIM or a different network fails.
    String[][] cases = {{"46692", "46692"}, {"46692", ""}, {"310260", "46692"}, {"46692", "310260"}};
    boolean[] valid = new boolean[cases.length];
    for (int i = 0; i < cases.length; i++) {
      phone.setSimOperator(cases[i][0]);
      phone.setNetworkOperator(cases[i][1]);
      valid[i] = client.isValidEnv();
    }
    assertTrue(Arrays.equals(new boolean[] {true, true, false, false}, valid));
    phone.setSimOperator("46692");
    // A matching SIM code is not enough once the SIM state is no longer READY, which DeviceChecker
    // requires.
    phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
    assertFalse(client.isValidEnv());
  }

  @Test
  public void sampleScreenShowsTheResultNameOrNumberAndTheTrxNo() throws Exception {
    com.obtario.measy2app.MainActivity screen = Robolectric.setupActivity(com.obtario.measy2app.MainActivity.class);
    // Clicking auto runs executeTrx with a clock-based trxNo, so the test reads that number back
    // from the gate intent.
    screen.findViewById(R.id.auto).performClick();
    String trxNo = runGate(screen).intent.getStringExtra(MeasyClient.PARAM_TRXNO);
    // The result is shown by its constant name when one matches, as here. The wide, standard and
    // icon_only views hold the result, the trx no and the merchant trx no.
    assertEquals("Result: TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE", ((TextView) screen.findViewById(R.id.wide)).getText().toString());
    assertEquals("Trx no: " + trxNo, ((TextView) screen.findViewById(R.id.standard)).getText().toString());
    assertEquals("Merchant trx no: " + trxNo, ((TextView) screen.findViewById(R.id.icon_only)).getText().toString());

    Intent data = new Intent().putExtra(MeasyClient.TRX_RESULT_PARAM_TRXNO, "T9");
    // A code with no matching name, such as 404, is shown as the number.
    shadowOf(screen).receiveResult(new Intent(screen, GateActivity.class), 404, data);
    assertEquals("Result: 404", ((TextView) screen.findViewById(R.id.wide)).getText().toString());

    MeasyClient client = new MeasyClient("acc", "key", "svc", screen);
    // After release, executeTrx throws a MeasyException whose message is error_param_not_exist.
    client.release();
    try {
      client.executeTrx("T3", 30.0, "Gem", false);
      fail();
    } catch (MeasyException e) {
      assertEquals("error_param_not_exist", e.getMessage());
    }
  }
}
