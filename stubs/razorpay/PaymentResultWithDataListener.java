// Stand-in for the payment gateway SDK (Razorpay Custom UI, com.razorpay): the members the app calls.
package com.razorpay;

/**
 * Answer of {@link Razorpay#submit}: the payment was paid, or it was not.
 */
public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData);

    void onPaymentError(int code, String description, PaymentData paymentData);
}
