// Stand-in for the payment gateway SDK (Razorpay Custom UI, com.razorpay): the members the app calls.
package com.razorpay;

/**
 * Answer of {@link Razorpay#getPaymentMethods}: the methods as a JSON text, or an error.
 */
public interface PaymentMethodsCallback {
    void onPaymentMethodsReceived(String result);

    void onError(String error);
}
