/*
 * Shows the shopper's cart. Each time the screen resumes, it fetches the cart from HttpService and
 * then either shows an empty-cart panel or builds one card per product plus a column of total rows
 * from the returned CartDetails. Each change made here (removing a product, moving it to the
 * wishlist, changing a quantity, dropping gift wrap) sends an update request, stores the returned
 * cart in the cartDetails field and, on success, refetches through getCartAndBuildViews, so the
 * views are rebuilt from the server's copy. A saved six-digit pincode triggers a delivery-date
 * lookup on each refresh. Checkout first checks every product's status, stock and order limit,
 * then sends the user to login or to address selection.
 */
package in.soldadex.cilory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CartProduct;
import in.soldadex.cilory.model.json.ExpectedDeliveryDateResponse;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CartActivity extends BaseActivity {

    /**
     * Latest cart returned by the server. It is null until the first getCart succeeds and is
     * replaced by every update callback before the views are rebuilt, so the builders and checkout
     * depend on a successful fetch having happened first.
     */
    private CartDetails cartDetails;
    private LinearLayout productsTableLayout;
    private LinearLayout totalsTableLayout;
    /**
     * A single dialog builder, created in onCreate and given a fresh title and item listener each
     * time a quantity button is tapped, so each dialog acts on the product that was tapped.
     */
    private androidx.appcompat.app.AlertDialog.Builder builder;
    /**
     * Set by isCartValid just before it returns false, recording whether the first failing product
     * failed because of its order limit; proceedToCheckout reads it only on that path to pick the
     * toast text.
     */
    private boolean hasProductWithExhaustedLimit;

    /**
     * The analytics screen name and the log tag are both the runtime class's simple name, so a
     * subclass would report under its own name.
     */
    @Override
    protected String getGAScreenName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_cart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Cleared before super.onCreate, so the base setup runs with the menu icons already turned
        // off.
        showMenuIcons = false;

        super.onCreate(savedInstanceState);

        // Created once here and reused by every quantity button on every refresh.
        builder = new androidx.appcompat.app.AlertDialog.Builder(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading in onResume rather than onCreate means the cart is refetched whenever the user
        // comes back from product details, the wishlist, login or address selection, so changes
        // made there show up.
        getCartAndBuildViews();
    }

    /**
     * Rebuilds the product list from scratch by clearing the container and inflating a new card
     * for each product in cartDetails, so cartDetails must be set first. Because each card is
     * freshly inflated, the optional views below change visibility only when a branch sets it.
     */
    private void buildProductsTableLayout() {

        productsTableLayout = (LinearLayout) findViewById(R.id.cartTableLayout);
        // Without clearing, each refresh would append a second copy of every card.
        productsTableLayout.removeAllViews();

        for (final CartProduct cartProduct : cartDetails.getCartSummary().getProducts()) {

            final CardView cartProductRow = (CardView) getLayoutInflater().inflate(R.layout.table_row_cart_product, null);
            // The tag joins the product and combination ids, e.g. product 12 with combination 3
            // gives "12-3", so two variants of one product get distinct tags.
            cartProductRow.setTag(cartProduct.getProductId() + "-" + cartProduct.getCombinationId());
            cartProductRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CartActivity.this, ProductDetailsActivity.class);
                    intent.putExtra("PRODUCT_ID", cartProduct.getProductId());
                    intent.putExtra("PRODUCT_NAME", cartProduct.getName());
                    intent.putExtra("PRODUCT_PRICE", cartProduct.getPriceWithTax());
                    // The details screen receives the same large image URL that the card loads
                    // below, plus an empty search query.
                    intent.putExtra("PRODUCT_IMAGE_URL", GeneralUtils.getImageUrl(cartProduct.getImageId(), "large_default", cartProduct.getLinkRewrite()));
                    intent.putExtra("SEARCH_QUERY", "");
                    startActivity(intent);
                }
            });

            // The delete icon and the remove button do the same thing; false marks a plain
            // removal, which only affects the success message.
            cartProductRow.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeProductFromCart(cartProduct, false);
                }
            });

            cartProductRow.findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeProductFromCart(cartProduct, false);
                }
            });

            // Moving to the wishlist goes through a wishlist request first and removes the cart
            // line only if that request succeeds.
            cartProductRow.findViewById(R.id.moveTowishListBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveProductToWishlist(cartProduct);
                }
            });

            final TextView quantityButton = (TextView) cartProductRow.findViewById(R.id.quantityButton);
            quantityButton.setText(String.valueOf(cartProduct.getQuantity()));
            quantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared builder's title and item listener are replaced on every tap, so
                    // the dialog shown always updates this row's product.
                    builder.setTitle(R.string.select_quantity_title)
                            .setItems(R.array.quantities, new DialogInterface.OnClickListener() {
                                // The chosen label is parsed back to an int from the same resource
                                // array, so every entry of R.array.quantities must be a plain
                                // integer or parseInt throws.
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    updateProductQuantity(cartProduct, Integer.parseInt(getResources().getStringArray(R.array.quantities)[which]));
                                }
                            });
                    builder.create().show();
                }
            });

            ImageView productImage = (ImageView) cartProductRow.findViewById(R.id.productImage);
            // Any exception from image loading is swallowed, so a bad image does not stop the rest
            // of the card from being filled in.
            try {
                com.bumptech.glide.Glide.with(this)
                        .load(GeneralUtils.getImageUrl(cartProduct.getImageId(), "large_default", cartProduct.getLinkRewrite()))
                        .into(productImage);
            } catch (Exception e) {
            }

            ((TextView) cartProductRow.findViewById(R.id.productName)).setText(cartProduct.getName());

            TextView productDetail = (TextView) cartProductRow.findViewById(R.id.productDetail);
            // The attributes line is shown only when the product has a non-empty attribute text,
            // and is hidden otherwise.
            if (!TextUtils.isEmpty(cartProduct.getAttributes())) {
                productDetail.setText(cartProduct.getAttributes());
                productDetail.setVisibility(View.VISIBLE);
            } else {
                productDetail.setVisibility(View.GONE);
            }

            ((TextView) cartProductRow.findViewById(R.id.productPrice)).setText("₹" + cartProduct.getTotalWithTax());

            // With a positive discount, the pre-discount total is struck through next to the
            // percentage, e.g. "| 20% OFF". At zero or less, the discount line keeps whatever
            // visibility the row layout gives it.
            if (cartProduct.getDiscountPercent() > 0) {
                TextView priceWithoutReduction = ((TextView) cartProductRow.findViewById(R.id.productPriceWithoutReduction));
                priceWithoutReduction.setText("₹" + cartProduct.getTotalWithoutSpecificPrice());
                priceWithoutReduction.setPaintFlags(priceWithoutReduction.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                ((TextView) cartProductRow.findViewById(R.id.discPercent)).setText("| " + cartProduct.getDiscountPercent() + "% OFF");

                cartProductRow.findViewById(R.id.discLayout).setVisibility(View.VISIBLE);
            }

            TextView productMsg = (TextView) cartProductRow.findViewById(R.id.productMsg);
            // Out of stock means inactive, not orderable, or (when out-of-stock ordering is not
            // allowed) no stock at all while the cart holds more. For example, allowOosp 0, stock
            // 0 and 2 in the cart shows this message.
            if (cartProduct.getActive() != 1 || cartProduct.getAvailableForOrder() != 1 || (cartProduct.getAllowOosp() != 1 && (cartProduct.getStockQuantity() < cartProduct.getCartQuantity() && cartProduct.getStockQuantity() == 0))) {
                productMsg.setText("This product is Out of Stock");
                productMsg.setVisibility(View.VISIBLE);
            }

            // Partial-stock case, checked after the one above, so its text replaces that one when
            // both hold. For example, allowOosp 0, stock 1 and 2 in the cart asks the user to
            // reduce the quantity; stock at or above the cart quantity shows nothing.
            if (cartProduct.getAllowOosp() != 1 && (cartProduct.getStockQuantity() < cartProduct.getCartQuantity() && cartProduct.getStockQuantity() >= 1)) {
                productMsg.setText("Not enough stock. Reduce quantity.");
                productMsg.setVisibility(View.VISIBLE);
            }

            // The bottom separator is shared by the prepaid and pending-orders messages and must
            // stay visible while either one is shown.
            TextView prepaidMsg = (TextView) cartProductRow.findViewById(R.id.prepaidMsg);
            View bottomSeparator = cartProductRow.findViewById(R.id.bottomSeparator);
            if (cartProduct.isPrepaidOnly()) {
                prepaidMsg.setVisibility(View.VISIBLE);
                bottomSeparator.setVisibility(View.VISIBLE);
            } else {
                prepaidMsg.setVisibility(View.GONE);
                bottomSeparator.setVisibility(View.GONE);
            }

            TextView pendingOrdersMsg = (TextView) cartProductRow.findViewById(R.id.pendingOrdersMsg);
            // An exhausted order limit forces the separator on; otherwise the separator is hidden
            // only when the prepaid message is also absent, so the two blocks cannot undo each
            // other.
            if (cartProduct.isAllowedLimitExhausted()) {
                pendingOrdersMsg.setVisibility(View.VISIBLE);
                bottomSeparator.setVisibility(View.VISIBLE);
            } else {
                pendingOrdersMsg.setVisibility(View.GONE);
                // keep the separator when the prepaid message is shown
                if (!cartProduct.isPrepaidOnly()) {
                    bottomSeparator.setVisibility(View.GONE);
                }
            }

            // add the table row to the table
            productsTableLayout.addView(cartProductRow);
        }
    }

    /**
     * Rebuilds the totals column in a fixed order: subtotal, optional discounts, optional gift
     * wrap, shipping, optional wallet adjustment, then a bold total. Optional rows appear only
     * when their amount is above zero, and every row except the total gets a bottom border.
     */
    private void buildTotalsTableLayout() {

        totalsTableLayout = (LinearLayout) findViewById(R.id.cartTotalsTableLayout);
        totalsTableLayout.removeAllViews();

        final LinearLayout totalSubtotalsRow = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_cart_total, null);
        ((TextView) totalSubtotalsRow.findViewById(R.id.totalLabel)).setText("Subtotal");
        ((TextView) totalSubtotalsRow.findViewById(R.id.totalValue)).setText("₹" + cartDetails.getCartSummary().getTotalProductsWithTax());
        totalSubtotalsRow.setBackgroundResource(R.drawable.border_bottom);
        totalsTableLayout.addView(totalSubtotalsRow);

        // if discount then display
        if (cartDetails.getCartSummary().getTotalDiscounts() > 0) {
            final LinearLayout totalDiscountsRow = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_cart_total, null);
            ((TextView) totalDiscountsRow.findViewById(R.id.totalLabel)).setText("Discounts");
            ((TextView) totalDiscountsRow.findViewById(R.id.totalValue)).setText("₹" + cartDetails.getCartSummary().getTotalDiscounts());
            totalDiscountsRow.setBackgroundResource(R.drawable.border_bottom);
            totalsTableLayout.addView(totalDiscountsRow);
        }

        // if cart has wrapping then display it
        if (cartDetails.getCartSummary().getTotalWrapping() > 0) {
            final LinearLayout totalWrappingsRow = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_cart_total, null);
            ((TextView) totalWrappingsRow.findViewById(R.id.totalLabel)).setText("Gift wrap");
            ((TextView) totalWrappingsRow.findViewById(R.id.totalValue)).setText("₹" + cartDetails.getCartSummary().getTotalWrapping());
            totalWrappingsRow.setBackgroundResource(R.drawable.border_bottom);
            // The gift wrap row reveals its delete icon and wires it to remove the wrap; the other
            // rows leave that icon as the layout has it.
            ImageButton deleteVoucherBtn = (ImageButton) totalWrappingsRow.findViewById(R.id.deleteVoucherBtn);
            deleteVoucherBtn.setVisibility(View.VISIBLE);
            deleteVoucherBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeGiftWrap();
                }
            });
            totalsTableLayout.addView(totalWrappingsRow);
        }

        // display shipping always
        final LinearLayout totalShippingsRow = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_cart_total, null);

        // display shipping as "free" if cost is not applicable and show shipping values from API
        ((TextView) totalShippingsRow.findViewById(R.id.totalLabel)).setText("Shipping");
        ((TextView) totalShippingsRow.findViewById(R.id.totalValue)).setText(cartDetails.getCartSummary().getTotalShipping() > 0 ? ("" + cartDetails.getCartSummary().getTotalShipping()) : "FREE");

        // display free shipping info below shipping row
        if (cartDetails.getCartSummary().getTotalProductsWithTax() < cartDetails.getCartSummary().getFreeShipPrice()) {
            // The free-shipping hint appears while the product subtotal is below the threshold.
            // For example, a subtotal of 450 with a threshold of 499 shows "FREE shipping above
            // ₹499", while 499 or more hides the hint.
            findViewById(R.id.freeShippingInfo).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.freeShippingInfoPrice)).setText("FREE shipping above ₹" + cartDetails.getCartSummary().getFreeShipPrice());
        } else {
            findViewById(R.id.freeShippingInfo).setVisibility(View.GONE);
        }

        // The shipping row is added whatever the cost; a shipping amount of zero or less reads
        // FREE instead of a number.
        totalShippingsRow.setBackgroundResource(R.drawable.border_bottom);
        totalsTableLayout.addView(totalShippingsRow);

        // if cart has wallet adjustment then display it
        if (cartDetails.getCartSummary().getTotalWalletAdjustment() > 0) {
            // The wallet adjustment is shown as a deduction with a leading minus, and only when it
            // is above zero.
            final LinearLayout totalWalletAdjustmentRow = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_cart_total, null);
            ((TextView) totalWalletAdjustmentRow.findViewById(R.id.totalLabel)).setText("Wallet Adjustment");
            ((TextView) totalWalletAdjustmentRow.findViewById(R.id.totalValue)).setText("- ₹" + cartDetails.getCartSummary().getTotalWalletAdjustment());
            totalWalletAdjustmentRow.setBackgroundResource(R.drawable.border_bottom);
            totalsTableLayout.addView(totalWalletAdjustmentRow);
        }

        // table row for total
        final LinearLayout totalRow = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_cart_total, null);
        TextView totalLabel = ((TextView) totalRow.findViewById(R.id.totalLabel));
        totalLabel.setText("Total");
        totalLabel.setTypeface(Typeface.DEFAULT_BOLD);
        TextView totalValue = ((TextView) totalRow.findViewById(R.id.totalValue));
        // The total comes straight from the server's total price rather than being summed from the
        // rows above.
        totalValue.setText("₹" + cartDetails.getCartSummary().getTotalPrice());
        totalValue.setTypeface(Typeface.DEFAULT_BOLD);
        totalsTableLayout.addView(totalRow);
    }

    /**
     * Looks up the expected delivery date for the stored pincode and, on success, hides the entry
     * field, writes a summary and relabels the button Change, which checkCartPincode uses as its
     * mode switch. With no usable stored pincode it does nothing and leaves the entry form as it
     * is.
     */
    private void checkAndSetPincodeDetails() {

        // The empty default means the lookup is skipped until a pincode has been saved by
        // checkCartPincode.
        final String pincode = HttpService.getInstance().getSharedPreferences().getString("PREFERENCE_PINCODE", "");

        final TextView checkPincodeText = (TextView) findViewById(R.id.checkPincodeText);
        final EditText pincodeEditText = (EditText) findViewById(R.id.pincode);
        final Button checkPincodeBtn = (Button) findViewById(R.id.checkPincodeBtn);

        // Same rule as checkCartPincode: exactly six digits and not all zeros. For example,
        // "560001" passes, while "000000" and "56001" fail. Six digits always fit in an int, so
        // parseInt cannot overflow here.
        if (!TextUtils.isEmpty(pincode) && pincode.length() == 6 && pincode.matches("[0-9]{6}") && Integer.parseInt(pincode) != 0) {
            startSmoothProgressBar();
            // get from HTTP service
            HttpService.getInstance().getExpectedDeliveryDateByPincode(pincode, false, new Callback<ExpectedDeliveryDateResponse>() {
                @Override
                public void success(ExpectedDeliveryDateResponse expectedDeliveryDateResponse, Response response) {

                    stopAllProgressBars();

                    String city = "";
                    // City falls back to empty when the response has no details or no city,
                    // leaving just the pincode in the message.
                    if (expectedDeliveryDateResponse.getDetails() != null && !TextUtils.isEmpty(expectedDeliveryDateResponse.getDetails().getCity()))
                        city = expectedDeliveryDateResponse.getDetails().getCity();

                    // The summary is built as HTML so the place and date appear in bold.
                    checkPincodeText.setText(Html.fromHtml("Estimated delivery to <b>" + city + " " + pincode + "</b> is <b>" + expectedDeliveryDateResponse.getExpectedDeliveryDate() + "</b>"));
                    pincodeEditText.setVisibility(View.GONE);
                    checkPincodeBtn.setText("Change");
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    stopAllProgressBars();
                    handleRetrofitError(retrofitError);
                }
            });
        }
    }

    /**
     * Central refresh: rechecks the pincode, fetches the cart, stores it, and switches between the
     * empty-cart panel and the full cart. Every successful update in this class ends by calling
     * this method, so changes here affect all of them.
     */
    private void getCartAndBuildViews() {

        checkAndSetPincodeDetails();

        HttpService.getInstance().getCart(true, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails cartDetails, Response response) {

                CartActivity.this.cartDetails = cartDetails;

                findViewById(R.id.contentView).setVisibility(View.VISIBLE);

                stopAllProgressBars();

                // Both panels are hidden first, so exactly one is shown by the branch below.
                findViewById(R.id.cartLayout).setVisibility(View.GONE);
                findViewById(R.id.emptyCartLayout).setVisibility(View.GONE);

                if (CartActivity.this.cartDetails.getCartSummary().getProducts().isEmpty()) {
                    // cart is empty
                    findViewById(R.id.emptyCartLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.continueShoppingBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), HomePagerActivity.class);
                            // CLEAR_TOP returns to an existing home screen in the task instead of
                            // stacking another one on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });

                    findViewById(R.id.showWishListBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), WishListActivity.class);
                            // REORDER_TO_FRONT brings an existing wishlist screen forward rather
                            // than creating a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                    });
                } else {

                    findViewById(R.id.cartLayout).setVisibility(View.VISIBLE);

                    findViewById(R.id.addFromWishList).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent wishListIntent = new Intent(getBaseContext(), WishListActivity.class);
                            wishListIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(wishListIntent);
                        }
                    });

                    // voucher link
                    final TextView voucherLink = (TextView) findViewById(R.id.voucherLink);
                    final LinearLayout voucherLayout = (LinearLayout) findViewById(R.id.voucherLayout);

                    // Tapping the link toggles the voucher entry panel between shown and hidden.
                    voucherLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (voucherLayout.getVisibility() == View.GONE) {
                                voucherLayout.setVisibility(View.VISIBLE);
                            } else {
                                voucherLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Products are built before totals, and both read the cartDetails field
                    // assigned at the top of this callback.
                    buildProductsTableLayout();

                    try {
                        // If building the totals throws, the activity finishes and restarts with
                        // its original intent, and the new instance fetches the cart again in its
                        // own onResume.
                        buildTotalsTableLayout();
                    } catch (Exception e) {

                        // for some reason if the above method crashes, handle it by refreshing the activity
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }

                    final Button proceedToCheckoutBtn = (Button) findViewById(R.id.proceedToCheckoutBtn);
                    // Re-enabled on every rebuild because a tap disables it, so each refresh makes
                    // it usable again.
                    proceedToCheckoutBtn.setEnabled(true);
                    proceedToCheckoutBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // this will prevent multiple taps
                            proceedToCheckoutBtn.setEnabled(false);

                            proceedToCheckout();
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                stopAllProgressBars();
                handleRetrofitError(retrofitError);
            }
        });
    }

    // checks if the cart is still valid with active products, available for order, and stock available
    private boolean isCartValid() {

        // Stops at the first failing product, so the flag set below reflects that product only.
        for (CartProduct cartProduct : cartDetails.getCartSummary().getProducts()) {

            // A product fails if it is inactive, not orderable or over its order limit, or if
            // out-of-stock ordering is not allowed and its stock is short. For example, allowOosp
            // 0, stock 1 and 2 in the cart fails, while allowOosp 1 passes whatever the stock.
            if ((cartProduct.getActive() == 0 || cartProduct.getAvailableForOrder() == 0 || cartProduct.isAllowedLimitExhausted() || (cartProduct.getAllowOosp() != 1 && cartProduct.getStockQuantity() < cartProduct.getCartQuantity()))) {

                hasProductWithExhaustedLimit = cartProduct.isAllowedLimitExhausted();
                return false;
            }
        }

        // An empty product list also returns true.
        return true;
    }

    /**
     * Moves a product by adding it to the wishlist and then, only if that succeeds, removing it
     * from the cart with the wishlist flag set. A customer that is not valid gets a login prompt
     * before any request is sent.
     */
    private void moveProductToWishlist(final CartProduct cartProduct) {

        if (!GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())) {
            Snackbar.make(this.findViewById(android.R.id.content), "Please login to add to wishlist", Snackbar.LENGTH_LONG).show();
            return;
        }

        showProgressHUD(false);
        // The removal is chained inside this success callback, so a failed wishlist call leaves
        // the cart untouched.
        HttpService.getInstance().addRemoveFromWishList(cartProduct.getProductId(), 0, new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse genericResponse, Response response) {

                hideProgressHUD();
                removeProductFromCart(cartProduct, true);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                hideProgressHUD();
                handleRetrofitError(retrofitError);
            }
        });
    }

    /**
     * Checkout gate: an invalid cart gets a toast, a customer that is not valid is sent to phone
     * login, and a valid customer logs begin-checkout events and opens address selection with the
     * current cart.
     */
    private void proceedToCheckout() {

        // checks if all products in the cart are still valid with stock present
        if (isCartValid()) {

            if (!GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())) {
                SharedPreferences sharedPreferences = HttpService.getInstance().getSharedPreferences();
                // Records in shared preferences that this login began at checkout, then opens
                // phone login. When the user comes back, onResume refetches the cart.
                sharedPreferences.edit().putBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", true).apply();

                Intent loginIntent = new Intent(getBaseContext(), PhoneLoginActivity.class);
                loginIntent.putExtra("CHILD", true);
                startActivity(loginIntent);

            } else {

                // Firebase Analytics
                Bundle paramsBeginCheckout = new Bundle();
                // Both analytics events report the cart's total price in INR; the Facebook event
                // also carries the cart's item count.
                paramsBeginCheckout.putDouble(FirebaseAnalytics.Param.VALUE, cartDetails.getCartSummary().getTotalPrice());
                paramsBeginCheckout.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
                getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, paramsBeginCheckout);

                // Facebook Analytics
                Bundle paramsInitiatedCheckout = new Bundle();
                paramsInitiatedCheckout.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                paramsInitiatedCheckout.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, cartDetails.getCount());
                paramsInitiatedCheckout.putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, 0);
                paramsInitiatedCheckout.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "INR");

                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, cartDetails.getCartSummary().getTotalPrice(), paramsInitiatedCheckout);

                Intent selectAddressIntent = new Intent(getBaseContext(), SelectAddressActivity.class);
                // The whole cart is passed as an intent extra, so CartDetails must be Serializable
                // or Parcelable.
                selectAddressIntent.putExtra("CART", cartDetails);
                startActivity(selectAddressIntent);
            }
        } else {
            // The exhausted-limit message takes priority; every other failure is reported as a
            // stock problem.
            if (hasProductWithExhaustedLimit) {
                Toast.makeText(getBaseContext(), "You already have pending orders for one or more products. Please remove the highlighted product(s) to proceed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), "Some of the products in your cart are not longer in stock. Please try reducing the quantity or removing the product from cart", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends a cart update with wrap set to 1 and gift set to 0, shows the first server error or a
     * success note, and then refetches the cart.
     */
    private void removeGiftWrap() {

        RequestCartUpdate requestCartUpdate = new RequestCartUpdate();

        requestCartUpdate.setWrap(1);
        requestCartUpdate.setGift(0);

        showProgressHUD(false);
        HttpService.getInstance().updateCart(requestCartUpdate, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails updatedCartDetails, Response response) {

                hideProgressHUD();
                cartDetails = updatedCartDetails;

                // The server can answer successfully but list errors in the body; only the first
                // one is shown, and the cart is refetched either way.
                if (!updatedCartDetails.getErrors().isEmpty()) {
                    Snackbar.make(CartActivity.this.findViewById(android.R.id.content), updatedCartDetails.getErrors().get(0), Snackbar.LENGTH_LONG).show();
                } else {
                    // show success notification
                    Snackbar.make(CartActivity.this.findViewById(android.R.id.content), "Gift wrapping removed", Snackbar.LENGTH_LONG).show();
                }

                getCartAndBuildViews();
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                hideProgressHUD();
                handleRetrofitError(retrofitError);
            }
        });
    }

    /**
     * Deletes one product and combination line from the cart; movingToWishList only chooses the
     * success text.
     */
    private void removeProductFromCart(final CartProduct cartProduct, final boolean movingToWishList) {

        final RequestCartUpdate requestCartUpdate = new RequestCartUpdate();

        requestCartUpdate.setDelete(1);
        requestCartUpdate.setProductId(cartProduct.getProductId());
        requestCartUpdate.setCombinationId(cartProduct.getCombinationId());

        showProgressHUD(false);
        HttpService.getInstance().updateCart(requestCartUpdate, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails updatedCartDetails, Response response) {

                hideProgressHUD();
                cartDetails = updatedCartDetails;

                if (!updatedCartDetails.getErrors().isEmpty()) {
                    Snackbar.make(CartActivity.this.findViewById(android.R.id.content), updatedCartDetails.getErrors().get(0), Snackbar.LENGTH_LONG).show();
                } else {
                    if (movingToWishList) {
                        // show success notification
                        Snackbar.make(CartActivity.this.findViewById(android.R.id.content), "Product moved to wishlist", Snackbar.LENGTH_LONG).show();
                    } else {
                        // show success notification
                        Snackbar.make(CartActivity.this.findViewById(android.R.id.content), "Product removed", Snackbar.LENGTH_LONG).show();
                    }
                }

                // Firebase Analytics
                Bundle paramsRemoveFromCart = new Bundle();
                // The removal event is logged even when the response listed errors, using the
                // product as it was before the update.
                paramsRemoveFromCart.putString(FirebaseAnalytics.Param.ITEM_ID, cartProduct.getProductId() + "");
                paramsRemoveFromCart.putString(FirebaseAnalytics.Param.ITEM_NAME, cartProduct.getName());
                paramsRemoveFromCart.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, cartProduct.getCategory());
                paramsRemoveFromCart.putDouble(FirebaseAnalytics.Param.PRICE, cartProduct.getPriceWithTax());
                paramsRemoveFromCart.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
                getFirebaseAnalytics().logEvent("remove_from_cart", paramsRemoveFromCart);

                // Refetching rather than rebuilding from updatedCartDetails also reruns the
                // pincode lookup.
                getCartAndBuildViews();
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                hideProgressHUD();
                handleRetrofitError(retrofitError);
            }
        });
    }

    /**
     * Turns an absolute quantity choice into a relative change. The request carries the size of
     * the difference and, when reducing, the operation "down". For example, 3 in the cart and 1
     * chosen gives diff -2, so quantity 2 with "down"; choosing 5 gives quantity 2 with no
     * operation set.
     */
    private void updateProductQuantity(final CartProduct cartProduct, int quantity) {

        RequestCartUpdate requestCartUpdate = new RequestCartUpdate();

        requestCartUpdate.setAdd(1);
        requestCartUpdate.setProductId(cartProduct.getProductId());
        requestCartUpdate.setCombinationId(cartProduct.getCombinationId());

        int diff = quantity - cartProduct.getCartQuantity();
        requestCartUpdate.setQuantity(Math.abs(diff));
        // Choosing the current quantity sends nothing and shows no progress indicator.
        if (diff == 0) {
            Log.d(getTagName(), "SAME QUANTITY SELECTED");
            return;
        } else if (diff < 0) {
            requestCartUpdate.setOpertion("down");
        }

        showProgressHUD(false);
        HttpService.getInstance().updateCart(requestCartUpdate, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails updatedCartDetails, Response response) {

                hideProgressHUD();
                cartDetails = updatedCartDetails;

                if (!updatedCartDetails.getErrors().isEmpty()) {
                    Snackbar.make(CartActivity.this.findViewById(android.R.id.content), updatedCartDetails.getErrors().get(0), Snackbar.LENGTH_LONG).show();
                }

                getCartAndBuildViews();
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                hideProgressHUD();
                handleRetrofitError(retrofitError);
            }
        });
    }

    /**
     * Handler for the pincode button, driven by its label. Change reopens the entry field and
     * resets the prompt text; any other label validates the typed pincode, saves it and reruns the
     * delivery lookup. The view argument is used only for its window token to hide the keyboard.
     */
    public void checkCartPincode(View view) {

        TextView checkPincodeText = (TextView) findViewById(R.id.checkPincodeText);
        EditText pincodeEditText = (EditText) findViewById(R.id.pincode);
        Button checkPincodeBtn = (Button) findViewById(R.id.checkPincodeBtn);
        // The button label is the only mode state, and a successful lookup sets it to Change.
        if ("Change".equals(checkPincodeBtn.getText().toString())) {
            checkPincodeBtn.setText("Check");
            pincodeEditText.setVisibility(View.VISIBLE);
            checkPincodeText.setText(R.string.checkPincode);
        } else {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            String pincode = pincodeEditText.getText().toString();

            // Rejects anything but six digits that are not all zeros, e.g. "000000" or "12345"
            // shows the toast.
            if (TextUtils.isEmpty(pincode) || pincode.length() != 6 || !pincode.matches("[0-9]{6}") || Integer.parseInt(pincode) == 0) {
                Toast.makeText(this, "Please enter valid pincode", Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferences sharedPreferences = HttpService.getInstance().getSharedPreferences();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("PREFERENCE_PINCODE", pincode);
                // Saved before the lookup because checkAndSetPincodeDetails reads the pincode from
                // shared preferences, not from the field.
                editor.apply();

                checkAndSetPincodeDetails();
            }
        }
    }
}
