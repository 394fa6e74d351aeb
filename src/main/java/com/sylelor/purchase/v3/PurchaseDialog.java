package com.sylelor.purchase.v3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.sylelor.android.gunsrushm.R;
import com.sylelor.unity.helpers.GSSMSReceiver;
import com.sylelor.unity.helpers.Utility;
import com.paypal.android.MECL.PayPal;
import com.paypal.android.MECL.PayPalListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDialog extends Dialog {
	private static final String PAYPAL_APPID = "YOUR_PAYPAL_APP_ID";
	private static final int PAYPAL_SERVER = 1;
	private static final String SMS_BROADCAST_PERMISSION = "android.permission.BROADCAST_SMS";
	
	private static final Pattern FET_SMS_PATTERN = Pattern.compile("[\\s\\S]{0,}(\\s[0-9]{6,}\\s)[\\s\\S]{0,}");
	private static final int POPUP_WEBLAYOUT_MARGIN = Utility.getPxFromDp(40);
	private static final int DIALOG_PADDING = Utility.getPxFromDp(6);
	
	private static final Random RANDOM = new Random();
	private static final boolean DEBUG = true;
	private static final IntentFilter SMS_INTENT_FILTER = new IntentFilter(GSSMSReceiver.ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED);
	static {
		SMS_INTENT_FILTER.setPriority(Integer.MAX_VALUE);
	}
	
	private static final int SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW = 0x0190091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER = 0x0690091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY = 0x0790091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP = 0x0890091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE = 0x0990091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT = 0x0a90091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY = 0x0c90091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS = 0x0b90091e;
	
	private static final int SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED = 0x1190091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM = 0x0090091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_DIALOG_BEGIN = 0x1590091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_DIALOG_RESUME = 0x1390091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_DIALOG_PAUSE = 0x1290091e;
	private static final int SYLELOR_PURCHASE_MESSAGE_DIALOG_DESTROY = 0x1490091e;
	
	private PurchaseWebViewPopupLayout mWebViewPopupLayout;
	private PurchaseDialogListener mListener;
	private AlertDialog.Builder mAlertDialogBuilder;
	private FrameLayout mContentView;
	private ProgressBar mProgressBar;
	private ImageButton mCloseButton;
	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	private GSSMSReceiver mSMSReceiver;
	private Handler mHandler;
	private PayPalTokenListener mPayPalListener;
	
	private String mSession;
	private String mPackageName;
	private String mVersionName;
	private String mDeviceReferenceToken;
	private int mNeedDrt;
	private boolean mNeedShowAfterResume;
	
	public PurchaseDialog(Context context, PurchaseDialogListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.setCancelable(false);
		super.setCanceledOnTouchOutside(false);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.mAlertDialogBuilder = new AlertDialog.Builder(context);
		this.mAlertDialogBuilder.setCancelable(false);
		this.mContentView = (FrameLayout)this.findViewById(android.R.id.content);
		this.mContentView.setBackgroundColor(Color.TRANSPARENT);
		this.mContentView.setPadding(DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING);
		final FrameLayout internalViewGroup = new FrameLayout(context);
		internalViewGroup.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		internalViewGroup.setBackgroundResource(R.drawable.sylelor_bg_black_round);
		internalViewGroup.setPadding(DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING);
		
		this.mWebView = new WebView(context);
		this.mWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP));
		this.mWebView.setBackgroundColor(Color.WHITE);
		this.setWebViewClient();
		this.setWebSettings();
		
		this.mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		this.mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utility.getPxFromDp(4), Gravity.TOP));
		this.mProgressBar.setMax(100);
		this.mProgressBar.setIndeterminate(false);
		this.mProgressBar.setVisibility(View.GONE);
		
		this.mCloseButton = new ImageButton(context);
		this.mCloseButton.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        this.mCloseButton.setBackgroundDrawable(null);
        this.mCloseButton.setImageResource(android.R.drawable.btn_dialog);
        this.mCloseButton.setOnClickListener(new CloseButtonClickListener());
        
        internalViewGroup.addView(this.mWebView);
        internalViewGroup.addView(this.mCloseButton);
        internalViewGroup.addView(this.mProgressBar);
        this.mContentView.addView(internalViewGroup);
        this.mNeedShowAfterResume = false;
        this.mListener = listener;
        this.mProgressDialog = new ProgressDialog(context);
        this.mProgressDialog.setCancelable(true);
        this.mProgressDialog.setMessage("Loading...");
        this.mPackageName = context.getPackageName();
        this.mVersionName = Utility.getVersion(context);
        this.mHandler = new Handler(Looper.getMainLooper(), new PurchaseHandlerCallback());
        this.mSMSReceiver = new GSSMSReceiver();
        this.mPayPalListener = new PayPalTokenListener();
	}
	
	private void setWebViewClient() {
		this.mWebView.setWebViewClient(new PurchaseWebViewClient());
		this.mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		this.mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "godgame");
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebSettings() {
		WebSettings ws = this.mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setSupportMultipleWindows(true);
		ws.setSupportZoom(false);
		ws.setBuiltInZoomControls(true);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setDefaultTextEncodingName("UTF-8");
	}
	
	private boolean closeWebPopupLayout() {
		if (this.mWebViewPopupLayout != null) {
			this.mContentView.removeView(this.mWebViewPopupLayout);
			this.mWebViewPopupLayout = null;
			return true;
		}
		return false;
	}
	
	private void unregisterSMSReceiver() {
		try {
    		this.getContext().unregisterReceiver(this.mSMSReceiver);
    	} catch (IllegalArgumentException e) {}
	}
	
	@Override
	public void onBackPressed() {
		if (!this.closeWebPopupLayout()) {
			this.mCloseButton.performClick();
		}
	}

	@Override
	public void setCancelable(boolean flag) {}
	
	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {}
	
	@Override
	public void dismiss() {
		super.dismiss();
		this.closeWebPopupLayout();
		this.mWebView.loadUrl("about:blank");
		this.unregisterSMSReceiver();
	}
	
	public void startPurchase(String url, String session, int need_drt) {
		this.mSession = session;
		this.mNeedDrt = need_drt;
		this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_DIALOG_BEGIN, url).sendToTarget();
	}
	
	public void endPurchase() {
		this.mHandler.sendEmptyMessage(SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM);
	}
	
	public void setLayoutRect(int x, int y, int width, int height) {
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
    	lp.x = x;
    	lp.y = y;
    	lp.width = width;
    	lp.height = height;
    	this.getWindow().setAttributes(lp);
	}
	
	public void onDestroy() {
		this.mHandler.sendEmptyMessage(SYLELOR_PURCHASE_MESSAGE_DIALOG_DESTROY);
	}
	
	public void onApplicationPause(boolean paused) {
		this.mHandler.sendEmptyMessage((paused) ? SYLELOR_PURCHASE_MESSAGE_DIALOG_PAUSE : SYLELOR_PURCHASE_MESSAGE_DIALOG_RESUME);
	}
	
	private static String getFetSMSVerifyCode(String body) {
		Matcher m = FET_SMS_PATTERN.matcher(body);
    	String result = null;
    	if (m.matches()) {
    		result = m.group(1);
    	}
    	
    	return (result == null) ? null : result.trim();
	}
	
	private static void Log(int type, String message) {
		if (DEBUG) {
			Log.println(type, "PurchaseDialog", message);
		}
	}
	
	private final class PurchaseHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			boolean result = true;
			switch (msg.what) {
			case SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW:
				if (msg.arg1 != 0) {
					PurchaseDialog.this.mProgressDialog.show();
				}
				else {
					PurchaseDialog.this.mProgressDialog.dismiss();
				}
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER:
				PurchaseDialog.this.mWebView.loadUrl((String)msg.obj);
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY:
				try {
					JSONObject obj = new JSONObject();
					obj.putOpt("result", "set_money");
					obj.putOpt("value", msg.obj);
				} catch (JSONException e) {}
				break;
			
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP:
				try {
					UnityPlayer.currentActivity.startActivity((Intent)msg.obj);
				}
				catch (ActivityNotFoundException e) {
					AlertDialog ad = PurchaseDialog.this.mAlertDialogBuilder.create();
					Resources res = PurchaseDialog.this.getContext().getResources();
					ad.setMessage(res.getString(R.string.sylelor_purchase_sms_not_support));
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(android.R.string.ok), (Message)null);
					ad.show();
				}
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE:
				PurchaseDialog.this.unregisterSMSReceiver();
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT: {
					String cb = (String)msg.obj;
					if (PurchaseDialog.this.mNeedDrt == 1 && PurchaseDialog.this.mDeviceReferenceToken == null) {
						Context context = PurchaseDialog.this.getContext();
						PayPal.fetchDeviceReferenceTokenWithAppID(context, PAYPAL_APPID, PAYPAL_SERVER, PurchaseDialog.this.mPayPalListener);
						String language = context.getResources().getConfiguration().locale.toString();
						PayPal.getInstance().setLanguage(language);
					}
					if (cb != null) {
						String url = String.format("%sdrt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&rand=%d", cb, 
								(PurchaseDialog.this.mDeviceReferenceToken == null) ? "" : PurchaseDialog.this.mDeviceReferenceToken,
										PurchaseDialog.this.mPackageName, PurchaseDialog.this.mSession, PurchaseDialog.this.mPackageName,
										PurchaseDialog.this.mVersionName, RANDOM.nextInt(50000));
						PurchaseDialog.this.mWebView.loadUrl(url);
					}
				}
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS:
				PurchaseDialog.this.mSMSReceiver.setSMSMessage(PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED, msg.obj));
				PurchaseDialog.this.getContext().registerReceiver(PurchaseDialog.this.mSMSReceiver, SMS_INTENT_FILTER, SMS_BROADCAST_PERMISSION, null);
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY:
				try {
					JSONObject obj = new JSONObject();
					obj.putOpt("result", "go_play");
				} catch (JSONException e) {}
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED:
				try {
					String cb = (String)msg.obj;
					String smsData = msg.getData().getString(GSSMSReceiver.SYLELOR_PURCHASE_SMS_RESULT_EXTRA);
					JSONArray array = new JSONArray(smsData);
					for (int i = 0; i < array.length(); ++i) {
						JSONObject sms = array.optJSONObject(i);
						if (sms != null) {
							String verifyCode = getFetSMSVerifyCode(sms.optString("body"));
							if (verifyCode != null) {
								PurchaseDialog.this.mWebView.loadUrl(String.format("%s%s", cb, verifyCode));
								break;
							}
						}
					}
				} catch (JSONException e) {}
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM:
				PurchaseDialog.this.dismiss();
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_DIALOG_BEGIN:
				PurchaseDialog.this.mWebView.loadUrl((String)msg.obj);
				PurchaseDialog.this.show();
				break;
				
			case SYLELOR_PURCHASE_MESSAGE_DIALOG_RESUME:
				if (PurchaseDialog.this.mNeedShowAfterResume) {
					PurchaseDialog.this.show();
				}
				// WebView.onResume/onPause are looked up reflectively
				try {
					WebView.class.getMethod("onResume").invoke(PurchaseDialog.this.mWebView);
				} catch (Exception e) {}
				break;
			case SYLELOR_PURCHASE_MESSAGE_DIALOG_PAUSE:
				PurchaseDialog.this.mNeedShowAfterResume = PurchaseDialog.this.isShowing();
				try {
					WebView.class.getMethod("onPause").invoke(PurchaseDialog.this.mWebView);
				} catch (Exception e) {}
				PurchaseDialog.this.hide();
				break;
			
			case SYLELOR_PURCHASE_MESSAGE_DIALOG_DESTROY:
				PurchaseDialog.this.hide();
				PurchaseDialog.this.mWebView.destroy();
				break;
			
			default:
				result = false;
				break;
			}
			return result;
		}
	}
	
	private final class GSPurchaseJSInterface {
		@JavascriptInterface
		public void runOnAndroidJavaScript(String message) {
			try {
				JSONObject obj = new JSONObject(message);
				String cmd = obj.getString("cmd");
				Log(Log.DEBUG, "jscmd = " + obj.toString());
				if (cmd.equals("browser")) {
					String url = obj.getString("url");
					url = String.format("%s&PSKEY=%s&rand=%d", url, PurchaseDialog.this.mSession, RANDOM.nextInt(50000));
					PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER, url).sendToTarget();
				}
				else if (cmd.equals("set_gmoney")) {
					String gmoney = obj.getString("gmoney").trim();
					PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY, gmoney).sendToTarget();
				}
				else if (cmd.equals("smsapp")) {
					String body = obj.getString("body");
					String phone = obj.getString("phone");
	    			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("smsto:%s", phone)));
	    			sms.putExtra("sms_body", body).putExtra("compose_mode", true);
	    			PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP, sms).sendToTarget();
				}
				else if (cmd.equals("request_drt")) {
					String cb = obj.getString("return");
					PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW, 1, 0).sendToTarget();
					PurchaseDialog.this.mHandler.sendMessageDelayed(PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT, cb), 500);
				}
				else if (cmd.equals("auto_fill_fetsms")) {
					String fet_cb = obj.getString("url");
					PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS, fet_cb).sendToTarget();
				}
				else if (cmd.equals("go_play")) {
					PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY).sendToTarget();
				}
				else if (cmd.equals("finish_bill")) {
					int success = 0;
					try {
						success = Integer.parseInt(obj.getString("success").trim());
					} catch (NumberFormatException e) {}
					if (PurchaseDialog.this.mListener != null) {
						PurchaseDialog.this.mListener.purchaseFinished(success, message);
					}
					PurchaseDialog.this.mHandler.sendEmptyMessage(SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM);
				}
			} catch (JSONException e) {
				return;
			}
		}
	}
	
	private final class PayPalTokenListener implements PayPalListener {
		@Override
		public void receivedDeviceReferenceToken(String token) {
			PurchaseDialog.this.mDeviceReferenceToken = token;
		}

		@Override
		public void couldNotFetchDeviceReferenceToken() {
			PurchaseDialog.this.mDeviceReferenceToken = null;
		}
	}
	
	private class CloseButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Resources resources = PurchaseDialog.this.getContext().getResources();
			AlertDialog ad = PurchaseDialog.this.mAlertDialogBuilder.create();
			
			ad.setMessage(resources.getString(R.string.sylelor_purchase_leave));
			ad.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(android.R.string.cancel), (Message)null);
			ad.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(android.R.string.ok), 
					PurchaseDialog.this.mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM));
			ad.show();
		}
	}
	
	private class WebPopupLayoutCloseButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			PurchaseDialog.this.closeWebPopupLayout();
		}
	}
	
	private class PurchaseWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			PurchaseDialog.this.mProgressBar.setProgress(0);
			PurchaseDialog.this.mProgressBar.setIndeterminate(true);
			PurchaseDialog.this.mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
			if (!PurchaseDialog.this.mProgressDialog.isShowing()) {
				PurchaseDialog.this.mProgressDialog.show();
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			PurchaseDialog.this.mProgressBar.setVisibility(View.GONE);
			PurchaseDialog.this.mProgressDialog.dismiss();
			super.onPageFinished(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			if (url.startsWith(PurchaseDialog.this.mPackageName)) {
				Uri myUri = Uri.parse(url);
	    		if (myUri != null) {
		    		List<String> list = myUri.getPathSegments();
		    		StringBuilder sb = new StringBuilder();
		    		for (int i = 1; i < list.size(); ++i) {
		    			sb.append(list.get(i));
		    		}
		    		url = String.format("http://www.shop.example/%s&PSKEY=%s&rand=%d", sb.toString(), PurchaseDialog.this.mSession, RANDOM.nextInt(50000));
		    		Log(Log.DEBUG, "callback = " + sb.toString());
		    		PurchaseDialog.this.mWebView.loadUrl(url);
	    		}
	    		result = true;
			}
			return result;
		}
	}
	
	private class PurchaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (PurchaseDialog.this.mProgressBar.getProgress() == 0 && newProgress > 0) {
				PurchaseDialog.this.mProgressBar.setIndeterminate(false);
			}
			PurchaseDialog.this.mProgressBar.setProgress(newProgress);
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			PurchaseDialog.this.closeWebPopupLayout();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
			lp.setMargins(POPUP_WEBLAYOUT_MARGIN, POPUP_WEBLAYOUT_MARGIN / 2, POPUP_WEBLAYOUT_MARGIN, POPUP_WEBLAYOUT_MARGIN / 2);
			PurchaseDialog.this.mWebViewPopupLayout = new PurchaseWebViewPopupLayout(view.getContext());
			PurchaseDialog.this.mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport)resultMsg.obj, new WebPopupLayoutCloseButtonListener());
			PurchaseDialog.this.mWebViewPopupLayout.setLayoutParams(lp);
			PurchaseDialog.this.mContentView.addView(PurchaseDialog.this.mWebViewPopupLayout);
			resultMsg.sendToTarget();
			return true;
		}
	}
	
	public interface PurchaseDialogListener {
		public void purchaseFinished(int success, String data);
	}
}
