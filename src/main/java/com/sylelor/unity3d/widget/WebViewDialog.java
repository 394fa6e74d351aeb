/*
 * A translucent, non-modal dialog hosts a full-size WebView with a thin progress bar at the top,
 * and passes page events, URL-override decisions and JavaScript calls to one optional
 * WebViewClientListener. When a page opens a new window, the chrome client lays a
 * WebViewPopupLayout over the content and hands the window transport to it. The back key and
 * onStop close that popup first. The host must report pause and resume through onApplicationPause,
 * which hides the dialog, records whether it was showing, and pauses or resumes the WebView by
 * reflection. The public cancel setters do nothing, so the constructor fixes the cancel behavior.
 */
package com.sylelor.unity3d.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

public class WebViewDialog extends Dialog {
  protected WebView mWebView;
  protected ProgressBar mProgressBar;
  protected FrameLayout mContentView;
  protected WebViewPopupLayout mWebViewPopupLayout;
  protected AlertDialog.Builder mAlertDialogBuilder;
  /**
   * Used only when back is pressed and there is no popup to close.
   */
  protected OnBackKeyPressListener mBackKeyListener;
  /**
   * Set during a pause to whether the dialog was showing. It stops onStop from blanking the page,
   * tells resume to show the dialog again, and is cleared after that show.
   */
  protected boolean mNeedShowAfterResume;
  /**
   * Single receiver for page, progress, override and JavaScript events; each callback checks it
   * for null and skips forwarding when none is set.
   */
  protected WebViewClientListener mWebViewClientListener;

  /**
   * Dip are converted with the system display metrics and the cast truncates, so at density 2.0
   * this is 8 px and at 1.5 it is 6 px.
   */
  protected static final int PROGRESS_BAR_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Resources.getSystem().getDisplayMetrics()); // In Pixel
  protected static final int POPUP_WEBLAYOUT_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Resources.getSystem().getDisplayMetrics()); // In Pixel

  private static final boolean DEBUG = false;

  /**
   * Looked up once in the static block and null if the lookup failed; a null Method makes invoke
   * throw, and onApplicationPause swallows that.
   */
  protected static final Method WEBVIEW_ONPAUSE_METHOD;
  protected static final Method WEBVIEW_ONRESUME_METHOD;

  public WebViewDialog(Context context) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);

    // Calls go to super because this class's own overrides of these setters are empty, so these
    // are the only settings that take effect.
    super.setCancelable(false);
    super.setCanceledOnTouchOutside(false);
    // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it;
    // FLAG_LAYOUT_NO_LIMITS lets setLayoutRect place the window past the screen bounds.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    // Each alert below is a fresh AlertDialog created from this one shared builder.
    mAlertDialogBuilder = new AlertDialog.Builder(context);
    mAlertDialogBuilder.setCancelable(false);

    mContentView = (FrameLayout) findViewById(android.R.id.content);
    mContentView.setBackgroundColor(Color.TRANSPARENT);

    mWebView = new WebView(context);
    mWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP));
    mWebView.setBackgroundColor(Color.TRANSPARENT);
    mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    mWebView.setScrollbarFadingEnabled(true);

    // Both hooks use mWebView, so they must run after it is created; subclasses that override them
    // run before their own fields are initialized.
    setWebViewClient();
    setWebSettings();

    // Added after the WebView, so the FrameLayout draws it on top of the page.
    mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, PROGRESS_BAR_HEIGHT, Gravity.TOP));
    mProgressBar.setMax(100);
    mProgressBar.setIndeterminate(false);
    // Stays hidden until onPageStarted shows it.
    mProgressBar.setVisibility(View.GONE);

    mContentView.addView(mWebView);
    mContentView.addView(mProgressBar);

    mNeedShowAfterResume = false;
  }

  // Setup Methods Start //

  protected void setWebViewClient() {
    mWebView.setWebViewClient(new GSWebViewClient());
    mWebView.setWebChromeClient(new GSWebChromeClient());
    mWebView.setDownloadListener(new WebViewDownloadListener());
  }

  protected void setWebSettings() {
    WebSettings settings = mWebView.getSettings();

    settings.setJavaScriptEnabled(true);
    // Together with multiple-window support, this sends window.open calls to
    // GSWebChromeClient.onCreateWindow rather than into the same view.
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(true);

    settings.setBuiltInZoomControls(false);
    settings.setSupportZoom(false);

    // Every load skips the cache and is fetched again.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
  }

  // Setup Methods End //

  // Alert Dialog Start //

  protected void createAlertDialog(String msg) {
    Resources res = getContext().getResources();

    AlertDialog ad = mAlertDialogBuilder.create();
    ad.setMessage(msg);
    // A null Message means OK only closes the alert.
    ad.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(android.R.string.ok), (Message) null);
    ad.show();
  }

  protected void createRedirectDialog(String msg, String url) {
    Resources res = getContext().getResources();

    AlertDialog ad = mAlertDialogBuilder.create();
    ad.setMessage(msg);
    // OK loads the URL in the main WebView; Cancel only closes the alert.
    ad.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(android.R.string.ok), new OverrideUrlLoadingDialogListener(url));
    ad.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(android.R.string.cancel), (Message) null);
    ad.show();
  }

  private class OverrideUrlLoadingDialogListener implements AlertDialog.OnClickListener {
    private String mUrl;

    public OverrideUrlLoadingDialogListener(String url) {
      mUrl = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      mWebView.loadUrl(mUrl);
    }
  }

  // Alert Dialog End //

  // WebView Popup Start //

  public interface OnBackKeyPressListener {
    public void onBackKeyPressed();
  }

  private class WebViewPopupLayoutCloseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      closeWebViewPopupLayout();
    }
  }

  /**
   * Returns whether a popup was removed; onBackPressed uses this to decide whether back was
   * consumed. Removing the view detaches it, which destroys the popup's WebView.
   */
  protected boolean closeWebViewPopupLayout() {
    if (mWebViewPopupLayout != null) {
      mContentView.removeView(mWebViewPopupLayout);
      mWebViewPopupLayout = null;

      return true;
    }
    return false;
  }

  // WebView Popup End //

  // WebView Client Start //

  protected class GSWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Log(Log.DEBUG, String.format("onPageStarted: %s", url));

      // Progress is reset to 0 and set indeterminate so that onProgressChanged can detect the
      // first real progress value and switch back to determinate.
      mProgressBar.setProgress(0);
      mProgressBar.setIndeterminate(true);
      mProgressBar.setVisibility(View.VISIBLE);

      super.onPageStarted(view, url, favicon);

      if (mWebViewClientListener != null) {
        mWebViewClientListener.onPageStarted(url);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Log(Log.DEBUG, String.format("onPageFinished: %s", url));

      mProgressBar.setVisibility(View.GONE);

      super.onPageFinished(view, url);

      if (mWebViewClientListener != null) {
        mWebViewClientListener.onPageFinished(url);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log(Log.DEBUG, String.format("shouldOverrideUrlLoading: %s", url));

      // The listener returns a tri-state: 0 lets the WebView load the URL, 1 marks it handled, and
      // any other value, e.g. -1, defers to the base client.
      if (mWebViewClientListener != null) {
        switch (mWebViewClientListener.shouldOverrideUrlLoading(url)) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            break;
        }
      }
      return super.shouldOverrideUrlLoading(view, url);
    }
  }

  protected class WebViewDownloadListener implements DownloadListener {
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
      // Downloads are handed to whichever app handles the URL; if no activity matches, nothing opens.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      try {
        getContext().startActivity(intent);
      } catch (ActivityNotFoundException e) {
      }
    }
  }

  protected class GSWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // Only the first positive value after a reset changes the mode; e.g. 0 then 10 turns
      // determinate and shows 10, while a later 40 only updates the value.
      if (mProgressBar.getProgress() == 0 && newProgress > 0) {
        mProgressBar.setIndeterminate(false);
      }

      mProgressBar.setProgress(newProgress);

      if (mWebViewClientListener != null) {
        mWebViewClientListener.onProgressChanged(newProgress);
      }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message msg) {
      // Only one popup exists at a time; a new window replaces the previous popup.
      closeWebViewPopupLayout();

      LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
      // msg.obj carries the transport. The popup stores its own WebView in it, and sending the
      // message afterward delivers the new window into that WebView, so the two steps must stay in
      // this order.
      WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;

      Log(Log.DEBUG, String.format("%s", msg.obj));

      mWebViewPopupLayout = new WebViewPopupLayout(view.getContext());
      mWebViewPopupLayout.setWebViewTransport(transport, new WebViewPopupLayoutCloseListener());
      mWebViewPopupLayout.setLayoutParams(params);
      mContentView.addView(mWebViewPopupLayout);

      msg.sendToTarget();

      // Returning true tells the WebView that a window was supplied.
      return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
      // A page's window.close is only logged; the popup stays until its close button or back is
      // used.
      Log(Log.DEBUG, "WebViewPopupLayout onCloseWindow");
    }
  }

  /**
   * Exposed to page JavaScript under the given name. Each call passes that name on, so the
   * listener can tell several registered interfaces apart.
   */
  private class WebViewJavaScriptWrapper {
    private String mName;

    public WebViewJavaScriptWrapper(String name) {
      mName = name;
    }

    /**
     * Only methods annotated this way are callable from JavaScript, and WebView calls them on a
     * background thread, not the UI thread.
     */
    @JavascriptInterface
    public void runOnAndroidJavaScript(final String data) {
      if (mWebViewClientListener != null) {
        mWebViewClientListener.onHandleJavaScript(mName, data);
      }
    }
  }

  /**
   * Contract for shouldOverrideUrlLoading returns: 0 load, 1 handled, anything else default.
   */
  public interface WebViewClientListener {
    public int shouldOverrideUrlLoading(String url);

    public void onPageStarted(String url);

    public void onPageFinished(String url);

    public void onProgressChanged(int progress);

    public void onHandleJavaScript(String name, String data);
  }

  // WebView Client End //

  // Public Settings Start //

  @Override
  public void setCancelable(boolean flag) {

  }

  /**
   * Ignored like setCancelable above, so what the constructor set through super stays in force.
   */
  @Override
  public void setCanceledOnTouchOutside(boolean cancel) {

  }

  public void setBackKeyListener(final OnBackKeyPressListener listener) {
    mBackKeyListener = listener;
  }

  /**
   * Back first closes an open popup. Otherwise it goes to the listener; super is never called, so
   * back alone never dismisses the dialog.
   */
  @Override
  public void onBackPressed() {
    if (!closeWebViewPopupLayout() && mBackKeyListener != null) {
      mBackKeyListener.onBackKeyPressed();
    }
  }

  // Unless the dialog is only hidden for an application pause, drop the popup and blank the page
  @Override
  protected void onStop() {
    if (!mNeedShowAfterResume) {
      closeWebViewPopupLayout();
      loadUrl("about:blank");
    }
    super.onStop();
  }

  /**
   * When enabled, the page is laid out at its viewport width and zoomed out to fit the view.
   */
  public void setSupportZoomToFit(boolean enable) {
    WebSettings settings = mWebView.getSettings();

    settings.setLoadWithOverviewMode(enable);
    settings.setUseWideViewPort(enable);
  }

  public void setWebViewClientListener(final WebViewClientListener listener) {
    mWebViewClientListener = listener;
  }

  /**
   * Null or empty names are ignored.
   */
  public void addJavaScriptInterface(final String name) {
    if (name != null && name.length() > 0) {
      mWebView.addJavascriptInterface(new WebViewJavaScriptWrapper(name), name);
    }
  }

  public void removeJavaScriptInterface(final String name) {
    // removeJavascriptInterface exists only from Honeycomb on; on older versions this does
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      if (name != null && name.length() > 0) {
        mWebView.removeJavascriptInterface(name);
      }
    }
  }

  public void loadUrl(final String url) {
    mWebView.loadUrl(url);
  }

  public void loadContent(final String content) {
    // With a null base URL the content has no origin to resolve relative links against; it is
    // decoded as UTF-8.
    mWebView.loadDataWithBaseURL(null, content, null, "UTF-8", null);
  }

  /**
   * Coordinates are window pixels measured from the top-left because of the LEFT|TOP gravity; e.g.
   * (0, 100, 800, 600) gives an 800x600 window 100 px below the top. dimAmount 0 keeps whatever is
   * behind undimmed.
   */
  public void setLayoutRect(int x, int y, int w, int h) {
    Window window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();

    lp.x = x;
    lp.y = y;
    lp.width = w;
    lp.height = h;
    lp.gravity = Gravity.LEFT | Gravity.TOP;
    lp.dimAmount = 0.0f;
    window.setAttributes(lp);
  }

  public void onApplicationPause(boolean pause) {
    Log(Log.DEBUG, String.format("onApplicationPause: %b %b", pause, mNeedShowAfterResume));

    if (pause) {
      // The flag is recorded before dismiss, because dismiss triggers onStop, which must see it
      // set so it keeps the page loaded.
      mNeedShowAfterResume = isShowing();

      if (mNeedShowAfterResume) {
        dismiss();
      }

      try {
        // A failed reflective call is ignored, so the WebView is simply not paused.
        WEBVIEW_ONPAUSE_METHOD.invoke(mWebView);
      } catch (Exception e) {
      }
    } else {
      if (mNeedShowAfterResume) {
        show();

        // Cleared only after show, so a later ordinary onStop blanks the page again.
        mNeedShowAfterResume = false;
      }
      try {
        WEBVIEW_ONRESUME_METHOD.invoke(mWebView);
      } catch (Exception e) {
      }
    }

    Log(Log.DEBUG, String.format("onApplicationPause: %b %b", pause, mNeedShowAfterResume));
  }

  // Public Settings End //

  protected static void Log(int priority, String msg) {
    // DEBUG is a false constant, so nothing is logged; when enabled, only DEBUG and ERROR
    // priorities print, under tag "GS".
    if (DEBUG) {
      switch (priority) {
        case Log.DEBUG:
          Log.d("GS", msg);
          break;
        case Log.ERROR:
          Log.e("GS", msg);
          break;
        default:
          break;
      }
    }
  }

  static {
    // Locals are used because each static final must be assigned exactly once; finally assigns
    // whatever was found, and null if getMethod threw.
    Method onPause = null;
    Method onResume = null;

    try {
      onPause = WebView.class.getMethod("onPause");
      onResume = WebView.class.getMethod("onResume");
    } catch (Exception e) {
    } finally {
      WEBVIEW_ONPAUSE_METHOD = onPause;
      WEBVIEW_ONRESUME_METHOD = onResume;
    }
  }
}
