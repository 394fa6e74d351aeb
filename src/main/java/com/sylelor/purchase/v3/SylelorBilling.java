/*
 * Wraps the Google Play In-App Billing v3 AIDL service. The constructor binds to the Play Store's
 * billing service, and onServiceConnected and onServiceDisconnected set and clear mService. Each
 * Request method starts a new thread whose runnable calls the service with API version 3 and
 * reports back through the caller's Message. In that message, arg1 gets the response code and obj
 * gets a result object whose own obj keeps the caller's original Message.obj. A request made while
 * mService is null throws inside the runnable and is caught, and the message arrives with code -1
 * and no items.
 */
package com.sylelor.purchase.v3;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SylelorBilling implements ServiceConnection
{
    private static final String TAG = "SylelorBilling";
	/**
	 * While this is false, the Log helper prints nothing, so every error caught in this class
	 * passes without output.
	 */
	private static final boolean DEBUG_ENABLED = false;

    private static final String BILLING_SERVICE_BIND_INTENT = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String BILLING_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
    private static final String BILLING_RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String BILLING_RESPONSE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String BILLING_RESPONSE_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String BILLING_RESPONSE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String BILLING_RESPONSE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String BILLING_RESPONSE_DETAILS_LIST = "DETAILS_LIST";

    public static final String BILLING_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String BILLING_RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static final String BILLING_ITEM_TYPE_INAPP = "inapp";
    public static final String BILLING_ITEM_TYPE_SUBS = "subs";

    public static final int BILLING_RESPONSE_RESULT_OK = 0; // success
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned
    /**
     * Same value the runnables start from, so it is reported when the service call throws before a
     * code is read.
     */
    public static final int BILLING_RESPONSE_RESULT_UNKNOWN = -1;

    /**
     * Null until the bind completes and again after a disconnect; the runnables read it on their
     * worker threads.
     */
    private IInAppBillingService mService = null;
    private final String mPackageName;

    public SylelorBilling(Context src) {
        mPackageName = src.getPackageName();
        Intent serviceIntent = new Intent(BILLING_SERVICE_BIND_INTENT);
        // Setting the package restricts the bind intent to the Play Store app.
        serviceIntent.setPackage("com.android.vending");
        src.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		Log(Log.DEBUG, "start binding billing service, packagename = " + mPackageName);
    }

    /**
     * Each request runs on its own new thread; the callback may be null, in which case the result
     * is only logged.
     */
    public void RequestItemDetail(ArrayList<String> itemIds, String itemType, Message callback) {
        new Thread(new GetItemDetailRunnable(itemIds, itemType, callback)).start();
    }

    public void RequestOwnedItems(String itemType, Message callback) {
        new Thread(new GetOwnedItemRunnable(itemType, callback)).start();
    }

    public void RequestPurchaseIntent(String itemID, String itemType, String devPayload, Message callback) {
        new Thread(new PurchaseItemRunnable(itemID, itemType, devPayload, callback)).start();
    }

    public void RequestConsumeItem(String token, Message callback) {
        new Thread(new ConsumeItemRunnable(token, callback)).start();
    }

    /**
     * Runs synchronously on the calling thread, unlike the Request methods. It needs the service
     * connected first, and a RemoteException yields -1.
     */
    public int isBillingSupported(String itemType) {
        int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
        try {
            response_code = mService.isBillingSupported(3, mPackageName, itemType);
        } catch (RemoteException e) {
			Log(Log.ERROR, e.toString());
        }
        return response_code;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
		Log(Log.DEBUG, "in app billing service disconnected");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
		Log(Log.DEBUG, "in app billing service connected");
    }

    private class GetItemDetailRunnable implements Runnable {
        private ArrayList<String> mItems = null;
        private Message mMessage = null;
        private String mType = null;

        public GetItemDetailRunnable(ArrayList<String> itemIDs, String itemType, Message msg) {
            mItems = itemIDs;
            mMessage = msg;
            mType = itemType;
        }

        @Override
        public void run() {
            int response_code = -1;
            DetailResult result = new DetailResult();
            result.items = new ArrayList<SkuDetail>();
            try {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList(BILLING_ITEM_ID_LIST, mItems);
                Bundle detail = mService.getSkuDetails(3, mPackageName, mType, querySkus);
                // A reply without RESPONSE_CODE reads as UNKNOWN (-1) here.
                response_code = detail.getInt(BILLING_RESPONSE_CODE, BILLING_RESPONSE_RESULT_UNKNOWN);
                if (response_code==BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> resultList = detail.getStringArrayList(BILLING_RESPONSE_DETAILS_LIST);
                    // Each DETAILS_LIST entry is a JSON string; entries that fail to parse are
                    // skipped, so the list can be shorter than the ids requested.
                    for (String object: resultList) {
                        try {
                            result.items.add(new SkuDetail(object));
                        } catch(JSONException ex) {
                        }
                    }
                }
            } catch (Exception e) {
				Log(Log.ERROR, e.toString());
            }
			Log(Log.DEBUG, "response = " + response_code + " got " + result.items.size() + " items detail.");
            if (mMessage!=null) {
                // The caller's original obj moves into the result before the message's obj is
                // replaced, so the handler can still match the reply to its request.
                result.obj = mMessage.obj;
                mMessage.arg1 = response_code;
                mMessage.obj = result;
                mMessage.sendToTarget();
            }
        }
    }

    private class GetOwnedItemRunnable implements Runnable {
        private String mType = null;
        private Message mMessage = null;

        public GetOwnedItemRunnable(String itemType, Message msg) {
            mType = itemType;
            mMessage = msg;
        }

        @Override
        public void run() {
            int response_code = -1;
            OwnedItemResult result = new OwnedItemResult();
            result.items = new ArrayList<OwnedItem>();
            String continuationToken = null;
            try {
                // Pages are fetched until the service stops returning a continuation token; the
                // first call passes null to start from the beginning.
                do {
                    Bundle querySkus = mService.getPurchases(3, mPackageName, mType, continuationToken);
                    response_code = querySkus.getInt(BILLING_RESPONSE_CODE);
                    if (response_code==BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> itemIds = querySkus.getStringArrayList(BILLING_RESPONSE_ITEM_LIST);
                        ArrayList<String> purchaseDatas = querySkus.getStringArrayList(BILLING_RESPONSE_DATA_LIST);
                        ArrayList<String> signatures = querySkus.getStringArrayList(BILLING_RESPONSE_SIGNATURE_LIST);

                        continuationToken = querySkus.getString(BILLING_RESPONSE_CONTINUATION_TOKEN);
                        // The item, data and signature lists are parallel and read at the same
                        // index; purchase data that fails to parse is skipped.
                        for (int i = 0; i < purchaseDatas.size(); i++) {
                            try {
                                OwnedItem owned_item = new OwnedItem(purchaseDatas.get(i), signatures.get(i), itemIds.get(i));
                                result.items.add(owned_item);
                            } catch (JSONException ex) {
                            }
                        }
                    }
                }
                while (continuationToken != null);
            } catch (Exception e) {
				Log(Log.ERROR, e.toString());
            }
			Log(Log.DEBUG, "response = " + response_code + " got " + result.items.size() + " owned items.");
            if (mMessage!=null) {
                result.obj = mMessage.obj;
                mMessage.arg1 = response_code;
                mMessage.obj = result;
                mMessage.sendToTarget();
            }
        }
    }

    /**
     * Fetches the buy PendingIntent, which is set only on a zero response and stays null
     * otherwise, so the handler checks arg1 before launching it.
     */
    private class PurchaseItemRunnable implements Runnable {
        private String mItem;
        private String mType;
        private String mPayload;
        private Message mMessage;

        public PurchaseItemRunnable(String itemID, String itemType, String payload, Message msg) {
            mItem = itemID;
            mType = itemType;
            mPayload = payload;
            mMessage = msg;
        }

        @Override
        public void run() {
            int response_code = -1;
            PurchaseRequest result = new PurchaseRequest();
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, mPackageName, mItem, mType, mPayload);
                response_code = buyIntentBundle.getInt(BILLING_RESPONSE_CODE);
                if(response_code==BILLING_RESPONSE_RESULT_OK) {
                    result.intent = buyIntentBundle.getParcelable(BILLING_RESPONSE_BUY_INTENT);
                }
            } catch (Exception e) {
				Log(Log.ERROR, e.toString());
            }
			Log(Log.DEBUG, "response = " + response_code + ", productID = " + mItem + ", type = " + mType + ", payload = " + mPayload);
            if (mMessage!=null) {
                result.obj = mMessage.obj;
                mMessage.arg1 = response_code;
                mMessage.obj = result;
                mMessage.sendToTarget();
            }
        }
    }

	private class ConsumeItemRunnable implements Runnable {
        private String mToken;
        private Message mMessage;
        private int mDelay;

		public ConsumeItemRunnable(String token, Message msg) {
			mToken = token;
			mMessage = msg;
            // Fixed at 1000 ms, so every consume result reaches the handler about one second after
            // the call returns.
            mDelay = 1000;
		}

		@Override
		public void run() {
			int response_code = -1;
			try {
                response_code = mService.consumePurchase(3, mPackageName, mToken);
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}
			Log(Log.DEBUG, "response = " + response_code + " consumed token = " + mToken);
			if (mMessage!=null) {
                ConsumeResult callback_result = new ConsumeResult();
                callback_result.token = mToken;
                callback_result.obj = mMessage.obj;
                mMessage.arg1 = response_code;
                mMessage.obj = callback_result;
                if (mDelay>0) {
                    // Delayed sending goes through the message's target Handler, which is set when
                    // the message was obtained from a Handler.
                    mMessage.getTarget().sendMessageDelayed(mMessage, mDelay);
                } else {
                    mMessage.sendToTarget();
                }
			}
		}
	}

    /**
     * Passes messages to android.util.Log only when DEBUG_ENABLED is true; the dotted call inside
     * still reaches the Log class despite the same method name.
     */
    private static void Log(int priority, String message){
		if (DEBUG_ENABLED) {
			Log.println(priority, TAG, message);
		}
    }

    /**
     * Parsed SKU detail: sku keeps the raw JSON text, and the accessors use optString, which
     * returns an empty string for a missing key.
     */
    public static class SkuDetail {
        private JSONObject mObj;
        public String sku;
        public String productId() { return mObj.optString("productId"); }
        public String type() { return mObj.optString("type"); }
        public String price() { return mObj.optString("price"); }
        public String title() { return mObj.optString("title"); }
        public String description() { return mObj.optString("description"); }
        public SkuDetail(String sku) throws JSONException {
            mObj = new JSONObject(sku);
            this.sku = sku;
        }
    }

    /**
     * Parsed purchase record: data and signature keep the raw strings as returned, and missing
     * numeric fields read as 0.
     */
    public static class OwnedItem {
        private JSONObject mObj;
        public String data;
        public String signature;
        public String item;
        public String orderId() { return mObj.optString("orderId"); }
        public String packageName() { return mObj.optString("packageName"); }
        public String productId() { return mObj.optString("productId"); }
        public long purchaseTime() { return mObj.optLong("purchaseTime"); }
        public int purchaseState() { return mObj.optInt("purchaseState"); }
        public String developerPayload() { return mObj.optString("developerPayload"); }
        public String purchaseToken() { return mObj.optString("purchaseToken"); }
        public OwnedItem(String data, String signature, String item) throws JSONException {
            mObj = new JSONObject(data);
            this.data = data;
            this.signature = signature;
            // Falls back to the JSON productId when the service supplied no item id.
            this.item = (item!=null?item:mObj.optString("productId"));
        }
    }

    /**
     * As filled by the runnables, obj carries the caller's original Message.obj, and items may be
     * empty but is set to a list.
     */
    public static class DetailResult {
        public Object obj;
        public ArrayList<SkuDetail> items;
    }

    public static class OwnedItemResult {
        public Object obj;
        public ArrayList<OwnedItem> items;
    }

    /**
     * intent stays null unless the buy request returned 0.
     */
    public static class PurchaseRequest {
        public Object obj;
        public PendingIntent intent;
    }

	/**
	 * token is the one passed to RequestConsumeItem, whatever the outcome.
	 */
	public static class ConsumeResult {
		public Object obj;
        public String token;
	}
}
