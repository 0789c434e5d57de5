/*
 * Runs the last payment step of checkout inside the activity's WebView and turns the storefront's
 * result pages into app navigation. loadUrl picks a starting page from the PAYMENT_TYPE extra.
 * That page is a hidden check-free form for "FREE", a form carrying the Razorpay order, payment
 * and signature extras for types beginning with "razorpay", or else the form of the matching
 * option fetched from the payment options service. The WebViewClient submits that form after the
 * first page finishes, then watches redirects. A payment-failed URL sends the user home, and a
 * thank-you URL starts a delivery probability request whose callback logs purchase analytics and
 * opens the order screen. The purchase value is computed from the cart that onCreate reads from
 * the CART extra.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CartProduct;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.DeliveryProbability;
import in.soldadex.cilory.model.json.PaymentOption;
import in.soldadex.cilory.model.json.PaymentOptionsResponse;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnlinePaymentActivity extends WebViewActivity {

	/**
	 * Read from the CART extra in onCreate; its summary totals and product list feed the purchase
	 * events after a thank-you redirect.
	 */
	private CartDetails cartDetails;
	/**
	 * Stays true until the first onPageFinished. The first page is the generated or fetched form,
	 * and clearing the flag keeps the pages that follow its submission, including the "Please
	 * wait" placeholder, from being submitted again.
	 */
	private boolean firstPageLoad = true;

	@Override
	protected String getGAScreenName() {
		return this.getClass().getSimpleName();
	}

	@Override
	protected String getTagName() {
		return this.getClass().getSimpleName();
	}

	@Override
	protected void loadUrl() {
		Intent intent = getIntent();
		// Chooses which page is loaded at the end of this method: "FREE", a value beginning with
		// "razorpay", or the name of a payment option returned by the service.
		final String paymentType = intent.getStringExtra("PAYMENT_TYPE");
		Log.d(getTagName(), "loadUrl paymentType = " + paymentType);

		WebView webView = (WebView) findViewById(R.id.webView);

		//Enable Javascript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		//Force links and redirects to open in the WebView instead of in a browser
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(getTagName(), "onPageFinished URL = " + url);
				// The progress indicator shown in onPageStarted is hidden whenever a page
				// finishes, so each navigation shows it only for its own load.
				OnlinePaymentActivity.this.hideProgressHUD();
				super.onPageFinished(view, url);
				// Submit the loaded form only once
				if (firstPageLoad) {
					// The javascript: URL runs in the loaded page and posts its first form, which
					// is how the hidden form built below reaches the storefront without user
					// action.
					webView.loadUrl("javascript:document.forms[0].submit();");
					firstPageLoad = false;
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				OnlinePaymentActivity.this.showProgressHUD(true);
				Log.d(getTagName(), "onPageStarted URL = " + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				Log.d(getTagName(), "shouldOverrideUrlLoading URL = " + url);
				// Returning true stops the WebView from loading the failure page; the user gets a
				// toast and goHome closes this screen.
				if (url.startsWith(BuildConfig.STOREFRONT_URL + "/payment-failed")) {
					Toast.makeText(OnlinePaymentActivity.this, "Payment against your order has been failed.", Toast.LENGTH_LONG).show();
					goHome();
					return true;
				} else if (url.startsWith(BuildConfig.STOREFRONT_URL + "/thank-you")) {
					// The thank-you URL carries the new order's id as its "id" query parameter,
					// e.g. ".../thank-you?id=1234" yields "1234", which is parsed to an int for
					// the probability request and for the order screen.
					String orderId = Uri.parse(url).getQueryParameter("id");
					Log.d(getTagName(), "shouldOverrideUrlLoading order placed with id = " + orderId);
					// Replaces the thank-you page with a placeholder while the request runs;
					// firstPageLoad is already false by now, so this page is not submitted.
					webView.loadData("<h4>Please wait...<h4>", "text/html", "UTF-8");
					HttpService.getInstance().getOrderDeliveryProbability(Integer.parseInt(orderId), new Callback<DeliveryProbability>() {
						@Override
						public void success(DeliveryProbability deliveryProbability, Response response) {
							Log.d(getTagName(), "shouldOverrideUrlLoading order deliveryProbability = " + deliveryProbability.getDp());
                            // Once the order exists, the toolbar's navigation button goes home
                            // instead of back into the payment page.
                            OnlinePaymentActivity.this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goHome();
                                }
                            });
                            Bundle eventParams = new Bundle();
                            eventParams.putString(FirebaseAnalytics.Param.METHOD, paymentType);
                            eventParams.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
                            // The reported value is the cart total plus wallet adjustment,
                            // weighted by delivery probability: a total of 1000, an adjustment of
                            // 200 and a dp of 0.5 give (1000 + 200) * 0.5 = 600.
                            eventParams.putDouble(FirebaseAnalytics.Param.VALUE, ((cartDetails.getCartSummary().getTotalPrice() + cartDetails.getCartSummary().getTotalWalletAdjustment()) * deliveryProbability.getDp()));
                            eventParams.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
                            OnlinePaymentActivity.this.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, eventParams);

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
                            params.putString("Payment", paymentType);

                            CustomerProfile customerProfile = HttpService.getInstance().getAppCustomer();
                            if (GeneralUtils.isValidCustomer(customerProfile)) {
                                String firstName = customerProfile.getFirstname();
                                String lastName = customerProfile.getLastname();
                                // With no usable last name, the first name is split on spaces: "A
                                // B C" gives first name "A" and last name "B C". A single word
                                // leaves the last name empty, and it is then passed as null.
                                if (TextUtils.isEmpty(lastName) || TextUtils.isEmpty(lastName.trim())) {
                                    String[] splits = firstName.split(" ");
                                    firstName = splits[0];
                                    lastName = TextUtils.join(" ", Arrays.copyOfRange(splits, 1, splits.length));
                                } else {
                                    lastName = lastName.trim();
                                }
                                // Names are lower-cased, and the mobile number, when present, gets
                                // "91" prefixed before it is handed to the Facebook user data
                                // call.
                                AppEventsLogger.setUserData(customerProfile.getEmail(), firstName.toLowerCase(), TextUtils.isEmpty(lastName) ? null : lastName.toLowerCase(), TextUtils.isEmpty(customerProfile.getMobile()) ? null : "91" + customerProfile.getMobile(), null, null, null, null, null, null);
                            }
							AppEventsLogger logger = AppEventsLogger.newLogger(OnlinePaymentActivity.this);
							// Logs the same weighted value as the Firebase event, wrapped in
							// BigDecimal for the Facebook purchase log.
							logger.logPurchase(BigDecimal.valueOf((cartDetails.getCartSummary().getTotalPrice() + cartDetails.getCartSummary().getTotalWalletAdjustment()) * deliveryProbability.getDp()), Currency.getInstance("INR"), params);
                            OnlinePaymentActivity.this.updateCartBadge();
                            // Opens the order screen with the parsed id; this activity is not
                            // finished here.
                            Intent intent = new Intent(getBaseContext(), CreateOrderActivity.class);
                            intent.putExtra("ORDERID", Integer.parseInt(orderId));
                            startActivity(intent);
						}

						// A failed probability call still opens the placed order, without the
						// purchase events, whose value needs the delivery probability.
						@Override
						public void failure(RetrofitError error) {
							Intent intent = new Intent(getBaseContext(), CreateOrderActivity.class);
							intent.putExtra("ORDERID", Integer.parseInt(orderId));
							startActivity(intent);
						}
					});
					// True keeps the WebView from loading the thank-you page itself, since the
					// placeholder has already replaced it.
					return true;
				}
				// Any other URL, including the form's own submission target, loads normally in
				// this WebView.
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());

		if ("FREE".equals(paymentType)) {
			// A form with no visible content, posted to check-free by the first onPageFinished;
			// express and channel are sent as fixed values.
			String html = "<form action='" + BuildConfig.STOREFRONT_URL + "/payment/check-free' method='post'><input type='hidden' name='express' value='0'><input type='hidden' name='channel' value='3'></form>";
			webView.loadData(html, "text/html", "UTF-8");
		} else if (paymentType != null && paymentType.startsWith("razorpay")) {
			// The Razorpay order id, payment id and signature extras go into hidden fields of the
			// form posted to the storefront's razorpay endpoint, under a visible waiting message
			// and loader image.
			String html = "<body style='text-align: center; padding: 60px'><img src='" + BuildConfig.STOREFRONT_URL + "/static/img/logob.png'><br><br><h3>Please wait while we place your order...</h3><br><img src='" + BuildConfig.STOREFRONT_URL + "/img/loader.gif'><form action='" + BuildConfig.STOREFRONT_URL + "/payment/razorpay' method='post'><input type='hidden' name='razorpay_order_id' value='" + intent.getStringExtra("razorpay_order_id") + "'><input type='hidden' name='razorpay_payment_id' value='" + intent.getStringExtra("razorpay_payment_id") + "'><input type='hidden' name='razorpay_signature' value='" + intent.getStringExtra("razorpay_signature") + "'></form>";

			this.showProgressHUD(false);
			webView.loadData(html, "text/html", "UTF-8");
		} else {
			this.showProgressHUD(false);
			HttpService.getInstance().getPaymentOptions(new Callback<PaymentOptionsResponse>() {
				@Override
				public void failure(RetrofitError error) {
					OnlinePaymentActivity.this.hideProgressHUD();
					OnlinePaymentActivity.this.handleRetrofitError(error);
				}

				@Override
				public void success(PaymentOptionsResponse paymentOptionsResponse, Response response) {
					// Razorpay options are placed before the others, so when both lists contain
					// the name, the Razorpay entry is the one chosen before the break below.
					List<PaymentOption> paymentOptions = new ArrayList<>(paymentOptionsResponse.getRazorpaypaymentOptions());
					paymentOptions.addAll(paymentOptionsResponse.getPaymentOptions());
					for (PaymentOption paymentOption : paymentOptions) {
						Log.d(getTagName(), "paymentOption.getType() = " + paymentOption.getType() + ", paymentType: " + paymentType);
						if (paymentType.equals(paymentOption.getName())) {
							// The option's form markup is sent as base64 so that loadData does not
							// read characters such as '%' or '#' in it as URL escapes; if no
							// option name matches, nothing is loaded.
							String html = Base64.encodeToString(paymentOption.getForm().getBytes(), Base64.DEFAULT);
							webView.loadData(html, "text/html; charset=utf-8", "base64");
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Finishes this screen first and then brings up HomePagerActivity; FLAG_ACTIVITY_CLEAR_TOP
	 * removes any activities above an existing instance of it.
	 */
	private void goHome() {
		finish();

		Intent homeIntent = new Intent(getBaseContext(), HomePagerActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
	}

	/**
	 * Finishes this screen and opens MyOrdersActivity, bringing an existing instance forward and
	 * flagging it with NEW_ORDER.
	 */
	private void viewOrderHistory() {
		finish();

		Intent intent = new Intent(getBaseContext(), MyOrdersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("NEW_ORDER", true);
		startActivity(intent);
	}

    /**
     * Logs checkout_progress with step "4" and option "init_payment", once per onCreate.
     */
    private void sendGACheckoutStep() {
        Bundle eventParams = new Bundle();
        eventParams.putString("checkout_step", "4");
        eventParams.putString("checkout_option", "init_payment");
        getFirebaseAnalytics().logEvent("checkout_progress", eventParams);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Only one stored cookie string is applied, whichever the set's iterator yields first, and
        // it is set for the storefront URL before the superclass setup runs.
        HashSet<String> cookiesSet = (HashSet<String>) HttpService.getInstance().getSharedPreferences().getStringSet("PREFERENCE_COOKIES", new HashSet<String>());
        CookieManager cookieManager = CookieManager.getInstance();
        if (!cookiesSet.isEmpty()) {
            cookieManager.setCookie(BuildConfig.STOREFRONT_URL, cookiesSet.iterator().next());
        }

        super.onCreate(savedInstanceState);
		// Read after super.onCreate; the thank-you callback dereferences it for the purchase
		// totals.
		this.cartDetails = (CartDetails) getIntent().getSerializableExtra("CART");
        sendGACheckoutStep();
    }

    /**
     * Back leaves the payment flow entirely instead of returning to the previous WebView page.
     */
    @Override
	public void onBackPressed() {
        goHome();
    }
}
