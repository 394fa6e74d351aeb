/*
 * Drives a PurchaseDialog held by a Robolectric-built MainActivity by playing the events its
 * WebView would deliver: JavaScript bridge calls, URL decisions, popup windows, back presses, an
 * SMS broadcast, and pause or resume. Each test starts from start(), which opens the dialog on a
 * fixed shop URL with the key S1, so later URLs carry PSKEY=S1. Private fields are read by
 * reflection through field(), which WebViewDialogTest also uses. The main looper is idled after
 * each event, so work the dialog posts there runs before the assertions.
 */
package com.sylelor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.purchase.v3.PurchaseDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each callback result is stored as "success data", so a test can count the calls and check
   * their text.
   */
  private final List<String> finished = new ArrayList<>();
  private MainActivity game;
  private PurchaseDialog dialog;
  private WebView web;

  /**
   * Searches the runtime class and then each superclass, so a field declared above the dialog's
   * own class is found too. NoSuchFieldException escapes only once Object has been searched. The
   * cast is unchecked, so a wrong T fails at the caller's assignment.
   */
  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception {
    for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
      } catch (NoSuchFieldException e) {
        if (c == Object.class) {
          throw e;
        }
      }
    }
  }

  /** Plays a popup window opened by the page, as the WebView asks its chrome client for one. */
  static void openPopup(WebView web) {
    Message created = Message.obtain(new Handler(Looper.getMainLooper()));
    // Android's contract for onCreateWindow is that the message's obj is a WebViewTransport, into
    // which the client puts the popup's WebView.
    created.obj = web.new WebViewTransport();
    shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, created);
  }

  /** Plays the page's JavaScript calling the object the dialog handed to the WebView. */
  private void js(String message) throws Exception {
    // Looks up the object registered under godgame and calls runOnAndroidJavaScript by reflection;
    // setAccessible lets the call through when that object's class is not public. Idling
    // afterwards runs whatever the call posted to the main thread.
    Object bridge = shadowOf(web).getJavascriptInterface("godgame");
    Method run = bridge.getClass().getMethod("runOnAndroidJavaScript", String.class);
    run.setAccessible(true);
    run.invoke(bridge, message);
    ShadowLooper.idleMainLooper();
  }

  private String loaded() {
    return shadowOf(web).getLastLoadedUrl();
  }

  @Before
  public void start() throws Exception {
    game = Robolectric.setupActivity(MainActivity.class);
    dialog = new PurchaseDialog(game, (success, data) -> finished.add(success + " " + data));
    web = field(dialog, "mWebView");
    dialog.startPurchase("http://shop.example/pay", "S1", 1);
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void purchasePageCommandsAndFinish() throws Exception {
    assertTrue(dialog.isShowing());
    assertEquals("http://shop.example/pay", loaded());

    // The browser command loads its URL with &PSKEY=S1 and a numeric rand appended after the
    // existing query.
    js("{\"cmd\":\"browser\",\"url\":\"http://shop.example/p?a=1\"}");
    assertTrue(loaded().matches("http://shop\\.example/p\\?a=1&PSKEY=S1&rand=\\d+"));

    // smsapp opens the SMS app through a SENDTO intent built from phone and body.
    js("{\"cmd\":\"smsapp\",\"phone\":\"0911\",\"body\":\"pay 30\"}");
    Intent sms = shadowOf(game).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:0911", sms.getDataString());
    assertEquals("pay 30", sms.getStringExtra("sms_body"));

    // Text that is not JSON reports nothing: the single callback counted below is finish_bill's,
    // carrying its success flag and the raw message. After it the dialog hides and its WebView is
    // on about:blank.
    js("not json");
    js("{\"cmd\":\"finish_bill\",\"success\":\"1\"}");
    assertEquals(1, finished.size());
    assertEquals("1 {\"cmd\":\"finish_bill\",\"success\":\"1\"}", finished.get(0));
    assertFalse(dialog.isShowing());
    assertEquals("about:blank", loaded());
  }

  @Test
  public void deviceTokenRequestCarriesAStoredTokenOnceThePollerHandsItOver() throws Exception {
    // The package name appears twice, as go2Android and as bundleID, and rand is any run of
    // digits.
    String tail = "&go2Android=" + app.getPackageName() + "&PSKEY=S1&bundleID=" + app.getPackageName() + "&version=1.0&rand=\\d+";
    // With no stored token, a progress dialog shows, and after 500 ms of looper time the return
    // URL gets an empty drt.
    js("{\"cmd\":\"request_drt\",\"return\":\"http://shop.example/cb?\"}");
    ProgressDialog progress = field(dialog, "mProgressDialog");
    assertTrue(progress.isShowing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(loaded().matches("http://shop\\.example/cb\\?drt=" + tail));

    try (FileOutputStream out = app.openFileOutput("DeviceReferenceToken", 0)) {
      out.write("TOKEN7".getBytes());
    }
    js("{\"cmd\":\"request_drt\",\"return\":\"http://shop.example/cb?\"}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // The token poller runs on its own thread, so the test waits up to 250 × 20 ms, five seconds,
    // for the token to reach the dialog before asking again.
    for (int i = 0; i < 250 && field(dialog, "mDeviceReferenceToken") == null; i++) {
      Thread.sleep(20);
    }
    js("{\"cmd\":\"request_drt\",\"return\":\"http://shop.example/cb?\"}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(loaded().matches("http://shop\\.example/cb\\?drt=TOKEN7" + tail));
  }

  /** An SMS-DELIVER PDU from 1234 with the body in the GSM 7-bit alphabet. */
  private static byte[] smsPdu(String body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b : new int[] {0x00, 0x04, 4, 0x81, 0x21, 0x43, 0x00, 0x00, 0x62, 0x21, 0x71, 0, 0, 0, 0, body.length()}) {
      out.write(b);
    }
    // Packs each character's low 7 bits into a bit stream, lowest bits first, and writes a byte
    // whenever 8 or more bits are pending. For "ab": acc is 0x61 with 7 bits; then 0x62 << 7 makes
    // 0x3161 with 14 bits, so 0x61 is written and 0x31 is left with 6 bits, which the check after
    // the loop writes.
    int bits = 0;
    int acc = 0;
    for (char ch : body.toCharArray()) {
      acc |= (ch & 0x7f) << bits;
      for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
        out.write(acc & 0xff);
      }
    }
    if (bits > 0) {
      out.write(acc & 0xff);
    }
    return out.toByteArray();
  }

  @Test
  public void smsCodeIsFilledIntoTheGivenUrl() throws Exception {
    // auto_fill_fetsms takes a URL prefix; the six digits in the received body are appended to it
    // and loaded.
    js("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"http://shop.example/otp?code=\"}");
    shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
    Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
        .putExtra("pdus", new Object[] {smsPdu("Your code 123456 thanks")});
    app.sendBroadcast(sms);
    ShadowLooper.idleMainLooper();
    assertEquals("http://shop.example/otp?code=123456", loaded());
  }

  @Test
  public void packageUrlsGoToTheShopAndCloseAsksFirst() throws Exception {
    String url = app.getPackageName() + "://x/a/b";
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    assertTrue(loaded().matches("http://www\\.shop\\.example/b&PSKEY=S1&rand=\\d+"));
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/"));

    // The close button only asks: the purchase dialog stays up until the confirmation's positive
    // button is pressed.
    View close = field(dialog, "mCloseButton");
    close.performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(confirm.isShowing());
    assertTrue(dialog.isShowing());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void backClosesAPopupBeforeAskingToLeave() throws Exception {
    // The first back press closes the open popup without a confirmation; only the second press
    // asks.
    openPopup(web);
    assertNotNull(field(dialog, "mWebViewPopupLayout"));
    dialog.onBackPressed();
    assertNull(field(dialog, "mWebViewPopupLayout"));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    dialog.onBackPressed();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void pauseHidesResumeShowsAndEndDismisses() throws Exception {
    dialog.onApplicationPause(true);
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    dialog.onApplicationPause(false);
    ShadowLooper.idleMainLooper();
    assertTrue(dialog.isShowing());
    dialog.endPurchase();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
  }
}
