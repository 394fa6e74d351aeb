/*
 * Builds a popup in code: a dark, rounded, translucent frame that holds a blue title bar, a close
 * button at its top right and a WebView filling the rest. Every constructor runs initialize, which
 * creates the child views and keeps the title, close button and WebView in fields. The page title
 * reaches the bar through the WebChromeClient. setWebViewTransport hands the WebView to a caller
 * and sets the close handler, and the WebView is destroyed when this layout leaves its window.
 */
package com.sylelor.purchase.v3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PurchaseWebViewPopupLayout extends FrameLayout {
	
	private WebView mWebView = null;
	private TextView mTitleTextView = null;
	private ImageView mCloseImageView = null;

	public PurchaseWebViewPopupLayout(Context context) {
		super(context);
		initialize(context);
	}

	public PurchaseWebViewPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PurchaseWebViewPopupLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Once destroyed, the WebView can't be used again, so a detached popup can't be shown a
		// second time and a new instance is needed.
		mWebView.destroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch that reaches this layout, so touches on the frame or
		// padding don't fall through to views behind the popup.
		return true;
	}

	public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener onCloseClickListener) {
		mCloseImageView.setOnClickListener(onCloseClickListener);
		// The transport is the object an onCreateWindow callback receives, and putting this
		// WebView into it makes the new window load here.
		transport.setWebView(mWebView);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initialize(Context context) {

		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// dp sizes are turned into pixels for this screen. At a density of 2.0 the 6dp radius
		// becomes 12px and the 24dp bar becomes 48px, and the int cast truncates any fraction.
		final int border_radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
		final int title_bar_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
		final int text_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);

		final RelativeLayout root = new RelativeLayout(context);
		final GradientDrawable background = new GradientDrawable();
		background.setColor(0x99000000); // #99000000
		background.setCornerRadius(border_radius);
		root.setBackgroundDrawable(background);
		// Padding equal to the corner radius keeps the children inside the frame's rounded
		// corners.
		root.setPadding(border_radius, border_radius, border_radius, border_radius);

		// Title
		//	- Background	: #359AD6
		//	- Title text	: White
		//	- Text size		: 14sp
		{
			final RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, title_bar_height);
			layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			mTitleTextView = new TextView(context);
			// The right padding equals the bar height, which is the width of the square close
			// button, so the title text doesn't run under the button.
			mTitleTextView.setPadding(text_padding, 0, title_bar_height, 0);
			mTitleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			mTitleTextView.setBackgroundColor(0xFF359AD6);
			mTitleTextView.setSingleLine(true);
			mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// A limit of -1 repeats the marquee without end, but the marquee only scrolls while
			// the view is selected.
			mTitleTextView.setMarqueeRepeatLimit(-1);
			mTitleTextView.setTextSize(14.f);
			mTitleTextView.setTextColor(0xFFFFFFFF);
			// The id lets the WebView be placed below this view with a BELOW rule.
			mTitleTextView.setId(1);

			root.addView(mTitleTextView, LayoutParams.MATCH_PARENT, title_bar_height);
		}

		// Close button
		{
			final RelativeLayout.LayoutParams layout_close_button = new RelativeLayout.LayoutParams(title_bar_height, title_bar_height);
			layout_close_button.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layout_close_button.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			mCloseImageView = new ImageView(context);
			mCloseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			mCloseImageView.setImageResource(android.R.drawable.btn_dialog);

			// The button is added after the title, so it is drawn over the right end of the title
			// bar.
			root.addView(mCloseImageView, layout_close_button);
		}

		// WebView
		{
			final RelativeLayout.LayoutParams layout_webview = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layout_webview.addRule(RelativeLayout.BELOW, mTitleTextView.getId());

			mWebView = new WebView(context);
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setBuiltInZoomControls(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSupportMultipleWindows(true);
			webSettings.setSupportZoom(false);
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
		        public void onReceivedTitle(WebView view, String title) {
					mTitleTextView.setText(title);
					// Selecting the view starts the marquee set up above, so a long title scrolls.
					mTitleTextView.setSelected(true);
		        }
			});
			// Link Click 시 외부 브라우저가 아닌 내부 WebView에서 처리 됨
			mWebView.setWebViewClient(new WebViewClient());
			root.addView(mWebView, layout_webview);
		}

		this.addView(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
}
