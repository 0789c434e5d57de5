/*
 * Runs the checkout payment step for the cart passed in the intent: it shows dispatch and price
 * details, lists the payment choices and starts a payment activity for the one picked. When the
 * cart total is zero it builds a single wallet row locally. Otherwise it creates a Razorpay
 * client, loads that client's netbanking bank list, and only after that fetches the server's
 * payment options, saved cards, COD availability and order data. Every option row uses one shared
 * layout whose sub-sections are shown or hidden by header taps, and those taps update the shared
 * selectedPaymentOption and paymentFees fields that setTotalDetails reads. A cancelled result for
 * request code 999 opens the retry sheet, and onResume re-enables whichever pay button was
 * disabled at launch.
 */
package in.soldadex.cilory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.widget.IconTextView;
import com.razorpay.PaymentMethodsCallback;
import com.razorpay.Razorpay;

import in.soldadex.cilory.fragments.RetryPaymentBottomSheetDialog;
import in.soldadex.cilory.model.json.Address;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.ExpectedDeliveryDateResponse;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.PaymentOption;
import in.soldadex.cilory.model.json.PaymentOptionsResponse;
import in.soldadex.cilory.model.json.SavedCard;
import in.soldadex.cilory.service.HttpService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements RetryPaymentBottomSheetDialog.BottomSheetListener so the retry sheet opened after a
 * cancelled payment can report button taps back through buttonClicked.
 */
public class CustomPaymentOptionsActivity extends BaseActivity implements RetryPaymentBottomSheetDialog.BottomSheetListener {

    /**
     * Bank list behind the netbanking spinner. Index 0 is the "Other Banks" entry with an empty
     * code, and each later index is one bank from the Razorpay netbanking map. Spinner positions
     * map straight onto this list, so its order must not change once the adapter is attached.
     */
    private ArrayList<RazorpayBank> razorpayBanks = new ArrayList<>();
    /**
     * Every saved-card and payment-option row inflated so far. closeAllPaymentOptions walks this
     * list to collapse all rows before one header expands its own row.
     */
    private List<View> paymentOptionLayouts = new ArrayList<>();

    /**
     * Latest server response. The click handlers read it for the customer id, COD fee and Razorpay
     * order, so they depend on getPaymentOptions having succeeded first.
     */
    private PaymentOptionsResponse paymentOptionsResponse;
    /**
     * Option whose header was tapped last. A saved-card header sets it to null, and
     * setTotalDetails shows the COD row only when this holds the "cashondelivery" option.
     */
    private PaymentOption selectedPaymentOption;
    /**
     * Created in onCreate only when the cart total is non-zero. The card pay button uses it to
     * validate numbers, so it stays null in the zero-total wallet path.
     */
    private Razorpay razorpay;
    private CartDetails cartDetails;
    /**
     * Spinner of the netbanking row. selectRazorpayBank and the netbanking pay button both read
     * it, and if more than one "razorpaynb" option arrives it holds the last one built.
     */
    private AppCompatSpinner banksDropdown;
    private String cctoken;
    /**
     * Button that started the last payment. It is disabled when a payment launches and re-enabled
     * in onResume, so a quick double tap cannot start two payments.
     */
    private View paymentButton;
    /**
     * Extra charge added to the cart total in the summary and retry sheet. A header tap sets it to
     * 0 and sets it to the COD fee only for the cash option; for example, a total of 999 with a
     * fee of 50 is shown as 1049.
     */
    private int paymentFees;

    /**
     * Asks for confirmation before deleting a saved card. Only "Yes" calls removeSavedCard with
     * the same token and customer id. The dialog cannot be dismissed by tapping outside, so the
     * user has to choose one of the two buttons.
     */
    private void askToRemoveCard(final String token, final String razorpayCustomerId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to remove this card?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeSavedCard(token, razorpayCustomerId);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resets every row to its unselected look: grey selection mark, normal title weight, and all
     * five sub-sections (saved card, card, netbanking, COD, UPI) hidden. A header click runs this
     * first, so only the tapped row is left expanded.
     */
    private void closeAllPaymentOptions() {
        for (View paymentOptionLayout: paymentOptionLayouts) {
            ((IconTextView) paymentOptionLayout.findViewById(R.id.paymentOptionSelection)).setTextColor(getResources().getColor(R.color.button_disabled));
            ((TextView) paymentOptionLayout.findViewById(R.id.paymentOptionTitle)).setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            paymentOptionLayout.findViewById(R.id.savedCardLayout).setVisibility(View.GONE);
            paymentOptionLayout.findViewById(R.id.cardLayout).setVisibility(View.GONE);
            paymentOptionLayout.findViewById(R.id.netbankingLayout).setVisibility(View.GONE);
            paymentOptionLayout.findViewById(R.id.codLayout).setVisibility(View.GONE);
            paymentOptionLayout.findViewById(R.id.upiLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the payment options and rebuilds both the saved-card list and the option list from
     * the response. removeSavedCard calls it again after a deletion, which is why each container
     * is cleared before it is refilled.
     */
    private void getPaymentOptions() {
        // The spinner is stopped in both callbacks, so it does not keep running after an error.
        startCircularProgressBar();
        HttpService.getInstance().getPaymentOptions(new Callback<PaymentOptionsResponse>() {
            public void failure(RetrofitError retrofitError) {
                stopAllProgressBars();
                handleRetrofitError(retrofitError);
            }

            // Runs once the server answers. It stores the response first, because every click
            // handler built below reads paymentOptionsResponse rather than the local parameter.
            public void success(PaymentOptionsResponse paymentOptionsApiResponse, Response response) {
                paymentOptionsResponse = paymentOptionsApiResponse;
                // An empty or null warning hides the banner, and any other text is shown in it.
                if (TextUtils.isEmpty(paymentOptionsResponse.getWarnMsg())) {
                    findViewById(R.id.warningMessageContainer).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.warningMessage)).setText(paymentOptionsResponse.getWarnMsg());
                    findViewById(R.id.warningMessageContainer).setVisibility(View.VISIBLE);
                }
                // The saved-card block is filled only when at least one card exists. The first
                // card is drawn expanded and selected, and the card-entry row below is expanded
                // only when there are no saved cards.
                if (!paymentOptionsResponse.getRazorpaySavedCards().isEmpty()) {
                    cctoken = paymentOptionsResponse.getRazorpaySavedCards().get(0).getToken();
                    // When saved cards exist and nothing is selected yet, the first server option
                    // becomes the selection. A later header tap can override it.
                    if (selectedPaymentOption == null && !paymentOptionsResponse.getRazorpaypaymentOptions().isEmpty()) {
                        selectedPaymentOption = paymentOptionsResponse.getRazorpaypaymentOptions().get(0);
                    }
                    findViewById(R.id.saveCardsHeader).setVisibility(View.VISIBLE);
                    final LinearLayout savedCardsContainer = (LinearLayout) findViewById(R.id.savedCardsContainer);
                    savedCardsContainer.setVisibility(View.VISIBLE);
                    // Clears the rows from any earlier load, so a reload after removing a card
                    // does not add the remaining cards twice.
                    savedCardsContainer.removeAllViews();
                    // Position counter, used only to expand the first card.
                    int i = 0;
                    for (final SavedCard savedCard : paymentOptionsResponse.getRazorpaySavedCards()) {
                        // Inflated without a parent; the row is attached later by addView on the
                        // container.
                        final LinearLayout paymentOptionLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_payment_option_new, null);
                        ImageView paymentOptionIcon = paymentOptionLayout.findViewById(R.id.paymentOptionIcon);
                        Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/" + savedCard.getIcon()).diskCacheStrategy(DiskCacheStrategy.DATA).into(paymentOptionIcon);

                        final TextView paymentOptionTitle = paymentOptionLayout.findViewById(R.id.paymentOptionTitle);
                        paymentOptionTitle.setText(savedCard.getCardNumber());

                        paymentOptionLayout.findViewById(R.id.payViaSavedCardBtn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                try {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    // Checks only the CVV length. Fewer than three characters,
                                    // such as "12", shows a message and stops before any payment
                                    // data is built.
                                    TextView cvv = (TextView) paymentOptionLayout.findViewById(R.id.cvv);
                                    if (cvv.getText().toString().length() < 3) {
                                        Snackbar.make(findViewById(android.R.id.content), "Please enter valid CVV number", Snackbar.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Saved-card payment: the card token plus the typed CVV, using
                                    // the field names the Razorpay SDK takes as flat keys.
                                    JSONObject data = new JSONObject();
                                    data.put("method", "card");
                                    data.put("token", savedCard.getToken());
                                    data.put("card[cvv]", cvv.getText().toString());
                                    // The customer id is sent only when the server returned one.
                                    if (!TextUtils.isEmpty(paymentOptionsResponse.getRazorpayCustomerId())) {
                                        data.put("customer_id", paymentOptionsResponse.getRazorpayCustomerId());
                                    }

                                    // Saved-card rows have no server PaymentOption of their own,
                                    // so a card option is built here to go with the intent.
                                    PaymentOption paymentOption = new PaymentOption();
                                    paymentOption.setName("razorpay");
                                    paymentOption.setDescription("Credit/Debit Card");
                                    paymentOption.setType("CARD");

                                    // Remembered so that payViaRazorpay can disable this button
                                    // and onResume can re-enable it.
                                    paymentButton = v;
                                    payViaRazorpay(paymentOption, data);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        });

                        paymentOptionLayout.findViewById(R.id.removeCardBtn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the customer id from the stored response when tapped, not
                                // when the row is built.
                                askToRemoveCard(savedCard.getToken(), paymentOptionsResponse.getRazorpayCustomerId());
                            }
                        });

                        final IconTextView paymentOptionSelection = (IconTextView) paymentOptionLayout.findViewById(R.id.paymentOptionSelection);
                        paymentOptionSelection.setTextColor(getResources().getColor(R.color.button_disabled));

                        View headerView = paymentOptionLayout.findViewById(R.id.paymentOptionHeader);
                        // Registered here so closeAllPaymentOptions can collapse this card when
                        // another header is tapped.
                        paymentOptionLayouts.add(paymentOptionLayout);
                        headerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeAllPaymentOptions();
                                paymentOptionTitle.setTypeface(paymentOptionTitle.getTypeface(), Typeface.BOLD);
                                paymentOptionSelection.setTextColor(getResources().getColor(R.color.button_green));
                                paymentOptionLayout.findViewById(R.id.savedCardLayout).setVisibility(View.VISIBLE);
                                // Saved-card payments carry no extra fee. The total and the rows are
                                // recomputed without any earlier COD charge.
                                paymentFees = 0;
                                selectedPaymentOption = null;
                                setTotalDetails();
                            }
                        });

                        // Only the first saved card starts expanded with a green mark and bold
                        // title.
                        if (i == 0) {
                            paymentOptionTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                            paymentOptionSelection.setTextColor(getResources().getColor(R.color.button_green));
                            paymentOptionLayout.findViewById(R.id.savedCardLayout).setVisibility(View.VISIBLE);
                        }

                        savedCardsContainer.addView(paymentOptionLayout);

                        i++;
                    }
                } else {
                    // After the last card is removed, the reload hides the cards listed before.
                    findViewById(R.id.saveCardsHeader).setVisibility(View.GONE);
                    findViewById(R.id.savedCardsContainer).setVisibility(View.GONE);
                }

                // The options header and container are shown on every successful load, whether or
                // not any cards were saved.
                findViewById(R.id.paymentOptionsHeader).setVisibility(View.VISIBLE);

                final LinearLayout paymentOptionsContainer = (LinearLayout) findViewById(R.id.paymentOptionsContainer);
                paymentOptionsContainer.setVisibility(View.VISIBLE);
                // Same reason as the saved-card container: a reload must not leave the previous
                // rows behind.
                paymentOptionsContainer.removeAllViews();
                // One row per server option. The option name decides which sub-section gets wired
                // up, and an option whose name matches none of the checks gets only the header
                // behaviour.
                for (final PaymentOption paymentOption : paymentOptionsResponse.getRazorpaypaymentOptions()) {
                    final LinearLayout paymentOptionLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_payment_option_new, null);
                    ImageView paymentOptionIcon = paymentOptionLayout.findViewById(R.id.paymentOptionIcon);
                    Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/" + paymentOption.getIcon()).diskCacheStrategy(DiskCacheStrategy.DATA).into(paymentOptionIcon);

                    final TextView paymentOptionTitle = paymentOptionLayout.findViewById(R.id.paymentOptionTitle);
                    paymentOptionTitle.setText(paymentOption.getDescription());

                    final IconTextView paymentOptionSelection = (IconTextView) paymentOptionLayout.findViewById(R.id.paymentOptionSelection);

                    // "razorpay" is the card-entry option: live brand icon, digit grouping, and
                    // the full card form on the pay button.
                    if ("razorpay".equals(paymentOption.getName())) {
                        // Starts with the generic card icon, and the text watcher swaps it as
                        // digits are typed.
                        final ImageView cardBrand = (ImageView) paymentOptionLayout.findViewById(R.id.cardBrand);

                        Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/credit-card.png").diskCacheStrategy(DiskCacheStrategy.DATA).into(cardBrand);

                        final TextView cardNumber = (TextView) paymentOptionLayout.findViewById(R.id.cardNumber);
                        cardNumber.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // The brand is picked from the leading digits of the raw text,
                                // checked in this order. Under four characters the generic icon
                                // stays; "4111" matches the third branch; "5212" matches the
                                // fourth; "6011" matches the fifth; "6512" matches none and falls
                                // back to the generic icon.
                                String rawNumber = editable.toString();
                                if (rawNumber.length() < 4) {
                                    Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/credit-card.png").diskCacheStrategy(DiskCacheStrategy.DATA).into(cardBrand);
                                } else if (rawNumber.startsWith("34") || rawNumber.startsWith("37")) {
                                    Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/amex.png").diskCacheStrategy(DiskCacheStrategy.DATA).into(cardBrand);
                                } else if (rawNumber.startsWith("4")) {
                                    Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/visa.png").diskCacheStrategy(DiskCacheStrategy.DATA).into(cardBrand);
                                } else if (rawNumber.startsWith("51") || rawNumber.startsWith("52") || rawNumber.startsWith("53") || rawNumber.startsWith("54") || rawNumber.startsWith("55")
                                        ||
                                        rawNumber.startsWith("22") || rawNumber.startsWith("23") || rawNumber.startsWith("24") || rawNumber.startsWith("25") || rawNumber.startsWith("26") || rawNumber.startsWith("27")
                                        ) {
                                    Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/mastercard.png").diskCacheStrategy(DiskCacheStrategy.DATA).into(cardBrand);
                                } else if (rawNumber.startsWith("50") || rawNumber.startsWith("56") || rawNumber.startsWith("57") || rawNumber.startsWith("58") || rawNumber.startsWith("59")
                                        || rawNumber.startsWith("60") || rawNumber.startsWith("61") || rawNumber.startsWith("62") || rawNumber.startsWith("63") || rawNumber.startsWith("64")
                                        || rawNumber.startsWith("66") || rawNumber.startsWith("67") || rawNumber.startsWith("68") || rawNumber.startsWith("69")
                                ) {
                                    Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/maestro.png").diskCacheStrategy(DiskCacheStrategy.DATA).into(cardBrand);
                                } else {
                                    Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/credit-card.png").diskCacheStrategy(DiskCacheStrategy.DATA).into(cardBrand);
                                }

                                // Keep digits only, grouped in blocks of four
                                String s = editable.toString();
                                // The assignment inside equals compares the old text with the
                                // reformatted one; for example, "4111111111111111" becomes "4111
                                // 1111 1111 1111", and "41a2" becomes "412".
                                if (!s.equals(s = s.replaceAll("\\D", "").replaceAll("(\\d{4})(?=\\d)", "$1 "))) {
                                    // Replacing the text fires afterTextChanged again. On that
                                    // pass the text already matches its formatted form, so no
                                    // further replace happens and the watcher does not loop.
                                    editable.replace(0, editable.length(), s);
                                }
                            }
                        });

                        paymentOptionLayout.findViewById(R.id.payViaCardBtn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                try {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    TextView cardName = (TextView) paymentOptionLayout.findViewById(R.id.cardName);
                                    Spinner cardExpiryMonth = (AppCompatSpinner) paymentOptionLayout.findViewById(R.id.expiryMonth);
                                    Spinner cardExpiryYear = (AppCompatSpinner) paymentOptionLayout.findViewById(R.id.expiryYear);
                                    TextView cardCvv = (TextView) paymentOptionLayout.findViewById(R.id.cardCvv);

                                    // The grouping spaces are stripped so the validator and the
                                    // payment data get bare digits.
                                    String cardNumberValue = cardNumber.getText().toString().replaceAll(" ", "");
                                    // Checks run in order (number, name, month, year, CVV), and
                                    // the first failure shows its message and returns.
                                    if (TextUtils.isEmpty(cardNumberValue) || !razorpay.isValidCardNumber(cardNumberValue)) {
                                        Snackbar.make(findViewById(android.R.id.content), "Please enter valid Card number", Snackbar.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (TextUtils.isEmpty(cardName.getText().toString())) {
                                        Snackbar.make(findViewById(android.R.id.content), "Name on card is required", Snackbar.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Position 0 of each expiry spinner is rejected, so the first
                                    // entry of those arrays is never sent.
                                    if (cardExpiryMonth.getSelectedItemPosition() == 0) {
                                        Snackbar.make(findViewById(android.R.id.content), "Please select valid month", Snackbar.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (cardExpiryYear.getSelectedItemPosition() == 0) {
                                        Snackbar.make(findViewById(android.R.id.content), "Please select valid year", Snackbar.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (cardCvv.getText().toString().length() < 3) {
                                        Snackbar.make(findViewById(android.R.id.content), "Please enter valid CVV number", Snackbar.LENGTH_SHORT).show();
                                        return;
                                    }

                                    JSONObject data = new JSONObject();
                                    data.put("method", "card");
                                    data.put("card[number]", cardNumberValue);
                                    data.put("card[name]", cardName.getText().toString());
                                    // The same spinner position indexes the value arrays, so
                                    // cardExpiryMonthValues and cardExpiryYearValues must line up
                                    // entry for entry with the spinners' displayed lists.
                                    data.put("card[expiry_month]", getResources().getStringArray(R.array.cardExpiryMonthValues)[cardExpiryMonth.getSelectedItemPosition()]);
                                    data.put("card[expiry_year]", getResources().getStringArray(R.array.cardExpiryYearValues)[cardExpiryYear.getSelectedItemPosition()]);
                                    data.put("card[cvv]", cardCvv.getText().toString());
                                    // The "save" flag goes with the customer id, so a new card is
                                    // offered for saving only when a customer id exists.
                                    if (!TextUtils.isEmpty(paymentOptionsResponse.getRazorpayCustomerId())) {
                                        data.put("customer_id", paymentOptionsResponse.getRazorpayCustomerId());
                                        data.put("save", 1);
                                    }

                                    paymentButton = v;
                                    payViaRazorpay(paymentOption, data);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        });
                        // With no saved cards, the card-entry row is the one drawn expanded and
                        // selected on load.
                        if (paymentOptionsResponse.getRazorpaySavedCards().isEmpty()) {
                            paymentOptionTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                            paymentOptionSelection.setTextColor(getResources().getColor(R.color.button_green));
                            paymentOptionLayout.findViewById(R.id.cardLayout).setVisibility(View.VISIBLE);
                        }
                    }

                    // "razorpaynb" is netbanking: a spinner over razorpayBanks plus shortcut
                    // buttons that preselect a bank by code.
                    if ("razorpaynb".equals(paymentOption.getName())) {
                        banksDropdown = (AppCompatSpinner) paymentOptionLayout.findViewById(R.id.banksDropdown);
                        // The adapter wraps razorpayBanks itself. onCreate fills that list before
                        // calling getPaymentOptions, so the spinner already has every bank when it
                        // is built.
                        ArrayAdapter<RazorpayBank> adaptor = new ArrayAdapter<>(CustomPaymentOptionsActivity.this, android.R.layout.simple_list_item_1, razorpayBanks);
                        banksDropdown.setAdapter(adaptor);
                        adaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // Each shortcut button only moves the spinner to the entry with that code.
                        // If the code is not in the list, the selection stays where it was.
                        paymentOptionLayout.findViewById(R.id.icici).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectRazorpayBank("ICIC");
                            }
                        });
                        paymentOptionLayout.findViewById(R.id.hdfc).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectRazorpayBank("HDFC");
                            }
                        });
                        paymentOptionLayout.findViewById(R.id.sbi).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectRazorpayBank("SBIN");
                            }
                        });
                        paymentOptionLayout.findViewById(R.id.pnb).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectRazorpayBank("PUNB_R");
                            }
                        });
                        paymentOptionLayout.findViewById(R.id.axis).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectRazorpayBank("UTIB");
                            }
                        });
                        paymentOptionLayout.findViewById(R.id.kotak).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectRazorpayBank("KKBK");
                            }
                        });

                        paymentOptionLayout.findViewById(R.id.payViaNetbankingBtn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                try {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                    // Position 0 is the "Other Banks" entry with an empty code, so
                                    // it cannot be paid with.
                                    if (banksDropdown.getSelectedItemPosition() == 0) {
                                        Snackbar.make(findViewById(android.R.id.content), "Please select a valid bank", Snackbar.LENGTH_SHORT).show();
                                        return;
                                    }

                                    JSONObject data = new JSONObject();
                                    data.put("method", "netbanking");
                                    // The spinner position maps directly onto razorpayBanks, which
                                    // gives the bank code to send.
                                    data.put("bank", razorpayBanks.get(banksDropdown.getSelectedItemPosition()).getCode());
                                    if (!TextUtils.isEmpty(paymentOptionsResponse.getRazorpayCustomerId())) {
                                        data.put("customer_id", paymentOptionsResponse.getRazorpayCustomerId());
                                    }

                                    paymentButton = v;
                                    payViaRazorpay(paymentOption, data);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        });
                    }

                    // "cashondelivery" starts no Razorpay payment. Its button opens
                    // OnlinePaymentWebViewActivity with only the cart and option.
                    if ("cashondelivery".equals(paymentOption.getName())) {
                        final View payViaCashBtn = paymentOptionLayout.findViewById(R.id.payViaCashBtn);

                        // When COD is available, the fee from the response is shown in the message
                        // and the button is wired up. Otherwise a "not available" note is shown
                        // and the button stays disabled with no listener.
                        if (paymentOptionsResponse.isCODAvailable()) {
                            TextView codMessage = (TextView) paymentOptionLayout.findViewById(R.id.codMessage);
                            codMessage.setText(Html.fromHtml("Pay with Cash when your order is delivered.<br><span style='color: #d0181e'>(add ₹" + paymentOptionsResponse.getCodFee() + " as COD charges)</span>"));
                            codMessage.setVisibility(View.VISIBLE);

                            payViaCashBtn.setEnabled(true);

                            payViaCashBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    paymentButton = v;
                                    // Disabled right away to block a second order. onResume turns
                                    // it back on because paymentButton points to it.
                                    payViaCashBtn.setEnabled(false);
                                    Intent intent = new Intent(CustomPaymentOptionsActivity.this, OnlinePaymentWebViewActivity.class);
                                    intent.putExtra("CART", cartDetails);
                                    intent.putExtra("PAYMENT_OPTION", paymentOption);
                                    // Started with startActivity, not for a result, so cancelling
                                    // this flow does not open the retry sheet.
                                    startActivity(intent);
                                }
                            });
                        } else {
                            paymentOptionLayout.findViewById(R.id.codNotAvailable).setVisibility(View.VISIBLE);
                            payViaCashBtn.setEnabled(false);
                        }
                    }

                    View headerView = paymentOptionLayout.findViewById(R.id.paymentOptionHeader);
                    paymentOptionLayouts.add(paymentOptionLayout);
                    // Header tap: collapse all rows, select this option, then expand its section
                    // or start its payment at once, depending on the name. The totals are redrawn
                    // at the end so the COD fee appears or disappears.
                    headerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeAllPaymentOptions();
                            // Cleared before the name checks, so moving away from COD drops the
                            // fee.
                            paymentFees = 0;
                            selectedPaymentOption = paymentOption;
                            paymentOptionSelection.setTextColor(getResources().getColor(R.color.button_green));
                            paymentOptionTitle.setTypeface(paymentOptionTitle.getTypeface(), Typeface.BOLD);
                            if ("razorpay".equals(paymentOption.getName())) {
                                paymentOptionLayout.findViewById(R.id.cardLayout).setVisibility(View.VISIBLE);
                            }
                            if ("razorpaynb".equals(paymentOption.getName())) {
                                paymentOptionLayout.findViewById(R.id.netbankingLayout).setVisibility(View.VISIBLE);
                            }
                            if ("cashondelivery".equals(paymentOption.getName())) {
                                // Only the cash option adds a fee, which is the server's COD fee.
                                paymentFees = paymentOptionsResponse.getCodFee();
                                paymentOptionLayout.findViewById(R.id.codLayout).setVisibility(View.VISIBLE);
                            }
                            // "paytm" goes straight to the web view on header tap, with request
                            // code 999 so a cancel brings up the retry sheet.
                            if ("paytm".equals(paymentOption.getName())) {
                                Intent intent = new Intent(CustomPaymentOptionsActivity.this, OnlinePaymentWebViewActivity.class);
                                intent.putExtra("CART", cartDetails);
                                intent.putExtra("PAYMENT_OPTION", paymentOption);
                                startActivityForResult(intent, 999);
                            }
                            // This UPI-intent option starts only if the package named here is
                            // installed. Otherwise a message is shown and nothing is launched.
                            if ("razorpaygpay".equals(paymentOption.getName())) {
                                if (isAppInstalled(CustomPaymentOptionsActivity.this, "com.google.android.apps.nbu.paisa.user")) {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("method", "upi");
                                        data.put("_[flow]", "intent");
                                        // Naming the package sends the UPI intent to that app
                                        // instead of offering a chooser.
                                        data.put("upi_app_package_name", "com.google.android.apps.nbu.paisa.user");
                                        payViaRazorpay(paymentOption, data);
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                } else {
                                    Snackbar.make(findViewById(android.R.id.content), "Google Pay app is not installed", Snackbar.LENGTH_SHORT).show();
                                }
                            }
                            if ("razorpayphonepe".equals(paymentOption.getName())) {
                                if (isAppInstalled(CustomPaymentOptionsActivity.this, "com.phonepe.app")) {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("method", "upi");
                                        data.put("_[flow]", "intent");
                                        data.put("upi_app_package_name", "com.phonepe.app");
                                        payViaRazorpay(paymentOption, data);
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                } else {
                                    Snackbar.make(findViewById(android.R.id.content), "PhonePe app is not installed", Snackbar.LENGTH_SHORT).show();
                                }
                            }
                            // Wallet payment started directly on header tap, with no extra form.
                            if ("razorpayamzpay".equals(paymentOption.getName())) {
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("method", "wallet");
                                    data.put("wallet", "amazonpay");
                                    payViaRazorpay(paymentOption, data);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                            // Generic UPI intent with no app package, so the payment goes through
                            // an intent flow without naming an app.
                            if ("razorpayupi".equals(paymentOption.getName())) {
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("method", "upi");
                                    data.put("_[flow]", "intent");
                                    payViaRazorpay(paymentOption, data);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                            setTotalDetails();
                        }
                    });
                    // Rows are added in the order the server lists them.
                    paymentOptionsContainer.addView(paymentOptionLayout);
                }
                // The content view is shown only once both lists are built, which avoids drawing
                // half-filled containers.
                stopAllProgressBars();
                findViewById(R.id.contentView).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reports whether a package is present by asking PackageManager for its info.
     * NameNotFoundException means the package was not found, so the method returns false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds the customer contact and the server's Razorpay order to the method-specific data, then
     * opens OnlinePaymentWebViewActivity for a result with code 999. It needs
     * paymentOptionsResponse to be loaded, because the order id and amount come from it.
     */
    private void payViaRazorpay(PaymentOption paymentOption, JSONObject data) {
        try {
            if (data != null) {
                CustomerProfile appCustomer = HttpService.getInstance().getAppCustomer();
                // A payment cannot start without a mobile number. The dialog offers the account
                // screen and returns before anything is disabled or launched.
                if (TextUtils.isEmpty(appCustomer.getMobile())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please update mobile number to your account.")
                            .setTitle("Missing contact details")
                            .setCancelable(false)
                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getBaseContext(), MyAccountActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                }
                data.put("contact", appCustomer.getMobile());
                data.put("email", TextUtils.isEmpty(appCustomer.getEmail()) ? appCustomer.getMobile() + "@emaildoesnotexist.com" : appCustomer.getEmail());
                // Order id and amount come from the server's Razorpay order, not from the locally
                // shown total.
                data.put("order_id", paymentOptionsResponse.getRazorpayOrder().getId());
                data.put("amount", paymentOptionsResponse.getRazorpayOrder().getAmount());
                data.put("currency", "INR");

                JSONObject jsonObject = new JSONObject();
                // Extra notes sent with the payment hold a single "channel" value.
                jsonObject.put("channel", "3");
                data.put("notes", jsonObject);
            }

            // The HUD and the disabled button stay that way until onResume, which runs when this
            // activity comes back to the front.
            showProgressHUD(false);
            if (paymentButton != null) {
                paymentButton.setEnabled(false);
            }

            Intent intent = new Intent(this, OnlinePaymentWebViewActivity.class);
            intent.putExtra("PAYMENT_JSON_DATA", data.toString());
            intent.putExtra("CART", cartDetails);
            intent.putExtra("PAYMENT_OPTION", paymentOption);
            startActivityForResult(intent, 999);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Deletes a saved card on the server. On success it reloads the options, which redraws the
     * saved-card list or hides it when none are left.
     */
    private void removeSavedCard(final String token, final String razorpayCustomerId) {
        showProgressHUD(false);
        HttpService.getInstance().removeSavedCard(token, razorpayCustomerId, new Callback<GenericResponse>() {
            public void failure(RetrofitError retrofitError) {
                hideProgressHUD();
                handleRetrofitError(retrofitError);
            }

            public void success(GenericResponse apiResponse, Response response) {
                // The HUD is hidden in every branch, and only a confirmed deletion triggers a
                // reload.
                if (apiResponse.isDeleted()) {
                    hideProgressHUD();
                    Snackbar.make(findViewById(android.R.id.content), "Card removed", Snackbar.LENGTH_SHORT).show();
                    getPaymentOptions();
                } else {
                    hideProgressHUD();
                    Snackbar.make(findViewById(android.R.id.content), "Not able to delete this card.", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Logs a checkout_progress analytics event marking this screen as checkout step "3" with
     * option "payment_options".
     */
    private void sendGACheckoutStep() {
        Bundle ecomm_params = new Bundle();
        ecomm_params.putString("checkout_step", "3");
        ecomm_params.putString("checkout_option", "payment_options");
        getFirebaseAnalytics().logEvent("checkout_progress", ecomm_params);
    }

    /**
     * Fills the delivery summary from the ADDRESS extra and the cart. It shows the item count at
     * once and appends the ETA when the delivery-date request returns.
     */
    private void setDispatchDetails() {
        Address selectedAddress = (Address)getIntent().getSerializableExtra("ADDRESS");

        final TextView dispatchInfo = (TextView)findViewById(R.id.dispatchInfo);
        // Singular only for exactly one: a count of 1 shows "1 item", 2 shows "2 items", and 0
        // shows "0 item".
        dispatchInfo.setText(cartDetails.getCount() + (cartDetails.getCount() > 1 ? " items" : " item"));
        ((TextView)findViewById(R.id.addressName)).setText(selectedAddress.getFullname());
        ((TextView)findViewById(R.id.address)).setText(selectedAddress.getAddress1() + ", " + selectedAddress.getCity() + ", " + selectedAddress.getState() + " - " + selectedAddress.getPostcode());
        // Postcode lookup for the expected delivery date. A failure leaves the text without an ETA
        // and goes to the shared error handling.
        HttpService.getInstance().getExpectedDeliveryDateByPincode(selectedAddress.getPostcode(), false, new Callback<ExpectedDeliveryDateResponse>() {
            @Override
            public void failure(RetrofitError error) {
                stopAllProgressBars();
                handleRetrofitError(error);
            }

            @Override
            public void success(ExpectedDeliveryDateResponse expectedDeliveryDateResponse, Response response) {
                // Rebuilds the whole text rather than appending, so calling it again does not
                // stack ETA suffixes.
                dispatchInfo.setText(cartDetails.getCount() + (cartDetails.getCount() > 1 ? " items" : " item") + " | ETA: " + expectedDeliveryDateResponse.getExpectedDeliveryDate());
            }
        });
    }

    /**
     * Redraws the price breakdown from the cart summary plus paymentFees. It is called in onCreate
     * before any option is chosen, and again after every header tap.
     */
    private void setTotalDetails() {
        ((TextView)findViewById(R.id.cartTotal)).setText("₹" + (cartDetails.getCartSummary().getTotalPrice() + paymentFees));
        ((TextView)findViewById(R.id.subtotal)).setText("₹" + cartDetails.getCartSummary().getTotalProductsWithTax());

        // Optional rows (discount, gift wrap, wallet adjustment, COD) are hidden when their value
        // is zero or below, so an earlier visible row disappears when its value drops.
        if (cartDetails.getCartSummary().getTotalDiscounts() > 0) {
            ((TextView)findViewById(R.id.discounts)).setText("- ₹" + cartDetails.getCartSummary().getTotalDiscounts());
            findViewById(R.id.discContainer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.discContainer).setVisibility(View.GONE);
        }

        if (cartDetails.getCartSummary().getTotalWrapping() > 0) {
            ((TextView)findViewById(R.id.wrapping)).setText("₹" + cartDetails.getCartSummary().getTotalWrapping());
            findViewById(R.id.giftContainer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.giftContainer).setVisibility(View.GONE);
        }

        TextView shippingLabel = (TextView)findViewById(R.id.shippingLabel);
        TextView shippingTotal = (TextView)findViewById(R.id.shipping);
        // A positive express total counts as express delivery when it is more than the plain
        // shipping total; for example, 120 against 40 shows "Express Delivery Charges", while 40
        // against 40 shows "Shipping".
        if (cartDetails.getCartSummary().getTotalShippingWithExpress() > 0) {
            if (cartDetails.getCartSummary().getTotalShippingWithExpress() - cartDetails.getCartSummary().getTotalShipping() > 0) {
                shippingLabel.setText("Express Delivery Charges");
            } else {
                shippingLabel.setText("Shipping");
            }
            shippingTotal.setText("₹" + cartDetails.getCartSummary().getTotalShippingWithExpress());
        } else {
            shippingLabel.setText("Shipping");
            // Zero shipping is shown as a green "FREE".
            shippingTotal.setTextColor(getResources().getColor(R.color.button_green));
            shippingTotal.setText("FREE");
        }

        if (cartDetails.getCartSummary().getTotalWalletAdjustment() > 0) {
            ((TextView)findViewById(R.id.walletAdjustment)).setText("- ₹" + cartDetails.getCartSummary().getTotalWalletAdjustment());
            findViewById(R.id.walletAdjustmentContainer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.walletAdjustmentContainer).setVisibility(View.GONE);
        }

        // The COD row needs both a loaded response and COD as the current selection, so the early
        // call from onCreate always hides it.
        if (paymentOptionsResponse != null && selectedPaymentOption != null && "cashondelivery".equals(selectedPaymentOption.getName())) {
            ((TextView)findViewById(R.id.codCharges)).setText("₹" + paymentOptionsResponse.getCodFee());
            findViewById(R.id.codContainer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.codContainer).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.total)).setText("₹" + (cartDetails.getCartSummary().getTotalPrice() + paymentFees));
    }

    /**
     * Builds the retry sheet's summary from the same total as the summary view; for example, 1049
     * for 3 items gives "₹1049 | 3 items".
     */
    private void showRetryBottomSheet() {
        String retryDetails = "₹" + (cartDetails.getCartSummary().getTotalPrice() + paymentFees) + " | " + cartDetails.getCount() + (cartDetails.getCount() > 1 ? " items" : " item");
        RetryPaymentBottomSheetDialog retryPaymentBottomSheetDialog = new RetryPaymentBottomSheetDialog(retryDetails);
        retryPaymentBottomSheetDialog.show(getSupportFragmentManager(), "retryPaymentBottomSheet");
    }

    /**
     * Retry-sheet callback; it only logs which button id was tapped.
     */
    @Override
    public void buttonClicked(int buttonId) {
        Log.d(getTagName(), "Retry button clicked " + buttonId);
    }

    /**
     * Screen name for analytics is the simple class name, "CustomPaymentOptionsActivity".
     */
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    protected String getTagName() {
        return getClass().getSimpleName();
    }

    /**
     * Layout the base activity inflates for this screen.
     */
    protected int getLayoutResource() {
        return R.layout.activity_custom_payment_options;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only payments started with code 999 and cancelled show the retry sheet. Any other result
        // code, or a flow started with startActivity, is ignored here.
        if (requestCode == 999 && resultCode == RESULT_CANCELED) {
            showRetryBottomSheet();
        }
    }

    /**
     * The order matters: the cart must be read before the dispatch and total helpers run, because
     * both use cartDetails.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        showMenuIcons = false;

        super.onCreate(savedInstanceState);

        cartDetails = (CartDetails)getIntent().getSerializableExtra("CART");

        // setTotalDetails runs here with paymentFees at 0 and no selection, which shows the plain
        // cart total before any option loads.
        sendGACheckoutStep();
        setDispatchDetails();
        setTotalDetails();

        // A zero total skips Razorpay and the server options and offers only a wallet row built
        // here.
        if (cartDetails.getCartSummary().getTotalPrice() == 0) {
            stopAllProgressBars();
            findViewById(R.id.contentView).setVisibility(View.VISIBLE);

            findViewById(R.id.paymentOptionsHeader).setVisibility(View.VISIBLE);

            final LinearLayout paymentOptionsContainer = (LinearLayout) findViewById(R.id.paymentOptionsContainer);
            paymentOptionsContainer.setVisibility(View.VISIBLE);
            paymentOptionsContainer.removeAllViews();
            // The wallet row reuses the shared option layout and is drawn selected, with only its
            // wallet section visible.
            LinearLayout paymentOptionLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_payment_option_new, null);

            final TextView paymentOptionTitle = paymentOptionLayout.findViewById(R.id.paymentOptionTitle);
            paymentOptionTitle.setText("Wallet");
            paymentOptionTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            final IconTextView paymentOptionSelection = (IconTextView) paymentOptionLayout.findViewById(R.id.paymentOptionSelection);
            paymentOptionSelection.setTextColor(getResources().getColor(R.color.button_green));

            ImageView paymentOptionIcon = paymentOptionLayout.findViewById(R.id.paymentOptionIcon);
            Glide.with(CustomPaymentOptionsActivity.this).load("https://static.shop.example/img/icons/payment/wallet.png").diskCacheStrategy(DiskCacheStrategy.DATA).into(paymentOptionIcon);

            paymentOptionLayout.findViewById(R.id.payViaWalletBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wallet payment has no server option, so one is built with name "wallet"
                    // and type "WALLET" to go with the intent.
                    PaymentOption paymentOption = new PaymentOption();
                    paymentOption.setName("wallet");
                    paymentOption.setDescription("Wallet");
                    paymentOption.setType("WALLET");

                    paymentButton = v;
                    // Disabled and covered by the HUD until onResume re-enables it.
                    paymentButton.setEnabled(false);

                    showProgressHUD(false);
                    Intent intent = new Intent(CustomPaymentOptionsActivity.this, OnlinePaymentWebViewActivity.class);
                    intent.putExtra("CART", cartDetails);
                    intent.putExtra("PAYMENT_OPTION", paymentOption);
                    // Started without a request code, so cancelling the wallet flow does not bring
                    // up the retry sheet.
                    startActivity(intent);
            }
            });
            paymentOptionLayout.findViewById(R.id.walletLayout).setVisibility(View.VISIBLE);
            paymentOptionsContainer.addView(paymentOptionLayout);
        } else {
            // The Razorpay key comes from the stored configuration. If it is empty, the
            // configurations are requested again and the fixed key string is used for this launch.
            String razorpayKeyId = HttpService.getInstance().getConfiguration("RAZORPAY_KEY_ID");
            if (TextUtils.isEmpty(razorpayKeyId)) {
                HttpService.getInstance().setContext(getApplicationContext());
                HttpService.getInstance().getConfigurations();
                razorpayKeyId = "YOUR_RAZORPAY_KEY_ID";
            }

            razorpay = new Razorpay(this, razorpayKeyId);
            // Bank names must arrive before the options list is built, so getPaymentOptions is
            // called only from the success path. On error the screen stops loading and shows a
            // message instead.
            razorpay.getPaymentMethods(new PaymentMethodsCallback() {
                @Override
                public void onPaymentMethodsReceived(String response) {
                    try {
                        // Reads the "netbanking" object, whose keys are bank codes and whose
                        // values are display names; for example, {"netbanking":{"AAAA":"Bank A"}}
                        // adds one entry after the placeholder.
                        JSONObject bankObject = new JSONObject(response).getJSONObject("netbanking");
                        JSONArray banksArray = bankObject.names();

                        // Placeholder at index 0 with an empty code; the netbanking pay button
                        // rejects this position.
                        razorpayBanks.add(new RazorpayBank("", "Other Banks"));
                        for (int i = 0; i < banksArray.length(); i++) {
                            String key = banksArray.getString(i);
                            String name = bankObject.getString(key);
                            razorpayBanks.add(new RazorpayBank(key, name));
                        }

                        // A JSONException before this line leaves the options unfetched and the
                        // spinner running.
                        getPaymentOptions();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    stopAllProgressBars();
                    Log.e(getTagName(), "Not able to get payment methods from Razorpay, msg: " + error);
                    buildAndShowSnackbarWithMessage("Oops! an error has occurred.");
                }
            });
        }
    }

    /**
     * Returning from the payment or account screen hides the HUD and re-enables the last pay
     * button so the user can try again.
     */
    protected void onResume() {
        super.onResume();
        hideProgressHUD();
        if (paymentButton != null) {
            paymentButton.setEnabled(true);
        }
    }

    /**
     * Moves the bank spinner to the first entry with a matching code. If the code is missing,
     * nothing changes. The loop index equals the spinner position because the adapter wraps
     * razorpayBanks itself.
     */
    public void selectRazorpayBank(String bankCode) {
        int i = 0;
        for (RazorpayBank bank: razorpayBanks) {
            if (bankCode.equals(bank.getCode())) {
                banksDropdown.setSelection(i);
                break;
            }
            i++;
        }
    }

    /**
     * Shows the price breakdown if it is hidden and hides it if it is shown.
     */
    public void toggleTotalDetails(View v) {
        View totalDetailsContainer = findViewById(R.id.totalDetailsContainer);
        if (totalDetailsContainer.getVisibility() == View.VISIBLE) {
            totalDetailsContainer.setVisibility(View.GONE);
        } else {
            totalDetailsContainer.setVisibility(View.VISIBLE);
        }
    }
}
