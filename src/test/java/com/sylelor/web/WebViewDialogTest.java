/*
 * Checks WebViewDialog inside a Robolectric-built MainActivity by calling the WebView's clients,
 * bridge and download listener directly and watching what reaches the dialog's listeners. Each
 * call is logged as a string in heard, so a test can assert both which events arrived and their
 * order. Fields of the dialog are read with PurchaseDialogTest.field, which also finds fields
 * declared in superclasses.
 */
package com.sylelor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.unity3d.widget.WebViewDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {

  private final List<String> heard = new ArrayList<>();
  private final MainActivity game = Robolectric.setupActivity(MainActivity.class);
  private final WebViewDialog dialog = new WebViewDialog(game);

  /**
   * Returns the URL's last digit as its decision: the assertions below show that 1 makes the
   * client override the load, while 0 and 2 let it proceed.
   */
  private final WebViewDialog.WebViewClientListener listener = new WebViewDialog.WebViewClientListener() {
    public int shouldOverrideUrlLoading(String url) { return Integer.parseInt(url.substring(url.length() - 1)); }
    public void onPageStarted(String url) { heard.add("started " + url); }
    public void onPageFinished(String url) { heard.add("finished " + url); }
    public void onProgressChanged(int progress) { heard.add("progress " + progress); }
    public void onHandleJavaScript(String name, String data) { heard.add(name + " " + data); }
  };

  private WebView web() throws Exception {
    return PurchaseDialogTest.field(dialog, "mWebView");
  }

  @Test
  public void pageLoadsJavaScriptAndUrlDecisionsReachTheListener() throws Exception {
    dialog.setWebViewClientListener(listener);
    ShadowWebView web = shadowOf(web());
    dialog.loadUrl("http://game.example/");
    assertEquals("http://game.example/", web.getLastLoadedUrl());
    dialog.loadContent("<p>hi</p>");
    assertEquals("<p>hi</p>", web.getLastLoadDataWithBaseURL().data);

    // An empty name registers no bridge. unity gets an object whose runOnAndroidJavaScript passes
    // the name and the data to onHandleJavaScript, heard as "unity x".
    dialog.addJavaScriptInterface("unity");
    dialog.addJavaScriptInterface("");
    assertNull(web.getJavascriptInterface(""));
    Object bridge = web.getJavascriptInterface("unity");
    Method run = bridge.getClass().getMethod("runOnAndroidJavaScript", String.class);
    run.setAccessible(true);
    run.invoke(bridge, "x");

    // The URL decisions are not logged; the page start, progress and finish calls reach the
    // listener in the order they happen, after the JavaScript call.
    WebViewClient client = web.getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web(), "http://a/0"));
    assertTrue(client.shouldOverrideUrlLoading(web(), "http://a/1"));
    assertFalse(client.shouldOverrideUrlLoading(web(), "http://a/2"));
    client.onPageStarted(web(), "http://a/", null);
    web.getWebChromeClient().onProgressChanged(web(), 40);
    client.onPageFinished(web(), "http://a/");
    assertEquals(Arrays.asList("unity x", "started http://a/", "progress 40", "finished http://a/"), heard);
  }

  @Test
  public void backClosesAPopupFirstThenTellsTheBackListener() throws Exception {
    // A back press with a popup open closes the popup without telling the back listener; only the
    // next press reaches it.
    dialog.setBackKeyListener(() -> heard.add("back"));
    PurchaseDialogTest.openPopup(web());
    assertNotNull(PurchaseDialogTest.field(dialog, "mWebViewPopupLayout"));
    dialog.onBackPressed();
    assertNull(PurchaseDialogTest.field(dialog, "mWebViewPopupLayout"));
    assertTrue(heard.isEmpty());
    dialog.onBackPressed();
    assertEquals(Arrays.asList("back"), heard);
  }

  @Test
  public void downloadOpensTheUrlAndLayoutRectIsSet() throws Exception {
    // A download starts an ACTION_VIEW intent for its URL.
    shadowOf(web()).getDownloadListener().onDownloadStart("http://a/f.apk", "ua", "", "application/zip", 10);
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://a/f.apk", view.getDataString());
    // A URL that no installed app opens starts nothing, in the dialog and in its popup alike.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    shadowOf(web()).getDownloadListener().onDownloadStart("nothing://f", "ua", "", "", 1);
    PurchaseDialogTest.openPopup(web());
    // The popup's own WebView is the mWebView field of the popup layout.
    WebView popup = PurchaseDialogTest.field(PurchaseDialogTest.field(dialog, "mWebViewPopupLayout"), "mWebView");
    shadowOf(popup).getDownloadListener().onDownloadStart("nothing://f", "ua", "", "", 1);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

    // The four arguments land in the window's x, y, width and height, in that order.
    dialog.setLayoutRect(10, 20, 300, 400);
    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(lp.x, lp.y, lp.width, lp.height));
  }

  @Test
  public void pauseKeepsThePageAndResumeShowsItButDismissBlanksIt() throws Exception {
    // Pausing hides the dialog but keeps its page loaded, so resuming shows the same page;
    // dismissing loads about:blank.
    dialog.loadUrl("http://game.example/");
    dialog.show();
    dialog.onApplicationPause(true);
    assertFalse(dialog.isShowing());
    assertEquals("http://game.example/", shadowOf(web()).getLastLoadedUrl());
    dialog.onApplicationPause(false);
    assertTrue(dialog.isShowing());
    dialog.dismiss();
    assertEquals("about:blank", shadowOf(web()).getLastLoadedUrl());
  }
}
