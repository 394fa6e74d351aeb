/*
 * Demo screen that drives a MeasyClient built with placeholder credentials. It wires one button to
 * an AutoButtonListener that receives this activity. When the gate answers with
 * REQUESTCODE_EXECUTE_TRX, it turns the result code into a readable constant name. It then shows
 * that name and the echoed transaction number in three text views.
 */
package com.obtario.measy2app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.R;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.obtario.measy.client.MeasyClient;

public class MainActivity extends Activity {

	MeasyClient client;

	boolean pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_facebook_activity_layout);

		// The placeholders are non-empty, so they pass executeTrx's empty-parameter check.
		client = new MeasyClient("YOUR_ACCOUNT", "YOUR_APP_KEY", "YOUR_SERVICE_CODE",
				this);
		// Keeps the default UI gate, and it must run before any transaction starts.
		client.isRequireUI(true);
		pending = false;

		Button autoButton = (Button) findViewById(com.facebook.R.id.auto);
		autoButton.setOnClickListener(new AutoButtonListener(this));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("result: " + requestCode + ", " + resultCode);

		// Replies to other request codes are ignored.
		if (requestCode == MeasyClient.REQUESTCODE_EXECUTE_TRX) {

			// The transaction number that the gate returns in the result intent is shown to the
			// user below.
			String trxNo = data.getStringExtra(MeasyClient.TRX_RESULT_PARAM_TRXNO);
			data.getStringExtra(MeasyClient.TRX_RESULT_PARAM_MEASY_TRXNO);

			String codeString = null;
			// Only some codes get a name. For example, 103 shows "TRX_RESULT_ERROR_OVER_CREDIT",
			// while 110 falls to the default and shows "110".
			switch (resultCode) {
				case MeasyClient.TRX_RESULT_STATUS_SUCCESS:
					codeString = "TRX_RESULT_STATUS_SUCCESS";
					break;
				case MeasyClient.TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE:
					codeString = "TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE";
					break;
				case MeasyClient.TRX_RESULT_STATUS_USER_CANCEL:
					codeString = "TRX_RESULT_STATUS_USER_CANCEL";
					break;
				case MeasyClient.TRX_RESULT_ERROR_PARAM_INVALID:
					codeString = "TRX_RESULT_ERROR_PARAM_INVALID";
					break;
				case MeasyClient.TRX_RESULT_ERROR_NON_SIM:
					codeString = "TRX_RESULT_ERROR_NON_SIM";
					break;
				case MeasyClient.TRX_RESULT_ERROR_NETWORK:
					codeString = "TRX_RESULT_ERROR_NETWORK";
					break;
				case MeasyClient.TRX_RESULT_ERROR_MSISDN_CONFIRM:
					codeString = "TRX_RESULT_ERROR_MSISDN_CONFIRM";
					break;
				case MeasyClient.TRX_RESULT_ERROR_PAYMENT_NOT_SUPPORT:
					codeString = "TRX_RESULT_ERROR_PAYMENT_NOT_SUPPORT";
					break;
				case MeasyClient.TRX_RESULT_ERROR_OVER_CREDIT:
					codeString = "TRX_RESULT_ERROR_OVER_CREDIT";
					break;

				case MeasyClient.TRX_RESULT_ERROR_UNKNOWN:
					codeString = "TRX_RESULT_ERROR_UNKNOWN";
					break;

				default:
					// The default case prints the bare decimal code.
					codeString = "" + resultCode;
					break;
			}

			TextView tv = (TextView) findViewById(com.facebook.R.id.wide);
			// Each view shows a string resource followed by the result text.
			tv.setText(getResources().getString(com.facebook.R.string.store_picture_message) + codeString);
			((TextView) findViewById(com.facebook.R.id.standard)).setText(getResources().getString(com.facebook.R.string.accept) + trxNo);
			((TextView) findViewById(com.facebook.R.id.icon_only)).setText(getResources().getString(com.facebook.R.string.decline) + trxNo);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		new StringBuilder("KeyEvent ").append(event.getKeyCode());
		// Key handling is left to the default Activity behaviour.
		return super.onKeyDown(keyCode, event);
	}
}
