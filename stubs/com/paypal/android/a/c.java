/*
 * Stand-in for the PayPal library's device-token manager (stubs/), driven by the poller d: d holds
 * the state, 8 asks for a token and 12 for a refresh, which this stand-in never asks for.
 */
package com.paypal.android.a;

import com.paypal.android.MECL.PayPal;

public final class c {

    volatile int d = -1;
    private d poller;

    public static void access$3000(c manager, int state) {
        manager.d = state;
    }

    /** Starts the poller once. */
    public synchronized void startPoller() {
        if (poller == null) {
            poller = new d(this);
            poller.setDaemon(true);
            poller.start();
        }
    }

    /** No PayPal server is reachable: a token can be had only when the device already holds one. */
    boolean e() {
        java.io.File file = PayPal.getInstance().getParentContext().getFileStreamPath("DeviceReferenceToken");
        return file.length() > 0;
    }

    void f() {
    }
}
