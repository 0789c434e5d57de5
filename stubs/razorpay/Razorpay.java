// Stand-in for the payment gateway SDK (Razorpay Custom UI, com.razorpay): the members the app calls.
package com.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A billing service that takes no money. It lists the payment methods it takes, checks card
 * numbers by the Luhn rule, and answers every submitted payment as not paid through
 * {@link PaymentResultWithDataListener#onPaymentError}. Answers come later on the main thread, as
 * the gateway's do. The only place a payment is answered is {@link #answer}; nothing in this class
 * answers one as paid.
 */
public class Razorpay {
    /** The error code the payment is answered with: not paid. */
    private static final int PAYMENT_NOT_PAID = 2;

    private final Activity activity;
    private final String apiKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;

    public Razorpay(Activity activity, String apiKey) {
        this.activity = activity;
        this.apiKey = apiKey;
    }

    /**
     * Card, netbanking (bank codes to names), UPI and the Amazon Pay wallet.
     */
    public void getPaymentMethods(final PaymentMethodsCallback callback) {
        final JSONObject methods = new JSONObject();
        try {
            methods.put("card", true);
            JSONObject netbanking = new JSONObject();
            netbanking.put("ICIC", "ICICI Bank");
            netbanking.put("HDFC", "HDFC Bank");
            netbanking.put("SBIN", "State Bank of India");
            netbanking.put("PUNB_R", "Punjab National Bank - Retail Banking");
            netbanking.put("UTIB", "Axis Bank");
            netbanking.put("KKBK", "Kotak Mahindra Bank");
            netbanking.put("BARB_R", "Bank of Baroda - Retail Banking");
            netbanking.put("YESB", "Yes Bank");
            methods.put("netbanking", netbanking);
            JSONObject wallet = new JSONObject();
            wallet.put("amazonpay", true);
            methods.put("wallet", wallet);
            methods.put("upi", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPaymentMethodsReceived(methods.toString());
            }
        });
    }

    /**
     * The Luhn check: digits only, 12 to 19 of them, and the weighted digit sum a multiple of 10.
     */
    public boolean isValidCardNumber(String number) {
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void submit(final JSONObject payload, final PaymentResultWithDataListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                answer(payload, listener);
            }
        });
    }

    /**
     * Answers the payment: always not paid.
     */
    protected void answer(JSONObject payload, PaymentResultWithDataListener listener) {
        listener.onPaymentError(PAYMENT_NOT_PAID, "Payment not completed: this billing service takes no payments",
                new PaymentData(payload.optString("order_id", null), null, null));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }
}
