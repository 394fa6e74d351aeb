/*
 * Runs a MeasyClient transaction for Unity. initialize stores the account, service code and UI
 * flag on a shared instance. startPurchase bundles them with per-purchase values and posts a
 * message, and the main-looper handler then starts HelperActivity with that bundle. HelperActivity
 * builds a MeasyClient, executes the transaction, reports the result code to the shared
 * MeasyListener and releases the client when it is destroyed. initialize should be called before
 * startPurchase; otherwise account and service code go into the bundle as null.
 */
package com.sylelor.unity.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.unity3d.player.UnityPlayer;
import com.obtario.measy.client.MeasyClient;

public class MeasyBillingHelper {
	
    /**
     * Empty body, so every log call in this file has no effect.
     */
    private static void Log(int priority, String msg) {
    }

	public static class HelperActivity extends Activity {
		/**
		 * Compared with the request code in onActivityResult; any other code finishes the activity
		 * without a callback.
		 */
		private static final int MEASY_REQ_CODE = 55968;
		private MeasyClient mClient;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Keys must match the ones startPurchase writes into the bundle.
			Bundle data = getIntent().getBundleExtra("purchase_data");
			
			String account = data.getString("account");
			String appkey = data.getString("appkey");
			String servicecode = data.getString("servicecode");
			boolean require_ui = data.getBoolean("require_ui");
			String trx = data.getString("trx");
			String product = data.getString("product");
			double price = data.getDouble("price");
			boolean production = data.getBoolean("production");

			// The client is bound to this activity and released in onDestroy.
			mClient = new MeasyClient(account, appkey, servicecode, this);
			mClient.isRequireUI(require_ui);
			
	    	Log(3, String.format("accout = %s, key = %s, code = %s, trx = %s, product = %s, price = %f, production = %b",
	    			account, appkey, servicecode, trx, product, price, production));
			// If executeTrx throws, the listener gets -1 and the activity closes.
			try {
				mClient.executeTrx(trx, price, product, production);
			} catch (Exception e) {
				if(MeasyBillingHelper.getSharedInstance().mListener != null) {
					MeasyBillingHelper.getSharedInstance().mListener.onPurchaseFinished(-1);
				}
				finish();	
			}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// resultCode is passed to the listener unchanged as the purchase result.
			if (requestCode == MEASY_REQ_CODE 
					&& MeasyBillingHelper.getSharedInstance().mListener != null) {
				MeasyBillingHelper.getSharedInstance().mListener.onPurchaseFinished(resultCode);	
			}
			finish();
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if(mClient != null) {
				mClient.release();
			}
		}
	}
	
	public static interface MeasyListener {
		public void onPurchaseFinished(int result);
	}
	
	public static MeasyBillingHelper getSharedInstance() {
		return Singleton.Instance;
	}
	
	private Handler mHandler;
	private static final boolean DEBUG = false;
	private static final int MEASY_MESSAGE_START_PURCHASE = 100;
	
	private MeasyBillingHelper() {
		mHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
	}
	
	private MeasyListener mListener;
	private String mAccount;
	private String mServiceCode;
	private boolean mRequireUI;
	
	/**
	 * These values apply to every later purchase until initialize is called again.
	 */
	public void initialize(MeasyListener listener, 
			String account, String service_code, boolean require_ui) {
		mListener = listener;
		mAccount = account;
		mServiceCode = service_code;
		mRequireUI = require_ui;
	}
	
	/**
	 * Posting through the handler makes the activity start on the main thread, whatever thread
	 * calls this method.
	 */
	public void startPurchase(String trx, String product, String appkey, double price, boolean production) {
		Message msg = mHandler.obtainMessage(MEASY_MESSAGE_START_PURCHASE);
		Bundle data = new Bundle();
		data.putString("account", mAccount);
		data.putString("servicecode", mServiceCode);
		data.putBoolean("require_ui", mRequireUI);
		data.putString("appkey", appkey);
		data.putString("trx", trx);
		data.putString("product", product);
		data.putDouble("price", price);
		data.putBoolean("production", production);
		
		msg.setData(data);
		msg.sendToTarget();
	}
	
    private class HandlerCallback implements Handler.Callback {
		@Override
	    public boolean handleMessage(Message msg) {
	       	switch (msg.what) {
       			case MEASY_MESSAGE_START_PURCHASE: {
       				Bundle data = msg.getData();					
					Intent in = new Intent(UnityPlayer.currentActivity, HelperActivity.class);
					in.putExtra("purchase_data", data);
                	// Started with startActivity, not for a result; the outcome is reported only
                	// by HelperActivity itself.
                	UnityPlayer.currentActivity.startActivity(in);
					break;
       			}
	      	}
	    	return true;
		}
	}

    private static class Singleton
    {
   		private static final MeasyBillingHelper Instance = new MeasyBillingHelper();
    }
}
