package com.paypal.android.a;

import com.paypal.android.MECL.PayPal;

import java.io.FileInputStream;

/**
 * Background poller that never exits: it reads the state field of the object it was given, acts on
 * values 12 and 8, and sleeps 100 ms between checks.
 */
final class d extends Thread {

    private c a;

    d(c tokenmanager) {
        a = tokenmanager;
    }

    @Override
    public final void run() {
        for (; ; ) {
            int i = a.d;
            switch (i) {
                case 12:
                    c.access$3000(a, -1);
                    a.f();
                    break;
                case 8:
                    c.access$3000(a, -1);
                    // Success loads the stored token from the app-private file
                    // "DeviceReferenceToken"; false reports failure right away.
                    if (a.e()) {
                        try {
                            FileInputStream fileinputstream = PayPal.getInstance().getParentContext().openFileInput("DeviceReferenceToken");
                            byte abyte0[] = new byte[fileinputstream.available()];
                            fileinputstream.read(abyte0);
                            fileinputstream.close();
                            // Bytes are decoded with the platform default charset.
                            String s = new String(abyte0);
                            PayPal.getInstance().receivedDeviceReferenceToken(s);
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
                Thread.sleep(100L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
