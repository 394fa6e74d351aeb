/*
 * Drives an in-app purchase flow for Unity through one shared instance whose handler runs every
 * step on the main looper. The public calls only post messages. The callback then calls
 * SylelorBilling with a reply message from the same handler, so each billing answer comes back
 * into handleMessage under another message code. A purchase first queries owned items: an owned
 * item is reported as pending, and otherwise a purchase intent is requested, launched through
 * HelperActivity, and its result goes to the shared GoogleIabListener. initialize must be
 * processed first, because it creates the mBilling that every later step uses.
 */
package com.sylelor.unity.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sylelor.purchase.v3.SylelorBilling;
import com.unity3d.player.UnityPlayer;

@SuppressWarnings("deprecation")
public class GoogleIabHelper {
	
	public static final String PAYLOAD_EXTRA = "com.sylelor.purchase.v3.payload";
	public static final String PRODUCT_ID_EXTRA = "com.sylelor.purchase.v3.productid";
	
    /**
     * Writes msg to logcat under the fixed tag GoogleIabHelper at the given priority; the calls
     * that pass 3 use the value of Log.DEBUG.
     */
    private static void Log(int priority, String msg) {
    		Log.println(priority, "GoogleIabHelper", msg);
    }

	/**
	 * Proxy activity that launches the billing PendingIntent with startIntentSenderForResult, so
	 * the result comes back to this activity's onActivityResult rather than to the Unity activity;
	 * it finishes after handling that result.
	 */
	public static class HelperActivity extends Activity {
		public static final String IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA 	= "com.sylelor.purchase.v3.in_app_billing_proxy_request_code";
		public static final String IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA 	= "com.sylelor.purchase.v3.in_app_billing_proxy_pending_intent";
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle extras = getIntent().getExtras();
			
			// Both extras are put in by the START_PURCHASE case of the handler callback.
			if (extras.containsKey(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA) == false) {
				finish();
			}
			
			if (extras.containsKey(IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA) == false) {
				finish();
			}
			
			int requestCode = extras.getInt(IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA);
			
			PendingIntent intent = extras.getParcelable(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA);
		
	        try {
				// The fill-in Intent is empty and the flag mask, flag values and extra flags are
				// all zero, so the sender's own intent is used as built; if sending fails the
				// activity finishes without calling the listener.
				startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	        } catch (IntentSender.SendIntentException e) {
				finish();
	        }
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// With null data the listener gets no callback at all, but the activity still
			// finishes.
			if (data != null) {
				// A missing RESPONSE_CODE yields -1, which reaches the last branch and is reported
				// to the listener as -1 with empty strings.
				int result = data.getIntExtra("RESPONSE_CODE", -1);
				
				Log(3, String.format("onActivityResult result = %d", result));
				
				if(result == 0) {
					//apps data, dataSignature
					String apps = data.getStringExtra("INAPP_PURCHASE_DATA");
					// The purchase data and its signature are passed to the listener unchanged,
					// with result 0.
					String sign = data.getStringExtra("INAPP_DATA_SIGNATURE");
					
					if(GoogleIabHelper.getSharedInstance().mListener != null) {
						GoogleIabHelper.getSharedInstance().mListener.onPurchaseFinished(result, apps, sign);
					}
				} else if (result == 7) {
					// The buyer cannot be charged for the same in-app product twice until consuming the purchase.
					GoogleIabHelper.getSharedInstance().forceGetOwnedItem();
				} else {					
					if(GoogleIabHelper.getSharedInstance().mListener != null) {
						GoogleIabHelper.getSharedInstance().mListener.onPurchaseFinished(result, "", "");
					}
				}
			}
			finish();
		}
	}
	
	/**
	 * Carries the product id and payload of one startPurchase call as msg.obj of BEGIN_PURCHASE,
	 * through the owned-items query, until the purchase intent is requested.
	 */
	private static final class AndroidPaymentParam {
		public String productId;
		public String payload;
		
		public AndroidPaymentParam(String adId, String pubMessage, String productId, String payload) {
			this.productId = productId;
			this.payload = payload;
		}
	}
	
	/**
	 * Returns the instance held by the Singleton holder class; the JVM creates it on first access,
	 * and class initialization runs only once.
	 */
	public static GoogleIabHelper getSharedInstance() {
		return Singleton.Instance;
	}
	
	/**
	 * Created by the INITIALIZE message and reused afterwards; the consume, purchase and
	 * owned-item steps dereference it, so they depend on initialize having been processed.
	 */
	private SylelorBilling mBilling;
	private Handler mHandler;
	private GoogleIabListener mListener;
	
	private static final boolean DEBUG = true;
	
	/**
	 * Message codes for the handler's switch; they only need to be distinct from each other.
	 */
	private static final int PURCHASE_MESSAGE_IAB_INITIALIZE = 9439518;
	private static final int PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE = 26216734;
	private static final int PURCHASE_MESSAGE_IAB_START_PURCHASE = 76548382;
	private static final int PURCHASE_MESSAGE_IAB_POST_PURCHASE = 244320542;
	private static final int PURCHASE_MESSAGE_IAB_CONSUME_START = 110102814;
	private static final int PURCHASE_MESSAGE_IAB_CONSUME_OK = 93325598;
	private static final int PURCHASE_MESSAGE_IAB_GET_DETAIL = 59771166;
	private static final int PURCHASE_MESSAGE_IAB_GET_OWNED = 42993950;
	private static final int PURCHASE_MESSAGE_IAB_INIT_GET_OWNED = 261097758;
	
	/**
	 * Reuses the INITIALIZE value; it goes both into HelperActivity's extras and into
	 * startActivityForResult.
	 */
	private static final int GOOGLE_IAB_REQUEST_CODE = PURCHASE_MESSAGE_IAB_INITIALIZE;
	
	private GoogleIabHelper() {
		// Bound to the main looper, so every case below runs on the UI thread whatever thread
		// posted the message.
		mHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
	}
	
	public static interface GoogleIabListener {
		public void hasPendingPurchase(String data, String signature);
		public void onInitialized();
		public void onPurchaseFinished(int result, String data, String signature);
		public void onItemConsumed(String token);
	}
	
	/**
	 * Stores the listener immediately but defers creating mBilling to the main thread; messages
	 * posted to one handler are handled in posting order, so a startPurchase posted afterwards
	 * finds mBilling set.
	 */
	public void initialize(GoogleIabListener listener) {
		mListener = listener;
		mHandler.sendEmptyMessage(PURCHASE_MESSAGE_IAB_INITIALIZE);
	}
	
    /**
     * Only posts BEGIN_PURCHASE; the product id and payload travel in an AndroidPaymentParam.
     */
    public void startPurchase(String id, String payload) {
    	Message msg = mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE, 
    			new AndroidPaymentParam(null, null, id, payload));
    	msg.sendToTarget();
	}
    
	public void consumePurchase(String token) {
		Log(Log.DEBUG, String.format("consuming token = %s", token));
		// The handler ignores a null token, so nothing is consumed and no callback follows.
		mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_CONSUME_START, token).sendToTarget();
	}
	
	/**
	 * Called by HelperActivity when the purchase result is 7; the reply is handled in the
	 * GET_OWNED case.
	 */
	protected void forceGetOwnedItem() {
		mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_GET_OWNED));
	}
	
    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
        	switch (msg.what) {
        		case PURCHASE_MESSAGE_IAB_INITIALIZE:
                    // mBilling is built only once, bound to whichever Unity activity is current at
                    // that moment.
                    if (mBilling == null)
                        mBilling = new SylelorBilling(UnityPlayer.currentActivity);
                    // Any exception thrown by onInitialized is swallowed, so the handler keeps
                    // running.
                    try {
                    	if(mListener != null) {
                    		mListener.onInitialized();
                    	}
                    } catch (Exception e) {
                    }
                    break;
        		case PURCHASE_MESSAGE_IAB_CONSUME_START:
        			String token = (String)msg.obj;
        			if (token != null) {
        				mBilling.RequestConsumeItem(token, 
        						mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_CONSUME_OK, token));
        			}
    				break;
        		case PURCHASE_MESSAGE_IAB_CONSUME_OK:
        			// Here obj is read as a ConsumeResult, not as the token String that was placed
        			// in the message when it was built.
        			SylelorBilling.ConsumeResult consumeResult = (SylelorBilling.ConsumeResult) msg.obj;
        			if(mListener != null) {
        				mListener.onItemConsumed(consumeResult.token); 
        			}
					break;
        		case PURCHASE_MESSAGE_IAB_GET_DETAIL:
        			// Only a zero arg1 counts as success, and the details are only logged.
        			if(msg.arg1 == 0) {
	        			SylelorBilling.DetailResult detailResult = (SylelorBilling.DetailResult) msg.obj;
	        			for (SylelorBilling.SkuDetail detail : detailResult.items) {
	        				Log(3, String.format("%s (%s) - %s %s - %s", detail.title(), detail.productId(), detail.type(), detail.price(), detail.description()));
	        			} 
        			}
        			break;
                case PURCHASE_MESSAGE_IAB_POST_PURCHASE: {
                    // Reports an owned item to the listener as a successful purchase, result 0,
                    // with its data and signature.
                    SylelorBilling.OwnedItem item = (SylelorBilling.OwnedItem)msg.obj;
            		if(mListener != null) {
            			mListener.onPurchaseFinished(0, item.data, item.signature);
            		}
        			break;
                }
        		case PURCHASE_MESSAGE_IAB_START_PURCHASE:
                    {
	        			SylelorBilling.PurchaseRequest purchase = (SylelorBilling.PurchaseRequest) msg.obj;
	        			Log(3, String.format("starting purchase result = %d", msg.arg1));
	                    // arg1 carries the billing result code: 0 launches the purchase UI, 7
	                    // falls back to the owned items, and any other code is reported to the
	                    // listener with empty strings.
	                    if (msg.arg1 == 0) {
	                        try {
	                        	// The PendingIntent is handed to HelperActivity rather than
	                        	// started here, so the billing result lands in
	                        	// HelperActivity.onActivityResult.
	                        	Intent in = new Intent(UnityPlayer.currentActivity, HelperActivity.class);
	                        	in.putExtra(HelperActivity.IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA, 
                        			GOOGLE_IAB_REQUEST_CODE);
	                        	in.putExtra(HelperActivity.IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA, 
                        			purchase.intent);
	                        	UnityPlayer.currentActivity.startActivityForResult(in,
                        			GOOGLE_IAB_REQUEST_CODE);
	                        } catch (Exception e) {
	                            // A failure to start the activity is only logged, and the listener
	                            // is not told.
	                            Log(Log.ERROR, e.getLocalizedMessage());
	                        }
	                    } else if (msg.arg1 == 7) {
	        	            // The buyer cannot be charged for the same in-app product twice until consuming the purchase. 
	        	            // Query the owned items being held in the app and work with that. 
	                		mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_GET_OWNED));
	        	            
	                    } else {
	                    	if(mListener != null) {
	                    		mListener.onPurchaseFinished(msg.arg1, "", "");
	                    	}
	                    }
	                    break;
                    }
                case PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE: {
                	// Checks owned items before buying; the param travels with the reply so that
                	// INIT_GET_OWNED can continue the purchase.
                	AndroidPaymentParam param = (AndroidPaymentParam)msg.obj;
                	mBilling.RequestOwnedItems("inapp", 
                			mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_INIT_GET_OWNED, param));
                	break;
                }
                case PURCHASE_MESSAGE_IAB_GET_OWNED: {
                	    if (msg.arg1 == 0) {
                            SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult)msg.obj;
            			    Log(3, String.format("get owned count = %d", result.items.size()));
                            // Only the first owned item is reported, and only when arg2 is 0; a
                            // successful query that finds no items sends nothing to the listener.
                            if (result.items.size() > 0 && msg.arg2 == 0) {
                                mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_POST_PURCHASE, result.items.get(0)).sendToTarget();
                                }
                    } else {
                		// A failed query is reported through onPurchaseFinished with its code and
                		// empty strings.
                		if(mListener != null) {
                			mListener.onPurchaseFinished(msg.arg1, "", "");
                		}
    	            }
        		}
        		break;
                case PURCHASE_MESSAGE_IAB_INIT_GET_OWNED: 
        		{
        			// A non-zero arg1 ends the flow here with no listener call.
        			if (msg.arg1 == 0) {
	                    SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult)msg.obj;
    			        Log(3, String.format("init get owned count = %d", result.items.size()));
                        // An item that is already owned blocks a new purchase: the first one goes
                        // to hasPendingPurchase, so the caller must consume it before buying
                        // again.
                        if (result.items.size() > 0) {
                        	SylelorBilling.OwnedItem item = result.items.get(0);
                            
                    		if(mListener != null) {
                    			mListener.hasPendingPurchase(item.data, item.signature);
                    		}
        		        } else {
                			// The payment param is read from the OwnedItemResult's obj field.
                			AndroidPaymentParam param = (AndroidPaymentParam)result.obj;
                			mBilling.RequestPurchaseIntent(param.productId, "inapp", param.payload, mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_START_PURCHASE));
        		        }
        			}
            		break;
                }
        	}
        	// Returning true marks every message as handled, including codes that match no case.
        	return true;
        }
    }

    private static class Singleton
    {
   		private static final GoogleIabHelper Instance = new GoogleIabHelper();
    }
}
