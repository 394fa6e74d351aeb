/*
 * Stand-in for the PayPal device-token library (stubs/): no PayPal server is reachable, so a fetch
 * only starts the token poller com.paypal.android.a.d, which hands over a token already stored on
 * the device.
 */
package com.paypal.android.MECL;

import android.content.Context;

import com.paypal.android.a.c;

public final class PayPal {

    private static final PayPal INSTANCE = new PayPal();

    private final c tokenManager = new c();
    private Context parentContext;
    private PayPalListener listener;
    private String language;

    public static PayPal getInstance() {
        return INSTANCE;
    }

    public static PayPal fetchDeviceReferenceTokenWithAppID(Context context, String appId, int server, PayPalListener listener) {
        INSTANCE.parentContext = context;
        INSTANCE.listener = listener;
        c.access$3000(INSTANCE.tokenManager, 8);
        INSTANCE.tokenManager.startPoller();
        return INSTANCE;
    }

    public Context getParentContext() {
        return parentContext;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void receivedDeviceReferenceToken(String token) {
        if (listener != null) {
            listener.receivedDeviceReferenceToken(token);
        }
    }

    public void couldNotFetchDeviceReferenceToken() {
        if (listener != null) {
            listener.couldNotFetchDeviceReferenceToken();
        }
    }
}
