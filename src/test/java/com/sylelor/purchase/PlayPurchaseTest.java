/*
 * Robolectric tests of in-app billing through GoogleIabHelper and SylelorBilling, backed by a
 * service stub that useStore registers for the billing bind intent. TestStore extends UnpaidStore
 * with owned purchases served one per page, an optional buy intent and extra SKU detail entries.
 * Billing work answers from background threads through the main looper, so await polls and idles
 * it. Before each test, GoogleIabHelper's static mBilling is cleared and a fresh game activity is
 * started.
 */
package com.sylelor.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidStore;
import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.purchase.v3.SylelorBilling;
import com.sylelor.unity.helpers.GoogleIabHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayPurchaseTest {

  /** A store with what a test puts in it: owned items, a buy intent, paged purchases. */
  static class TestStore extends UnpaidStore {
    /**
     * Purchase JSON strings that getPurchases serves one per page.
     */
    final List<String> owned = new ArrayList<>();
    PendingIntent buyIntent;

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
      Bundle page = super.getPurchases(apiVersion, packageName, type, continuationToken);
      // The continuation token is the index of the next owned item. With three items, pages are
      // asked for at tokens null, 1 and 2, and the last page carries no token.
      int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
      if (from < owned.size()) {
        // Items are appended to the lists already in the base page, so UnpaidStore's getPurchases
        // must supply those lists.
        page.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(owned.get(from));
        // The signature is sig plus the item index, and every item reports the sku gem_100.
        page.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("sig" + from);
        page.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("gem_100");
        if (from + 1 < owned.size()) {
          page.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(from + 1));
        }
      }
      return page;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
      // With no buy intent set, the base store's answer is returned.
      if (buyIntent == null) {
        return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
      }
      Bundle result = new Bundle();
      result.putParcelable("BUY_INTENT", buyIntent);
      return result;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
      Bundle result = super.getSkuDetails(apiVersion, packageName, type, skus);
      // Adds one valid JSON detail and one that does not parse; the query test expects only the
      // valid one in the result.
      result.getStringArrayList("DETAILS_LIST").addAll(Arrays.asList("{\"productId\":\"gem_100\",\"price\":\"$1\"}", "not json"));
      return result;
    }
  }

  static class Listener implements GoogleIabHelper.GoogleIabListener {
    final List<String> calls = new ArrayList<>();

    /**
     * Each callback is recorded as one string so tests compare the whole call sequence. Empty data
     * and signature show as spaces, e.g. "4  ".
     */
    public void hasPendingPurchase(String data, String signature) { calls.add("pending " + data + " " + signature); }
    public void onInitialized() { calls.add("initialized"); }
    public void onPurchaseFinished(int result, String data, String signature) { calls.add(result + " " + data + " " + signature); }
    public void onItemConsumed(String token) { calls.add("consumed " + token); }
  }

  private final Listener listener = new Listener();
  private MainActivity game;

  /**
   * Polls about 5 s in 20 ms steps, idling the main looper so posted answers run, and fails if
   * done is still false.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(done.getAsBoolean());
  }

  static void useStore(IInAppBillingService.Stub store) {
    // Binding the billing intent to the store package now returns the given stub.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "BillingService"), store);
  }

  @Before
  public void startGame() throws Exception {
    // Cleared by reflection so initialize binds to the store this test registers, not to one left
    // from an earlier test.
    Field billing = GoogleIabHelper.class.getDeclaredField("mBilling");
    billing.setAccessible(true);
    billing.set(GoogleIabHelper.getSharedInstance(), null);
    game = Robolectric.setupActivity(MainActivity.class);
  }

  private void initialize(IInAppBillingService.Stub store) {
    useStore(store);
    GoogleIabHelper.getSharedInstance().initialize(listener);
    // Idling delivers the service connection and then the initialized callback.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void purchaseFromTheUnpaidStoreIsRefusedAndConsumeAnswersLate() throws Exception {
    initialize(new UnpaidStore());
    // The unpaid store refuses the buy, and the listener gets code 4 with empty data and
    // signature.
    GoogleIabHelper.getSharedInstance().startPurchase("gem_100", "p1");
    await(() -> listener.calls.size() == 2);
    assertEquals(Arrays.asList("initialized", "4  "), listener.calls);

    // Consume answers late. The loop advances the main looper in 100 ms steps until the callback
    // arrives, and the test checks that at least 1000 ms of uptime passed.
    long asked = SystemClock.uptimeMillis();
    GoogleIabHelper.getSharedInstance().consumePurchase("t1");
    for (int i = 0; i < 250 && listener.calls.size() < 3; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    assertTrue(SystemClock.uptimeMillis() - asked >= 1000);
    assertEquals("consumed t1", listener.calls.get(2));
  }

  @Test
  public void ownedItemIsPendingAtPurchaseStart() throws Exception {
    TestStore store = new TestStore();
    // An item already owned is reported as pending, with signature sig0, in place of starting a
    // new buy.
    store.owned.add("{\"purchaseToken\":\"t0\"}");
    initialize(store);
    GoogleIabHelper.getSharedInstance().startPurchase("gem_100", "p1");
    await(() -> listener.calls.size() == 2);
    assertEquals("pending {\"purchaseToken\":\"t0\"} sig0", listener.calls.get(1));
  }

  @Test
  public void buyIntentRunsThroughHelperActivityAndEachResponseCode() throws Exception {
    TestStore store = new TestStore();
    // A PendingIntent for an activity becomes the BUY_INTENT the store returns.
    store.buyIntent = PendingIntent.getActivity(game, 0, new Intent("buy"), 0);
    initialize(store);
    // Rounds run with codes 0, 7 and 1. Code 0 reports the result's own data, 7 reports the owned
    // purchase read back from the store, and 1 reports empty data, as the final list shows.
    for (int code : new int[] {0, 7, 1}) {
      GoogleIabHelper.getSharedInstance().startPurchase("gem_100", "p1");
      // Once the buy intent arrives from the background thread, the game starts HelperActivity for
      // a result.
      await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
      ShadowActivity.IntentForResult helperStart = shadowOf(game).getNextStartedActivityForResult();
      Activity helper = Robolectric.buildActivity(GoogleIabHelper.HelperActivity.class, helperStart.intent).setup().get();
      // HelperActivity launches the store's IntentSender, and that request's code is used to
      // answer it.
      ShadowActivity.IntentSenderRequest request = shadowOf(helper).getLastIntentSenderRequest();
      assertEquals(store.buyIntent.getIntentSender(), request.intentSender);
      // Removes the helper start from the queue so the next round's await sees only its own start.
      shadowOf(game).getNextStartedActivityForResult();

      // Adds this round's owned purchase, which for code 7 is what the listener receives.
      store.owned.add("{\"purchaseToken\":\"t" + code + "\"}");
      Intent data = new Intent().putExtra("RESPONSE_CODE", code)
          .putExtra("INAPP_PURCHASE_DATA", "d").putExtra("INAPP_DATA_SIGNATURE", "s");
      int before = listener.calls.size();
      shadowOf(helper).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
      // The helper finishes as soon as it gets the result.
      assertTrue(helper.isFinishing());
      await(() -> listener.calls.size() == before + 1);
      // Cleared so the next round's purchase finds no pending item.
      store.owned.clear();
    }
    assertEquals(Arrays.asList("initialized", "0 d s", "0 {\"purchaseToken\":\"t7\"} sig0", "1  "), listener.calls);
  }

  @Test
  public void queriesAnswerThroughTheCallersMessage() throws Exception {
    List<Message> answers = new ArrayList<>();
    // Message.obtain copies each answer, since the dispatched message is recycled after the
    // callback.
    Handler handler = new Handler(Looper.getMainLooper(), m -> answers.add(Message.obtain(m)));
    SylelorBilling unbound = new SylelorBilling(game);
    // With no store registered, the owned-items query still answers, with arg1 -1.
    unbound.RequestOwnedItems("inapp", handler.obtainMessage(1, "mine"));
    await(() -> answers.size() == 1);
    assertEquals(-1, answers.get(0).arg1);

    TestStore store = new TestStore();
    // Three owned entries, the last not JSON; only the two parsed orders come back, in page order.
    store.owned.addAll(Arrays.asList("{\"orderId\":\"o1\"}", "{\"orderId\":\"o2\"}", "broken"));
    useStore(store);
    SylelorBilling billing = new SylelorBilling(game);
    // Idling lets the service connect before isBillingSupported, which then returns 0.
    ShadowLooper.idleMainLooper();
    assertEquals(0, billing.isBillingSupported("inapp"));
    billing.RequestOwnedItems("inapp", handler.obtainMessage(1, "mine"));
    billing.RequestItemDetail(new ArrayList<>(Arrays.asList("gem_100")), "inapp", handler.obtainMessage(2, "mine"));
    await(() -> answers.size() == 3);
    // The two answers may come in either order, so each is checked by its what code. obj returns
    // the caller's mine object inside the result.
    for (Message answer : answers.subList(1, 3)) {
      assertEquals(0, answer.arg1);
      if (answer.what == 1) {
        SylelorBilling.OwnedItemResult owned = (SylelorBilling.OwnedItemResult) answer.obj;
        assertEquals("mine", owned.obj);
        assertEquals(2, owned.items.size());
        assertEquals("o2", owned.items.get(1).orderId());
      } else {
        SylelorBilling.DetailResult details = (SylelorBilling.DetailResult) answer.obj;
        assertEquals("mine", details.obj);
        // Of the two detail strings, only the JSON one is kept, priced $1.
        assertEquals(1, details.items.size());
        assertEquals("$1", details.items.get(0).price());
      }
    }
  }
}
