/*
 * Collects the parts of an incoming SMS broadcast into a JSON array of from, body and time
 * objects. The array goes, as a string extra, to a Message supplied beforehand through
 * setSMSMessage.
 */
package com.sylelor.unity.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSSMSReceiver extends BroadcastReceiver {
	private static final String ANDROID_SMS_EXTRA_KEY = "pdus";
	public static final String ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String SYLELOR_PURCHASE_SMS_RESULT_EXTRA = "com.sylelor.purchase.sms.result";

	/**
	 * Single use: cleared after delivery, so each Message set receives at most one broadcast's
	 * result. Later broadcasts are parsed, but the result is dropped until a new Message is set.
	 */
	private Message mMessage;

	public void setSMSMessage(Message message) {
		this.mMessage = message;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED.equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Each PDU is one SMS part, so a long message sent in several parts yields one
				// array entry per part.
				Object[] pdus = (Object[])bundle.get(ANDROID_SMS_EXTRA_KEY);
				if (pdus != null) {
					JSONArray smsArray = new JSONArray();
					for (Object pdu : pdus) {
						SmsMessage sms = SmsMessage.createFromPdu((byte[])pdu);
						try {
							JSONObject smsObj = new JSONObject();
							smsObj.put("from", sms.getOriginatingAddress());
							smsObj.put("body", sms.getMessageBody());
							smsObj.put("time", sms.getTimestampMillis());
							smsArray.put(smsObj);
						}
						catch (JSONException e) {
							// A part that fails to serialize is skipped, and the remaining parts
							// are still collected.
							continue;
						}
					}
					// deliver the result to the waiting handler
					if (mMessage != null) {
						// The extra is put into the Message's own data bundle, so it travels with
						// the Message when sendToTarget delivers it to its handler.
						Bundle data = mMessage.getData();
						data.putString(SYLELOR_PURCHASE_SMS_RESULT_EXTRA, smsArray.toString());
						mMessage.sendToTarget();
						mMessage = null;
					}
				}
			}
		}
	}
}
