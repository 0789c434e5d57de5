/*
 * Completes a payment option chosen elsewhere, either through the Razorpay checkout SDK or through
 * a storefront form loaded into a WebView built in code. onCreate applies a stored cookie, reads
 * the CART and PAYMENT_OPTION extras and branches on the option's name. "wallet" posts the
 * check-free form. Names starting with "razorpay" open the SDK checkout in a second WebView and,
 * on success, post its order id, payment id and signature to the storefront, while any other
 * option loads its own form. The first onPageFinished submits each form, and a later thank-you
 * redirect leads to a delivery probability request, purchase analytics and the order screen.
 * Cancelling through the back dialog or a Razorpay error returns RESULT_CANCELED to the caller.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;
import com.razorpay.Razorpay;

import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CartProduct;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.DeliveryProbability;
import in.soldadex.cilory.model.json.PaymentOption;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnlinePaymentWebViewActivity extends Activity {

    private static final String TAG = "OnlinePaymentActivity";

    private WebView ciloryWebView;

    /**
     * Set false after the first finished page so only that page's form is submitted. In the
     * Razorpay case, the first page of ciloryWebView is the form built in onPaymentSuccess,
     * because nothing is loaded into it before then.
     */
    private boolean firstPageLoad = true;

    /**
     * Read from the CART extra in onCreate; its totals and products supply the purchase event
     * values.
     */
    private CartDetails cartDetails;

    /**
     * Created only in the razorpay branch, which is why the activity-result and back handlers
     * check it for null.
     */
    private Razorpay razorpay;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Wraps content in a full page with the storefront logo, a waiting message and a loader image.
     * The static part holds no form, so a form passed in becomes the page's forms[0] that
     * onPageFinished submits.
     */
    private String getLoadingHtml(String content) {
            StringBuilder html = new StringBuilder("<html><head><title>Processing, Please Wait...</title>").append("<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>").append("<meta http-equiv=\"pragma\" content=\"no-cache\"><meta http-equiv=\"cache-control\" content=\"no-cache\"></head>").append(
                    "<body style='text-align: center; padding: 60px'><img src='" + BuildConfig.STOREFRONT_URL + "/static/img/logob.png'><br><br><h3>Please wait while we place your order...</h3><br><img src='" + BuildConfig.STOREFRONT_URL + "/img/loader.gif'>");
            html.append(content);
            html.append("</body></html>");
            return html.toString();
    }

    /**
     * firebaseAnalytics must be assigned before this runs, which onCreate does just before calling
     * it.
     */
    private void sendGACheckoutStep() {
        Bundle eventParams = new Bundle();
        eventParams.putString("checkout_step", "4");
        eventParams.putString("checkout_option", "init_payment");
        firebaseAnalytics.logEvent("checkout_progress", eventParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (razorpay != null) {
            // Forwards results from activities launched during checkout to the Razorpay instance
            // when one exists.
            razorpay.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) leaves only the two buttons to close the dialog. "Yes" notifies
        // Razorpay of the back press, returns RESULT_CANCELED with an empty intent and finishes;
        // "No" just closes the dialog.
        builder.setMessage("Are you sure you want to cancel the transaction?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (razorpay != null) {
                            razorpay.onBackPressed();
                        }
                        Intent intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the first value from the set's iterator is applied as the storefront cookie, and it
        // is set before any page loads in the WebViews created below.
        HashSet<String> cookiesSet = (HashSet<String>) HttpService.getInstance().getSharedPreferences().getStringSet("PREFERENCE_COOKIES", new HashSet<>());
        CookieManager cookieManager = CookieManager.getInstance();
        if (!cookiesSet.isEmpty()) {
            cookieManager.setCookie(BuildConfig.STOREFRONT_URL, cookiesSet.iterator().next());
        }
        super.onCreate(savedInstanceState);

        // Called before any setContentView in this method, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();
        this.cartDetails = (CartDetails) intent.getSerializableExtra("CART");
        sendGACheckoutStep();

        // Its name selects the branch at the end of onCreate, and its description is the payment
        // method reported in both purchase events.
        final PaymentOption paymentOption = (PaymentOption) intent.getSerializableExtra("PAYMENT_OPTION");

        ciloryWebView = new WebView(this);
        ciloryWebView.getSettings().setJavaScriptEnabled(true);
        ciloryWebView.getSettings().setDomStorageEnabled(true);
        ciloryWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished URL = " + url);
                super.onPageFinished(view, url);
                // Submit the loaded form only once
                if (firstPageLoad) {
                    // Posts the first form of the page just loaded.
                    ciloryWebView.loadUrl("javascript:document.forms[0].submit();");
                    firstPageLoad = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Log.d(TAG, "shouldOverrideUrlLoading URL = " + url);
                // Only the thank-you URL is intercepted; its "id" query parameter, e.g. "1234"
                // from ".../thank-you?id=1234", is the placed order's id.
                if (url.startsWith(BuildConfig.STOREFRONT_URL + "/thank-you")) {
                    String orderId = Uri.parse(url).getQueryParameter("id");
                    Log.d(TAG, "shouldOverrideUrlLoading order placed with id = " + orderId);
                    // The waiting page carries no form, and firstPageLoad is already false by
                    // then, so nothing is resubmitted.
                    view.loadData(getLoadingHtml(""), "text/html", "UTF-8");
                    HttpService.getInstance().getOrderDeliveryProbability(Integer.parseInt(orderId), new Callback<DeliveryProbability>() {
                        @Override
                        public void success(DeliveryProbability deliveryProbability, Response response) {
                            Log.d(TAG, "shouldOverrideUrlLoading order deliveryProbability = " + deliveryProbability.getDp());
                            Bundle eventParams = new Bundle();
                            eventParams.putString(FirebaseAnalytics.Param.METHOD, paymentOption.getDescription());
                            eventParams.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
                            // The value is (total price + wallet adjustment) * delivery
                            // probability, e.g. (1000 + 200) * 0.5 = 600; the Facebook purchase
                            // below logs the same figure.
                            eventParams.putDouble(FirebaseAnalytics.Param.VALUE, ((cartDetails.getCartSummary().getTotalPrice() + cartDetails.getCartSummary().getTotalWalletAdjustment()) * deliveryProbability.getDp()));
                            eventParams.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, eventParams);

                            List<String> productIds = new ArrayList<>();
                            for (CartProduct cartProduct : cartDetails.getCartSummary().getProducts()) {
                                productIds.add(String.valueOf(cartProduct.getProductId()));
                            }
                            // Product ids are sent as a JSON array string, e.g. ids 12 and 34
                            // become ["12","34"].
                            String productIdsJson = new Gson().toJson(productIds);
                            Bundle params = new Bundle();
                            params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, cartDetails.getCount());
                            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productIdsJson);
                            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "INR");
                            params.putString("Id", orderId);
                            params.putString("Payment", paymentOption.getDescription());

                            CustomerProfile customerProfile = HttpService.getInstance().getAppCustomer();
                            if (GeneralUtils.isValidCustomer(customerProfile)) {
                                String firstName = customerProfile.getFirstname();
                                String lastName = customerProfile.getLastname();
                                // A blank or missing last name makes the first name be split on
                                // spaces: "A B C" gives "A" and "B C". A single word leaves an
                                // empty last name, which is sent as null.
                                if (TextUtils.isEmpty(lastName) || TextUtils.isEmpty(lastName.trim())) {
                                    String[] splits = firstName.split(" ");
                                    firstName = splits[0];
                                    lastName = TextUtils.join(" ", Arrays.copyOfRange(splits, 1, splits.length));
                                } else {
                                    lastName = lastName.trim();
                                }
                                // Lower-cased names, and the mobile number with "91" prefixed, go
                                // to the Facebook user data call; an empty mobile is sent as null.
                                AppEventsLogger.setUserData(customerProfile.getEmail(), firstName.toLowerCase(), TextUtils.isEmpty(lastName) ? null : lastName.toLowerCase(), TextUtils.isEmpty(customerProfile.getMobile()) ? null : "91" + customerProfile.getMobile(), null, null, null, null, null, null);
                            }
                            AppEventsLogger logger = AppEventsLogger.newLogger(OnlinePaymentWebViewActivity.this);
                            logger.logPurchase(BigDecimal.valueOf((cartDetails.getCartSummary().getTotalPrice() + cartDetails.getCartSummary().getTotalWalletAdjustment()) * deliveryProbability.getDp()), Currency.getInstance("INR"), params);

                            // Opens the order screen for the parsed id; this activity is not
                            // finished here.
                            Intent intent = new Intent(getBaseContext(), CreateOrderActivity.class);
                            intent.putExtra("ORDERID", Integer.parseInt(orderId));
                            startActivity(intent);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // The order is placed all the same, so its screen opens without the
                            // purchase events, whose value needs the delivery probability.
                            Intent intent = new Intent(getBaseContext(), CreateOrderActivity.class);
                            intent.putExtra("ORDERID", Integer.parseInt(orderId));
                            startActivity(intent);
                        }
                    });
                    return true;
                }
                // Other URLs fall back to the default WebViewClient behaviour and load in this
                // WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        if ("wallet".equals(paymentOption.getName())) {
            // The check-free form, wrapped in the waiting page, is posted by the first
            // onPageFinished.
            String html = "<form action='" + BuildConfig.STOREFRONT_URL + "/payment/check-free' method='post'><input type='hidden' name='express' value='0'><input type='hidden' name='channel' value='3'></form>";
            String loadingHtml = getLoadingHtml(html);
            ciloryWebView.loadData(loadingHtml, "text/html", "UTF-8");
            // ciloryWebView becomes the visible content here. The other branches attach it too,
            // the Razorpay one only once payment succeeds.
            setContentView(ciloryWebView);
        } else if (paymentOption.getName().startsWith("razorpay")) {
            // Create JSON Object and pass it into razorpay js for loading
            String paymentJson = intent.getStringExtra("PAYMENT_JSON_DATA");
            // Starts as an empty object, so that submit still receives a non-null JSONObject if
            // the extra cannot be parsed.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = new JSONObject(paymentJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The SDK's checkout runs in this separate WebView, shown while payment is in
            // progress; ciloryWebView replaces it on success.
            WebView hiddenWebview = new WebView(OnlinePaymentWebViewActivity.this);
            setContentView(hiddenWebview);

            String razorpayKeyId = HttpService.getInstance().getConfiguration("RAZORPAY_KEY_ID");
            // The key id is read from the app configuration under RAZORPAY_KEY_ID.
            razorpay = new Razorpay(this, razorpayKeyId);
            razorpay.setWebView(hiddenWebview);
            razorpay.submit(jsonObject, new PaymentResultWithDataListener() {
                @Override
                public void onPaymentError(int i, String s, PaymentData paymentData) {
                    // The error code and description are not used; the user sees a toast and the
                    // caller gets RESULT_CANCELED.
                    Toast.makeText(OnlinePaymentWebViewActivity.this, "Payment against your order has been failed.", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }

                @Override
                public void onPaymentSuccess(String s, PaymentData paymentData) {
                    Log.d(TAG, "onPaymentSuccess: " + s);
                    // The form carries the order id, payment id and signature from the SDK result
                    // to the storefront's razorpay endpoint, and the first onPageFinished of
                    // ciloryWebView submits it.
                    StringBuilder html = new StringBuilder("<form action='" + BuildConfig.STOREFRONT_URL + "/payment/razorpay' method='post'>");
                    html.append("<input type='hidden' name='razorpay_order_id' value='").append(paymentData.getOrderId()).append("'>");
                    html.append("<input type='hidden' name='razorpay_payment_id' value='").append(paymentData.getPaymentId()).append("'>");
                    html.append("<input type='hidden' name='razorpay_signature' value='").append(paymentData.getSignature()).append("'>");
                    html.append("</form>");
                    String loadingHtml = getLoadingHtml(html.toString());
                    Log.d(TAG, "onPaymentSuccess: html " + loadingHtml);
                    // Swaps the checkout WebView out for ciloryWebView before loading the form
                    // into it.
                    setContentView(ciloryWebView);
                    ciloryWebView.loadData(loadingHtml, "text/html", "UTF-8");
                }
            });
        } else {
            setContentView(ciloryWebView);

            // Base64 keeps loadData from reading characters such as '%' or '#' in the form markup
            // as URL escapes.
            String html = Base64.encodeToString(paymentOption.getForm().getBytes(), Base64.DEFAULT);
            ciloryWebView.loadData(html, "text/html; charset=utf-8", "base64");
        }
    }
}
