/*
 * Lets the customer choose how to pay for the cart passed in the "CART" extra, then hands off to
 * OnlinePaymentActivity or builds Razorpay checkout options. A zero total skips the network and
 * preselects the FREE option. Otherwise HttpService.getPaymentOptions fills the screen with one
 * row per option, Razorpay options first. Each selectable row's click handler unchecks every row
 * in paymentOptionCheckedTextViews, checks itself and stores its name in selectedPaymentOption.
 * The place-order button reads that shared field, and the Razorpay success callback reuses it with
 * cartDetails to start OnlinePaymentActivity with the payment ids.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.PaymentOption;
import in.soldadex.cilory.model.json.PaymentOptionsResponse;
import in.soldadex.cilory.service.HttpService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentOptionsActivity extends BaseActivity implements PaymentResultWithDataListener {
    /**
     * Holds only rows that got a click handler, so an unavailable COD row is never touched by
     * deselectAllPaymentOptions.
     */
    private ArrayList<CheckedTextView> paymentOptionCheckedTextViews;
    /**
     * Name of the chosen option, sent on as PAYMENT_TYPE. It is "FREE" for a zero total, the CARD
     * option's name once that row is built, and null until then or until a row is tapped.
     */
    private String selectedPaymentOption;
    /**
     * Cart read from the "CART" extra; its summary total drives every amount shown here and is
     * passed on unchanged.
     */
    private CartDetails cartDetails;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_payment_options;
    }

    /**
     * Runs before a row is checked so that only one row shows as checked.
     */
    private void deselectAllPaymentOptions() {
        for (CheckedTextView ctv : paymentOptionCheckedTextViews) {
            ctv.setChecked(false);
        }
    }

    @Override
    protected String getGAScreenName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);


        cartDetails = (CartDetails) getIntent().getSerializableExtra("CART");

        // Records checkout step 3 with Firebase Analytics before any UI work.
        sendGACheckoutStep();

        // Progress bars are stopped before branching; the paid path restarts one while the options
        // load.
        stopAllProgressBars();

        final TextView cartTotalTextView = (TextView) findViewById(R.id.cartTotal);
        cartTotalTextView.setText("\u20b9" + cartDetails.getCartSummary().getTotalPrice());

        // An exact zero total means nothing is charged, so no options request is made and only the
        // free layout is shown.
        if (cartDetails.getCartSummary().getTotalPrice() == 0) {
            findViewById(R.id.contentView).setVisibility(View.VISIBLE);
            ((CheckedTextView) findViewById(R.id.freeOption)).setChecked(true);
            selectedPaymentOption = "FREE";
            findViewById(R.id.freeOptionLayout).setVisibility(View.VISIBLE);

            findViewById(R.id.placeOrderBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Free orders go straight to OnlinePaymentActivity with PAYMENT_TYPE FREE and
                    // CHILD true.
                    Intent onlinePaymentIntent = new Intent(getBaseContext(), OnlinePaymentActivity.class);
                    onlinePaymentIntent.putExtra("CART", cartDetails);
                    onlinePaymentIntent.putExtra("PAYMENT_TYPE", selectedPaymentOption);
                    onlinePaymentIntent.putExtra("CHILD", true);
                    startActivity(onlinePaymentIntent);
                }
            });

        } else {
            startSmoothProgressBar();

            HttpService.getInstance().getPaymentOptions(new Callback<PaymentOptionsResponse>() {
                @Override
                public void success(final PaymentOptionsResponse paymentOptionsResponse, Response response) {
                    stopAllProgressBars();
                    findViewById(R.id.contentView).setVisibility(View.VISIBLE);

                    TextView warningMessage = (TextView) findViewById(R.id.warningMessage);
                    // A null or empty warning hides the message view.
                    if (TextUtils.isEmpty(paymentOptionsResponse.getWarnMsg())) {
                        warningMessage.setVisibility(View.GONE);
                    } else {
                        warningMessage.setText(paymentOptionsResponse.getWarnMsg());
                        warningMessage.setVisibility(View.VISIBLE);
                    }


                    final LinearLayout paymentOptionsLayout = (LinearLayout) findViewById(R.id.paymentOptionsLayout);
                    // Clears rows from any earlier fill of this layout before new ones are
                    // inflated.
                    paymentOptionsLayout.removeAllViews();

                    // The 5 is only an initial capacity; the list grows with the number of
                    // selectable rows.
                    paymentOptionCheckedTextViews = new ArrayList<CheckedTextView>(5);

                    // Razorpay options come first, then the other options, so the row index i
                    // counts across both lists.
                    List<PaymentOption> allOptions = new ArrayList<PaymentOption>(paymentOptionsResponse.getRazorpaypaymentOptions());
                    allOptions.addAll(paymentOptionsResponse.getPaymentOptions());


                    int i = 0;
                    for (final PaymentOption paymentOption : allOptions) {
                        // Each row is inflated without a parent and added to paymentOptionsLayout
                        // at the end of the loop body.
                        RelativeLayout pol = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_payment_option, null);

                        // Padding and border use the size of getPaymentOptions() alone while i
                        // runs over the merged list. With 3 such options, row 0 gets bottom
                        // padding, row 2 gets top padding, and rows 0 and 1 get a bottom border.
                        if (i == 0) {
                            pol.setPadding(0, 0, 0, 10);
                        } else if (i == paymentOptionsResponse.getPaymentOptions().size() - 1) {
                            pol.setPadding(0, 10, 0, 0);
                        }
                        if (i < paymentOptionsResponse.getPaymentOptions().size() - 1) {
                            pol.setBackgroundResource(R.drawable.border_bottom);
                        }

                        final CheckedTextView paymentOptionCheckedTextView = (CheckedTextView) pol.findViewById(R.id.paymentOption);
                        final ImageButton icon = (ImageButton) pol.findViewById(R.id.paymentOptionIcon);
                        final TextView iconText = (TextView) pol.findViewById(R.id.paymentOptionIconText);

                        paymentOptionCheckedTextView.setText(paymentOption.getDescription());
                        String optionType = paymentOption.getType();

                        // The CARD row is checked and selected while it is built, which makes it
                        // the default choice; other types start unchecked.
                        if ("CARD".equals(optionType)) {
                            paymentOptionCheckedTextView.setChecked(true);
                            selectedPaymentOption = paymentOption.getName();
                            icon.setImageResource(R.drawable.credit_card_icon);

                            // Tapping any non-COD row writes the base total back, which removes a
                            // COD fee shown earlier.
                            paymentOptionCheckedTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deselectAllPaymentOptions();
                                    paymentOptionCheckedTextView.setChecked(true);
                                    selectedPaymentOption = paymentOption.getName();
                                    cartTotalTextView.setText("\u20b9" + cartDetails.getCartSummary().getTotalPrice());
                                }
                            });
                            paymentOptionCheckedTextViews.add(paymentOptionCheckedTextView);

                        } else if ("NETBANKING".equals(optionType)) {
                            icon.setImageResource(R.drawable.netbanking_icon);

                            paymentOptionCheckedTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deselectAllPaymentOptions();
                                    paymentOptionCheckedTextView.setChecked(true);
                                    selectedPaymentOption = paymentOption.getName();
                                    cartTotalTextView.setText("\u20b9" + cartDetails.getCartSummary().getTotalPrice());
                                }
                            });
                            paymentOptionCheckedTextViews.add(paymentOptionCheckedTextView);

                        } else if ("COD".equals(optionType)) {
                            icon.setImageResource(R.drawable.cod_icon);

                            final TextView descriptionText = (TextView) pol.findViewById(R.id.descriptionText);
                            // The fee note appears only for a positive fee; a fee of 40 reads
                            // "(add ₹40 as COD charges)", and otherwise the text is emptied.
                            if (paymentOptionsResponse.getCodFee() > 0) {
                                descriptionText.setText("(add \u20b9"
                                        + paymentOptionsResponse.getCodFee() + " as COD charges)");
                            } else {
                                descriptionText.setText("");
                            }
                            descriptionText.setVisibility(View.VISIBLE);

                            // COD is selectable only when the service reports it available and the
                            // total is at least 100. A total of 99 falls to the else branch even
                            // where COD is available.
                            if (paymentOptionsResponse.isCODAvailable() && cartDetails.getCartSummary().getTotalPrice() >= 100) {
                                paymentOptionCheckedTextView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deselectAllPaymentOptions();
                                        paymentOptionCheckedTextView.setChecked(true);
                                        selectedPaymentOption = paymentOption.getName();

                                        // Shows the total plus the fee, so 250 with a fee of 40
                                        // shows ₹290. With no fee, the text keeps the base total.
                                        if (paymentOptionsResponse.getCodFee() > 0) {
                                            cartTotalTextView.setText("\u20b9" + (cartDetails.getCartSummary().getTotalPrice() + paymentOptionsResponse.getCodFee()));
                                        }
                                    }
                                });
                                paymentOptionCheckedTextViews.add(paymentOptionCheckedTextView);
                            } else {
                                // The unavailable COD row gets no check mark and no click handler
                                // and is not added to the list, so it can't be chosen. The shared
                                // noCodLayout gives the reason, checking availability before the
                                // minimum order value.
                                paymentOptionCheckedTextView.setCheckMarkDrawable(android.R.color.transparent);

                                findViewById(R.id.noCodLayout).setVisibility(View.VISIBLE);

                                TextView noCodTextView = (TextView) findViewById(R.id.noCodTextView);
                                if (!paymentOptionsResponse.isCODAvailable()) {
                                    noCodTextView.setText("Cash on Delivery service is not available at your pincode.");

                                } else if (cartDetails.getCartSummary().getTotalPrice() < 100) {
                                    noCodTextView.setText("Cash on Delivery service is not available for order value less than \u20b9100.");
                                }
                            }

                        } else {
                            icon.setVisibility(View.GONE);
                            // Other option types get a letter badge. The cast requires the badge
                            // background to be a GradientDrawable, which is tinted with random RGB
                            // channels from 0 to 149 to keep the colour dark. The badge text is
                            // the first character of the description.
                            GradientDrawable round = (GradientDrawable) iconText.getBackground();
                            round.setColor(Color.argb(255, new Random().nextInt(150), new Random().nextInt(150), new Random().nextInt(150)));
                            iconText.setText(paymentOption.getDescription().substring(0, 1));
                            iconText.setVisibility(View.VISIBLE);

                            paymentOptionCheckedTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deselectAllPaymentOptions();
                                    paymentOptionCheckedTextView.setChecked(true);
                                    selectedPaymentOption = paymentOption.getName();
                                    cartTotalTextView.setText("\u20b9" + cartDetails.getCartSummary().getTotalPrice());
                                }
                            });
                            paymentOptionCheckedTextViews.add(paymentOptionCheckedTextView);
                        }

                        paymentOptionsLayout.addView(pol);

                        i++;
                    }


                    // The listener is attached only after the options load, so it reads the
                    // selectedPaymentOption left by the rows above.
                    final Button placeOrderBtn = (Button) findViewById(R.id.placeOrderBtn);
                    placeOrderBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no CARD option nothing is chosen until a row is tapped.
                            if (selectedPaymentOption == null) {
                                Toast.makeText(PaymentOptionsActivity.this, "Please select a payment option", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Disabled to block double submission; onPaymentError and onResume
                            // enable it again.
                            placeOrderBtn.setEnabled(false);

                            // Names starting with "razorpay" build Razorpay checkout options from
                            // the razorpayOrder in the options response; any other name goes to
                            // OnlinePaymentActivity.
                            if (selectedPaymentOption.startsWith("razorpay")) {
                                try {
                                    CustomerProfile customer = HttpService.getInstance().getAppCustomer();
                                    JSONObject options = new JSONObject();
                                    options.put("name", "ShopApp");
                                    options.put("image", "https://static.shop.example/mobile/img/icons/icon512x512.png");
                                    // order_id and amount come from the server's Razorpay order
                                    // and are not recomputed from the total shown on screen.
                                    options.put("order_id", paymentOptionsResponse.getRazorpayOrder().getId());
                                    options.put("currency", "INR");
                                    options.put("amount", paymentOptionsResponse.getRazorpayOrder().getAmount());
                                    options.put("prefill.name", customer.getFullname());

                                    String email = customer.getEmail();
                                    // When the profile has no email, an address is formed from the
                                    // mobile number and a fixed domain.
                                    if (TextUtils.isEmpty(email)) {
                                        email = customer.getMobile() + "@emaildoesnotexist.com";
                                    }
                                    options.put("prefill.email", email);
                                    options.put("prefill.contact", customer.getMobile());
                                    JSONObject notes = new JSONObject();
                                    notes.put("channel", 3);
                                    options.put("notes", notes);

                                    // prefill.method is chosen from the option name: razorpay maps
                                    // to card, razorpaynb to netbanking, razorpayphonepe and
                                    // razorpayamzpay to wallet, and razorpaygpay and razorpayupi
                                    // to upi. Other razorpay names set no method.
                                    if ("razorpay".equals(selectedPaymentOption)) {
                                        options.put("prefill.method", "card");
                                    }
                                    if ("razorpaynb".equals(selectedPaymentOption)) {
                                        options.put("prefill.method", "netbanking");
                                    }
                                    if ("razorpayphonepe".equals(selectedPaymentOption) || "razorpayamzpay".equals(selectedPaymentOption)) {
                                        options.put("prefill.method", "wallet");
                                    }
                                    if ("razorpaygpay".equals(selectedPaymentOption)) {
                                        options.put("prefill.method", "upi");
                                    }
                                    if ("razorpayupi".equals(selectedPaymentOption)) {
                                        options.put("prefill.method", "upi");
                                    }

                                } catch (Exception e) {
                                    // A JSONException from put, or a null profile or order, lands
                                    // here and is logged with its stack trace.
                                    Log.e(getTagName(), "Error in starting Razorpay Checkout", e);
                                }

                            } else {
                                // Non-Razorpay options pass on the cart and option name with CHILD
                                // true, as the free path does.
                                Intent onlinePaymentIntent = new Intent(getBaseContext(), OnlinePaymentActivity.class);
                                onlinePaymentIntent.putExtra("CART", cartDetails);
                                onlinePaymentIntent.putExtra("PAYMENT_TYPE", selectedPaymentOption);
                                onlinePaymentIntent.putExtra("CHILD", true);
                                startActivity(onlinePaymentIntent);
                            }
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the content view stays hidden and the place-order button gets no
                    // listener.
                    stopAllProgressBars();
                    handleRetrofitError(error);
                }
            });

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the payment page the order can be placed again.
        findViewById(R.id.placeOrderBtn).setEnabled(true);
    }

    /**
     * Logs a Firebase checkout_progress event with step 3 and option payment_options, once per
     * onCreate.
     */
    private void sendGACheckoutStep() {
        Bundle bundle = new Bundle();
        bundle.putString("checkout_step", "3");
        bundle.putString("checkout_option", "payment_options");
        getFirebaseAnalytics().logEvent("checkout_progress", bundle);
    }

    /**
     * Razorpay success callback: it forwards the order id, payment id and signature as razorpay_*
     * extras, along with the same cart, option name and CHILD flag used on the other paths.
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        Log.d(getTagName(), "onPaymentSuccess() paymentId: " + razorpayPaymentId);
        Log.d(getTagName(), "onPaymentSuccess() orderId: " + paymentData.getOrderId());
        Log.d(getTagName(), "onPaymentSuccess() paymentId2: " + paymentData.getPaymentId());
        Log.d(getTagName(), "onPaymentSuccess() signature: " + paymentData.getSignature());


        Intent onlinePaymentIntent = new Intent(getBaseContext(), OnlinePaymentActivity.class);
        onlinePaymentIntent.putExtra("CART", cartDetails);
        onlinePaymentIntent.putExtra("PAYMENT_TYPE", selectedPaymentOption);
        onlinePaymentIntent.putExtra("CHILD", true);

        onlinePaymentIntent.putExtra("razorpay_order_id", paymentData.getOrderId());
        onlinePaymentIntent.putExtra("razorpay_payment_id", paymentData.getPaymentId());
        onlinePaymentIntent.putExtra("razorpay_signature", paymentData.getSignature());
        startActivity(onlinePaymentIntent);

    }

    /**
     * Razorpay failure callback: it shows the description in a toast and re-enables placing the
     * order; the error code i is only logged.
     */
    @Override
    public void onPaymentError(int i, String errorDescription, PaymentData paymentData) {
        Log.d(getTagName(), "onPaymentError() code: " + i);
        Log.d(getTagName(), "onPaymentError() desc: " + errorDescription);
        Toast.makeText(this, "Payment Error: " + errorDescription, Toast.LENGTH_SHORT).show();

        Button placeOrderBtn = (Button) findViewById(R.id.placeOrderBtn);
        placeOrderBtn.setEnabled(true);
    }
}
