// Stand-in for the payment gateway SDK (Razorpay Custom UI, com.razorpay): the members the app calls.
package com.razorpay;

/**
 * The ids of a payment: the order it was made against, the payment, and the gateway's signature.
 */
public class PaymentData {
    private final String orderId;
    private final String paymentId;
    private final String signature;

    public PaymentData(String orderId, String paymentId, String signature) {
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getSignature() {
        return signature;
    }
}
