/*
 * Background thread that polls the manager's d state every 100 ms. States 12 and 8 each first call
 * the static c helper with -1. In state 8, if e() returns true, it reads a token from an
 * app-private file and hands it to the PayPal singleton, otherwise it reports that the token could
 * not be fetched. The loop has no exit, so polling lasts as long as the process.
 */
package com.paypal.android.a;

import com.paypal.android.MECL.PayPal;

import java.io.FileInputStream;

final class d extends Thread {

    /**
     * Its d value is read afresh on every pass.
     */
    private c manager;

    d(c manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (; ; ) {
            switch (manager.d) {
                case 12:
                    c.access$3000(manager, -1);
                    manager.f();
                    break;
                case 8:
                    c.access$3000(manager, -1);
                    if (manager.e()) {
                        try {
                            // The whole file is read in one call sized by available(), and the
                            // bytes are decoded with the platform default charset.
                            FileInputStream in = PayPal.getInstance().getParentContext().openFileInput("DeviceReferenceToken");
                            byte[] bytes = new byte[in.available()];
                            in.read(bytes);
                            in.close();
                            PayPal.getInstance().receivedDeviceReferenceToken(new String(bytes));
                        } catch (Throwable throwable) {
                            PayPal.getInstance().couldNotFetchDeviceReferenceToken();
                            throwable.printStackTrace();
                        }
                        break;
                    } else {
                        PayPal.getInstance().couldNotFetchDeviceReferenceToken();
                    }
                    break;
                default:
                    break;
            }
            try {
                // The 100 ms pause spaces out the polls; an interrupt is printed and polling
                // carries on.
                Thread.sleep(100L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
