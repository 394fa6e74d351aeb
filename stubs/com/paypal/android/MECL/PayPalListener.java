/*
 * Stand-in for the PayPal device-token library's listener (stubs/).
 */
package com.paypal.android.MECL;

public interface PayPalListener {

    void receivedDeviceReferenceToken(String token);

    void couldNotFetchDeviceReferenceToken();
}
