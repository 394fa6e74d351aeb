/*
 * A framed overlay hosts a second WebView for a window that a page opened. It has a rounded,
 * translucent black frame, a single-line scrolling title bar showing the page title, a close
 * button at the top right, and the WebView filling the space below. The owner calls
 * setWebViewTransport to bind the close listener and hand this WebView to the pending window.
 * Every touch that reaches the layout is consumed. The WebView is destroyed when the layout is
 * detached, so an instance is not reused after removal.
 */
package com.sylelor.unity3d.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebViewPopupLayout extends FrameLayout {
  protected TextView mTitleTextView;
  protected ImageView mCloseImageView;
  protected WebView mWebView;

  public WebViewPopupLayout(Context context) {
    super(context);

    initialize(context);
  }

  public WebViewPopupLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    initialize(context);
  }

  public WebViewPopupLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    initialize(context);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // After detach the WebView is destroyed, so reattaching this layout would show a dead view.
    mWebView.destroy();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consuming every touch keeps taps from passing through to the main WebView beneath the
    // overlay.
    return true;
  }

  public void setWebViewTransport(WebView.WebViewTransport wvt, View.OnClickListener listener) {
    mCloseImageView.setOnClickListener(listener);

    // Must happen before the owner sends the transport message, so the new window loads into this
    // WebView.
    wvt.setWebView(mWebView);
  }

  protected void initialize(Context context) {
    Resources res = context.getResources();
    DisplayMetrics dm = res.getDisplayMetrics();

    // The same 6 dip serves as corner radius and padding, keeping the content inside the rounded
    // corners; at density 3.0 both are 18 px.
    int roundRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm); // In Pixel
    int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm); // In Pixel

    RelativeLayout root = new RelativeLayout(context);
    GradientDrawable gd = new GradientDrawable();
    // ARGB with alpha 0x99, about 60% opaque black.
    gd.setColor(0x99000000);
    gd.setCornerRadius(roundRadius);
    root.setBackgroundDrawable(gd);
    root.setPadding(roundRadius, roundRadius, roundRadius, roundRadius);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);

    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    mTitleTextView = new TextView(context);
    // Right padding equals the button width, so the title text never runs under the close button.
    mTitleTextView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm), 0, buttonSize, 0);
    mTitleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    mTitleTextView.setBackgroundColor(0xff359ad6);
    mTitleTextView.setSingleLine(true);
    mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    // -1 repeats the marquee without end; the marquee scrolls only while the view is selected,
    // which onReceivedTitle sets.
    mTitleTextView.setMarqueeRepeatLimit(-1);
    mTitleTextView.setTextSize(14.0f);
    mTitleTextView.setTextColor(0xffffffff);
    // This id is what the WebView's BELOW rule refers to.
    mTitleTextView.setId(1);
    root.addView(mTitleTextView, LayoutParams.MATCH_PARENT, buttonSize);

    params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);

    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    mCloseImageView = new ImageView(context);
    mCloseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    mCloseImageView.setImageResource(android.R.drawable.btn_dialog);
    root.addView(mCloseImageView, params);

    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.BELOW, mTitleTextView.getId());

    mWebView = new WebView(context);

    WebSettings settings = mWebView.getSettings();

    settings.setBuiltInZoomControls(true);
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(true);

    // Zoom stays off even though built-in zoom controls were enabled above.
    settings.setSupportZoom(false);

    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String title) {
        mTitleTextView.setText(title);
        mTitleTextView.setSelected(true);
      }
    });
    // A plain client makes links load inside this WebView instead of being handed to another app.
    mWebView.setWebViewClient(new WebViewClient());
    mWebView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads open through any app that handles the URL; if no activity matches, the
        // exception is swallowed and nothing happens.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
          mWebView.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
      }
    });

    root.addView(mWebView, params);
    addView(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }
}
