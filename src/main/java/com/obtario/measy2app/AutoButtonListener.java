/*
 * Handles a click on the sample screen's auto button by running one fixed-price transaction
 * through the activity's shared client. A MeasyException that refuses the call is logged, not
 * rethrown.
 */
package com.obtario.measy2app;

import android.util.Log;
import android.view.View;

import com.obtario.measy.client.MeasyException;

/**
 * The sample screen's "auto" button: runs one transaction through the activity's client.
 */
public class AutoButtonListener implements View.OnClickListener {

    private final MainActivity activity;

    public AutoButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Prefixing the current millisecond time gives each click its own transaction number.
        String trxNo = "T" + System.currentTimeMillis();
        try {
            activity.client.executeTrx(trxNo, 30.0, "Sample product", false);
        } catch (MeasyException e) {
            Log.e("AutoButtonListener", e.getMessage());
        }
    }
}
