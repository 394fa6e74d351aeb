/*
 * Stand-in for the Measy payment gate's screen (stubs/): no carrier billing is reachable, so every
 * transaction answers TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE with the trx no it was given.
 */
package com.obtario.measy2app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtario.measy.client.MeasyClient;

public class GateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(MeasyClient.TRX_RESULT_PARAM_TRXNO, getIntent().getStringExtra(MeasyClient.PARAM_TRXNO));
        setResult(MeasyClient.TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE, result);
        finish();
    }
}
