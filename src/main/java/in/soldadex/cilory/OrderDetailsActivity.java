/*
 * Shows one order fetched from the server and lets the user cancel it or pick items to return.
 * onCreate keeps only the order id from the launching intent, and onResume calls getOrderDetails
 * on every resume; its success callback fills the header, state badge, address, totals and product
 * rows, and stores the order in orderWithDetails for the cancel path. The return switch redraws
 * the rows through buildProductsLayout, and the rows the user marks travel inside the OrderDetails
 * sent to ReturnItemsActivity under request code 1. Cancelling runs a confirm dialog, then
 * showRefundOptionDialog, then cancelOrder, which fetches the order again on success.
 */
package in.soldadex.cilory;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.Address;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.model.json.Order;
import in.soldadex.cilory.model.json.OrderDetails;
import in.soldadex.cilory.model.json.OrderReturn;
import in.soldadex.cilory.model.json.OrderReturnDetail;
import in.soldadex.cilory.model.json.OrderRow;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderDetailsActivity extends BaseActivity {

    /**
     * Shared dialog builder created once in onCreate and reused by every return-quantity picker;
     * each use sets the title and item list again before create, so the previous row's list is
     * replaced.
     */
    private AlertDialog.Builder builder;
    /**
     * Taken from the ORDER extra in onCreate; it is the only input getOrderDetails sends to the
     * server.
     */
    private int orderId;
    /**
     * Replaced on each successful fetch. The cancel and refund methods dereference it without a
     * check, but they are only reached from the cancel button wired up inside that same success
     * callback, so it is set by then.
     */
    private Order orderWithDetails;

    /**
     * Rebuilds the product rows from scratch on each call, so toggling the return switch redraws
     * the whole list. When returnMode is true, every row gets an unchecked checkbox and loses an
     * earlier selection, and the "return items" button is shown.
     */
    private void buildProductsLayout(final OrderDetails orderDetails, boolean returnMode) {
        // This local shadows the field, so the listeners created below capture the order from the
        // orderDetails argument, not whatever the field holds when they fire.
        Order orderWithDetails = orderDetails.getOrder();
        LinearLayout orderProductListLayout = (LinearLayout) findViewById(R.id.orderProductsLayout);
        // The list is rebuilt on every switch toggle and refetch, so old rows must go first or
        // they would be duplicated.
        orderProductListLayout.removeAllViews();

        // Counts rows so that every row except the last gets a bottom border.
        int index = 0;
        final SwitchCompat returnSwitch = (SwitchCompat) findViewById(R.id.returnSwitch);
        for (final OrderRow orderRow : orderWithDetails.getOrderRows()) {
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_order_product, null);

            AppCompatCheckBox checkbox = (AppCompatCheckBox) layout.findViewById(R.id.checkbox);
            // Entering return mode clears selectedForReturn on the OrderRow models themselves, and
            // those same objects are later sent to ReturnItemsActivity, so an earlier selection
            // never carries into a new one.
            if (returnMode) {
                checkbox.setChecked(false);
                orderRow.setSelectedForReturn(false);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                checkbox.setVisibility(View.GONE);
            }
            final TextView returnQtyBtn = (TextView) layout.findViewById(R.id.returnQtyBtn);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Returnable quantity is ordered minus already returned minus the
                        // quantities in every return request for this row. Example: 5 ordered, 1
                        // returned, a pending request for 2, gives 5 - 1 - 2 = 2. The full amount
                        // is preselected, and a picker is offered only when more than one item
                        // could be returned.
                        int returnableQuantity = orderRow.getProductQuantity() - orderRow.getProductQuantityReturn();
                        for (OrderReturn orderReturn : orderWithDetails.getOrderReturns()) {
                            for (OrderReturnDetail orderReturnDetail : orderReturn.getOrderReturnDetails()) {
                                if (orderRow.getId() == orderReturnDetail.getOrderDetailId()) {
                                    returnableQuantity -= orderReturnDetail.getQuantity();
                                }
                            }
                        }
                        orderRow.setSelectedForReturn(true);
                        orderRow.setQuantitySelectedForReturn(returnableQuantity);
                        if (returnableQuantity > 1) {
                            returnQtyBtn.setText(returnableQuantity + " items would be returned. Change?");
                            returnQtyBtn.setVisibility(View.VISIBLE);
                            // Picker labels run from 1 up to the returnable quantity. Example: 3
                            // gives {"1", "2", "3"}, because ++i stores i + 1 at index i; the loop
                            // has no increment clause since the body advances i.
                            final String quantities[] = new String[returnableQuantity];
                            for (int i = 0; i < returnableQuantity; ) {
                                quantities[i] = String.valueOf(++i);
                            }
                            returnQtyBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The shared builder gets its title and items again on each
                                    // click, so the dialog always lists this row's quantities.
                                    builder.setTitle("Select Return Quantity")
                                            .setItems(quantities, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The label at position which is which + 1, so
                                                    // parsing it gives the chosen count directly.
                                                    Integer quantity = Integer.valueOf(quantities[which]);
                                                    orderRow.setQuantitySelectedForReturn(quantity);
                                                    returnQtyBtn.setText(quantities[which] + (quantity == 1 ? " item " : " items ") + "would be returned. Change?");
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        }
                    } else {
                        // Unchecking clears only the selected flag; quantitySelectedForReturn
                        // keeps its last value, and it is set again the next time the box is
                        // checked.
                        orderRow.setSelectedForReturn(false);
                        returnQtyBtn.setVisibility(View.GONE);
                    }
                }
            });

            final ImageView productImage = (ImageView) layout.findViewById(R.id.productImage);

            // The same URL is handed to ProductDetailsActivity when the row is tapped outside
            // return mode.
            final String imageUrl = GeneralUtils.getImageUrl(orderRow.getProductImageId(), "large_default", orderRow.getLinkRewrite());
            // This runs inside a network callback that can arrive after the activity has closed,
            // and Glide will not start a load for a destroyed activity, so the load is skipped
            // then.
            if (!isFinishing() && !isDestroyed()) {
                Glide.with(this)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(productImage);
            }

            ((TextView) layout.findViewById(R.id.productName)).setText(orderRow.getProductName());
            ((TextView) layout.findViewById(R.id.productDetail)).setText("₹" + orderRow.getUnitPriceTaxIncl() + " x " + orderRow.getProductQuantity() + " = ₹" + orderRow.getTotalPriceTaxIncl());
            TextView returnStatus = (TextView) layout.findViewById(R.id.returnStatus);
            // Return status has three cases: fully returned shows "Returned" and locks the
            // checkbox; partly returned shows the count, e.g. "Returned (1)"; otherwise any return
            // requests for the row are shown below.
            if (orderRow.getProductQuantity() == orderRow.getProductQuantityReturn()) {
                returnStatus.setText("Returned");
                returnStatus.setVisibility(View.VISIBLE);
                checkbox.setEnabled(false);
            } else if (orderRow.getProductQuantityReturn() > 0 && orderRow.getProductQuantityReturn() < orderRow.getProductQuantity()) {
                returnStatus.setText("Returned (" + orderRow.getProductQuantityReturn() + ")");
                returnStatus.setVisibility(View.VISIBLE);
            } else {
                // no completed return for this product; show the state of any return requests for it
                int returnedQuantity = 0;
                for (OrderReturn orderReturn : orderWithDetails.getOrderReturns()) {
                    for (OrderReturnDetail orderReturnDetail : orderReturn.getOrderReturnDetails()) {
                        if (orderRow.getId() == orderReturnDetail.getOrderDetailId()) {
                            // Each matching request overwrites the label, so the state of the last
                            // matching request is the one shown.
                            returnStatus.setText(orderReturn.getState());
                            returnStatus.setVisibility(View.VISIBLE);
                            returnedQuantity += orderReturnDetail.getQuantity();
                        }
                    }
                }
                // When the requested quantities add up to the whole ordered quantity, nothing is
                // left to return, so the checkbox is locked. Example: 2 ordered with two requests
                // of 1 each.
                if (orderRow.getProductQuantity() == returnedQuantity) {
                    checkbox.setEnabled(false);
                }
            }
            if (index < orderWithDetails.getOrderRows().size() - 1) {
                layout.setBackgroundResource(R.drawable.border_bottom);
            }

            // check if item is returnable
            if (!orderRow.isReturnable()) {
                layout.findViewById(R.id.productNotReturnable).setVisibility(View.VISIBLE);
                // A non-returnable row stays locked even if the status checks above left its
                // checkbox enabled.
                checkbox.setEnabled(false);
            }

            // The pickup link is shown only when the row has a tracking URL, and it opens that URL
            // in whatever app handles ACTION_VIEW.
            if (!TextUtils.isEmpty(orderRow.getPickupTrackingUrl())) {
                View pickupTrackingLayout = layout.findViewById(R.id.pickupTrackingUrl);
                pickupTrackingLayout.setVisibility(View.VISIBLE);
                pickupTrackingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent pickupTrackingIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(orderRow.getPickupTrackingUrl()));
                        startActivity(pickupTrackingIntent);
                    }
                });
            }


            // The switch is read at click time rather than using returnMode. In return mode a tap
            // toggles an enabled checkbox, which runs its listener; otherwise it opens the product
            // page with only the id and image URL filled in.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (returnSwitch.isChecked()) {
                        if (checkbox.isEnabled()) {
                            checkbox.setChecked(!checkbox.isChecked());
                        }
                    } else {
                        Intent intent = new Intent(OrderDetailsActivity.this, ProductDetailsActivity.class);
                        intent.putExtra("PRODUCT_ID", orderRow.getProductId());
                        intent.putExtra("PRODUCT_NAME", "");
                        intent.putExtra("PRODUCT_PRICE", "");
                        intent.putExtra("PRODUCT_IMAGE_URL", imageUrl);
                        intent.putExtra("SEARCH_QUERY", "");
                        startActivity(intent);
                    }
                }
            });

            index++;

            orderProductListLayout.addView(layout);
        }
        // The return button's listener is set again on each rebuild, so it always captures the
        // latest orderDetails and rows.
        View returnItemsButton = findViewById(R.id.returnItemsBtn);
        if (returnMode) {
            returnItemsButton.setVisibility(View.VISIBLE);
        } else {
            returnItemsButton.setVisibility(View.GONE);
        }
        returnItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Submitting needs at least one row with selectedForReturn set.
                boolean canReturn = false;
                for (OrderRow orderRow : orderWithDetails.getOrderRows()) {
                    if (orderRow.isSelectedForReturn()) {
                        canReturn = true;
                    }
                }
                if (canReturn) {
                    // Turning the switch off redraws the list with returnMode false, and that path
                    // never touches selectedForReturn, so the selection is still on the rows when
                    // orderDetails goes into the intent.
                    returnSwitch.setChecked(false);
                    Intent intent = new Intent(OrderDetailsActivity.this, ReturnItemsActivity.class);
                    intent.putExtra("ORDER_DETAILS", orderDetails);
                    // Request code 1 is the one onActivityResult checks for the return
                    // confirmation.
                    startActivityForResult(intent, 1);
                } else {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please select an item for return", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }


            }
        });

    }


    /**
     * An empty refundOption is sent for cash-on-delivery orders. When the server sends back no
     * errors, the details are fetched again so the new state is shown. Otherwise only the first
     * error message is shown, and the cancel button is enabled again for another try.
     */
    private void cancelOrder(String refundOption) {
        showProgressHUD(false);
        HttpService.getInstance().cancelOrder(orderWithDetails.getId(), refundOption, new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse response, Response response2) {
                // The progress HUD from showProgressHUD is hidden on both the success and failure
                // paths.
                hideProgressHUD();
                if (response.getErrors().isEmpty()) {
                    Toast.makeText(getBaseContext(), "Order canceled", Toast.LENGTH_SHORT).show();
                    getOrderDetails();
                } else {
                    findViewById(R.id.cancelOrderButton).setEnabled(true);
                    Toast.makeText(getBaseContext(), response.getErrors().get(0), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                findViewById(R.id.cancelOrderButton).setEnabled(true);
                // A network failure also turns the cancel button back on, and handleRetrofitError
                // is left to report the error.
                handleRetrofitError(error);
            }
        });
    }

    /**
     * Fetches the order by orderId and redraws the whole screen from the response; on failure it
     * only stops the progress bars and passes the error on. It runs on every onResume and after a
     * successful cancel, so the screen always shows fresh server data.
     */
    private void getOrderDetails() {
        HttpService.getInstance().getOrderDetails(orderId, new Callback<OrderDetails>() {
            @Override
            public void success(final OrderDetails orderDetails, Response response) {
                stopAllProgressBars();
                // Content stays hidden until the first response, so the user never sees empty
                // fields.
                findViewById(R.id.contentView).setVisibility(View.VISIBLE);

                orderWithDetails = orderDetails.getOrder();

                ((TextView) findViewById(R.id.orderDetailsHeading)).setText("Your order #" + orderWithDetails.getId() + " was placed on " + orderWithDetails.getDate());

                TextView orderStateText = (TextView) findViewById(R.id.orderState);
                // An empty state hides the badge. A non-empty color is passed to Color.parseColor,
                // so it must be in a form that method accepts, such as "#RRGGBB".
                if (TextUtils.isEmpty(orderWithDetails.getOrderState())) {
                    orderStateText.setVisibility(View.GONE);
                } else {
                    orderStateText.setText(orderWithDetails.getOrderState().toUpperCase());
                    String strokeColor = orderWithDetails.getColor();
                    if (!TextUtils.isEmpty(strokeColor)) {
                        GradientDrawable border = new GradientDrawable();
                        border.setColor(Color.parseColor(strokeColor));
                        border.setCornerRadius(3);
                        orderStateText.setBackgroundDrawable(border);
                    }
                    orderStateText.setVisibility(View.VISIBLE);
                }

                ((TextView) findViewById(R.id.orderPaymentMode)).setText(orderWithDetails.getPayment());

                final LinearLayout cancelOrderButton = (LinearLayout) findViewById(R.id.cancelOrderButton);
                // Hidden first so that a refetch after a cancel hides the button once the order is
                // no longer cancelable.
                cancelOrderButton.setVisibility(View.GONE);
                if (orderWithDetails.isCancelable()) {
                    cancelOrderButton.setVisibility(View.VISIBLE);
                    cancelOrderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button stays disabled while the dialogs are open. Declining or
                            // dismissing here, or choosing Cancel in the refund dialog, turns it
                            // back on.
                            cancelOrderButton.setEnabled(false);
                            // A fresh builder is used here, not the shared field, so the
                            // return-quantity pickers cannot alter this dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailsActivity.this);
                            builder.setMessage("Are you sure, you want to cancel this order?")
                                    .setTitle("Cancel Order")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // OK leaves the button disabled;
                                            // showRefundOptionDialog either cancels at once for
                                            // cash on delivery or opens the refund dialog.
                                            showRefundOptionDialog();
                                        }
                                    })
                                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            cancelOrderButton.setEnabled(true);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            cancelOrderButton.setEnabled(true);
                                        }
                                    });
                            builder.create().show();
                        }
                    });
                }

                View trackShipmentButton = findViewById(R.id.trackShipmentButton);
                if (!TextUtils.isEmpty(orderWithDetails.getTrackingUrl())) {
                    trackShipmentButton.setVisibility(View.VISIBLE);
                    trackShipmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(orderWithDetails.getTrackingUrl()));
                            startActivity(intent);
                        }
                    });
                }

                // write review
                findViewById(R.id.writeReviewButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reviews need a valid logged-in customer; others only get a toast.
                        if (GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())) {
                            // A single-product order goes straight to WriteReviewActivity with the
                            // product's id, name, link rewrite and a one-entry image list. Orders
                            // with more products open OrderReviewsActivity instead.
                            if (orderWithDetails.getOrderRows().size() == 1) {
                                OrderRow orderRow = orderWithDetails.getOrderRows().get(0);
                                Intent intent = new Intent(getApplicationContext(), WriteReviewActivity.class);
                                intent.putExtra("PRODUCT_ID", orderRow.getProductId());
                                // pass the image already known from the order details
                                ArrayList<Image> images = new ArrayList<Image>();
                                Image image = new Image();
                                image.setImageId(orderRow.getProductImageId());
                                images.add(image);
                                intent.putExtra("PRODUCT_IMAGES", images);
                                intent.putExtra("LINK_REWRITE", orderRow.getLinkRewrite());
                                intent.putExtra("PRODUCT_NAME", orderRow.getProductName());
                                startActivity(intent);
                            } else {
                                // order has multiple products
                                Intent intent = new Intent(getApplicationContext(), OrderReviewsActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(OrderDetailsActivity.this, "Please login to post a review", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                // show address
                Address deliveryAddress = orderWithDetails.getDeliveryAddress();
                ((TextView) findViewById(R.id.addressName)).setText(deliveryAddress.getFullname());
                ((TextView) findViewById(R.id.addressLine)).setText(deliveryAddress.getAddress1());
                ((TextView) findViewById(R.id.addressLine2)).setText(deliveryAddress.getCity() + ", " + deliveryAddress.getState() + ", " + deliveryAddress.getPostcode());
                ((TextView) findViewById(R.id.phone)).setText("Phone: " + deliveryAddress.getPhone());

                // The first build uses the switch's current state, so a refetch on resume keeps
                // return mode on if it was on. The listener is attached afterwards, so this build
                // does not run twice.
                buildProductsLayout(orderDetails, ((SwitchCompat) findViewById(R.id.returnSwitch)).isChecked());

                // show return layout
                SwitchCompat returnSwitch = (SwitchCompat) findViewById(R.id.returnSwitch);
                // Replaced on every fetch, so toggling always rebuilds from the newest
                // orderDetails.
                returnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        buildProductsLayout(orderDetails, isChecked);
                    }
                });

                // delivered and returnable
                if (!TextUtils.isEmpty(orderWithDetails.getOrderState()) && "delivered".equals(orderWithDetails.getOrderState().toLowerCase())
                        && orderWithDetails.isReturnable() && orderWithDetails.hasReturnableProducts()) {
                    // State is compared case-insensitively against "delivered". The switch appears
                    // only when both the order and at least one product are returnable; the two
                    // checks below cover the other delivered cases.
                    findViewById(R.id.returnSwitchLayout).setVisibility(View.VISIBLE);
                }

                // delivered and not returnable
                if (!TextUtils.isEmpty(orderWithDetails.getOrderState()) && "delivered".equals(orderWithDetails.getOrderState().toLowerCase()) && !orderWithDetails.isReturnable()) {
                    // Both not-returnable cases share this label and differ only in the text.
                    TextView returnWindowClosedLabel = (TextView) findViewById(R.id.returnWindowClosed);
                    returnWindowClosedLabel.setText("Return window closed on " + orderWithDetails.getReturnCloseDate());
                    returnWindowClosedLabel.setVisibility(View.VISIBLE);
                }

                // delivered and returnable but no returnable products
                if (!TextUtils.isEmpty(orderWithDetails.getOrderState()) && "delivered".equals(orderWithDetails.getOrderState().toLowerCase())
                        && orderWithDetails.isReturnable() && !orderWithDetails.hasReturnableProducts()) {
                    TextView returnWindowClosedLabel = (TextView) findViewById(R.id.returnWindowClosed);
                    returnWindowClosedLabel.setText("You cannot return items from this order");
                    returnWindowClosedLabel.setVisibility(View.VISIBLE);
                }

                // Product Cost
                ((TextView) findViewById(R.id.orderSubtotal)).setText("₹" + Math.round(orderWithDetails.getTotalProductsWithTax()));

                // Discounts
                int discount = Math.round(orderWithDetails.getTotalDiscounts());
                // Amounts are rounded to whole rupees before the check. Example: a discount of
                // 49.6 shows as "- ₹50", while 0.4 rounds to 0 and keeps the row hidden.
                if (discount > 0) {
                    findViewById(R.id.orderDiscountsRow).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.orderDiscounts)).setText("- ₹" + discount);
                }

                // Gift Wrapping
                int wrapping = Math.round(orderWithDetails.getTotalWrapping());
                if (wrapping > 0) {
                    findViewById(R.id.orderGiftWrapRow).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.orderGiftWrap)).setText("₹" + wrapping);
                }

                // Shipping
                TextView shippingCostLabel = (TextView) findViewById(R.id.orderShipping);
                int shippingCost = Math.round(orderWithDetails.getTotalShipping());
                // Shipping below 0.5 rounds to 0 and is shown as "FREE".
                if (shippingCost == 0) {
                    shippingCostLabel.setText("FREE");
                } else {
                    shippingCostLabel.setText("₹" + shippingCost);
                }

                // Total
                ((TextView) findViewById(R.id.orderTotal)).setText("₹" + Math.round(orderWithDetails.getTotalPaid()));

            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the content view stays as it was, and only the progress bars are
                // stopped.
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
    }

    /**
     * True for cash-on-delivery or wallet payments, and false while no order has been loaded.
     */
    private boolean refundToWalletOnly() {
        return ((orderWithDetails != null) && (orderWithDetails.getPayment().startsWith("Cash on delivery") || orderWithDetails.isWalletPayment()));
    }

    private void showRefundOptionDialog() {
        // Cash on delivery is recognised by the payment label's prefix, so the refund choice is
        // skipped and an empty option is sent.
        if (orderWithDetails.getPayment().startsWith("Cash on delivery")) {
            // cash on delivery orders are canceled without asking for a refund option
            cancelOrder("");
        } else {
            // At this point cash on delivery is already handled, so this is true only for wallet
            // payments, which switch the dialog to the refundOptions2 list.
            final boolean refundToWalletOnly = refundToWalletOnly();

            String refundOptions[] = getResources().getStringArray(R.array.refundOptions);
            if (refundToWalletOnly) {
                refundOptions = getResources().getStringArray(R.array.refundOptions2);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Refund Option");

            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_refund_option, null);
            builder.setView(dialogView);

            final AppCompatSpinner refundOptionsSpinner = (AppCompatSpinner) dialogView.findViewById(R.id.refundOptions);
            ArrayAdapter<String> refundOptionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, refundOptions);
            refundOptionsSpinner.setAdapter(refundOptionsAdapter);
            refundOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final View cancelOrderButton = findViewById(R.id.cancelOrderButton);

            // The dialog cannot be dismissed by back or an outside tap. The positive button gets
            // no listener here because its click is replaced after showing.
            builder.setCancelable(false)
                    .setPositiveButton("OK", null)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cancelOrderButton.setEnabled(true);
                            dialog.cancel();
                        }
                    });
            final AlertDialog alertDialog = builder.create();
            // AlertDialog closes itself when a button's built-in listener runs. Replacing the
            // positive button's listener once the dialog is shown keeps it open when no refund
            // option is picked.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(final DialogInterface dialog) {

                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String refundOption = "wallet";
                            // Position 0 is treated as an unselected prompt, position 1 as wallet,
                            // and any other as source. Wallet-only orders always send "wallet"
                            // whatever the spinner shows.
                            if (!refundToWalletOnly && refundOptionsSpinner.getSelectedItemPosition() == 0) {
                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please select a refund option", Snackbar.LENGTH_LONG);
                                snackbar.show();
                                refundOptionsSpinner.requestFocus();
                                return;
                            } else if (refundToWalletOnly || refundOptionsSpinner.getSelectedItemPosition() == 1) {
                                refundOption = "wallet";
                            } else {
                                refundOption = "source";
                            }
                            cancelOrder(refundOption);
                            // The cancel button stays disabled; cancelOrder turns it back on only
                            // when the request fails or returns errors.
                            dialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }
    }

    @Override
    protected String getGAScreenName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    /**
     * Result code 2 from ReturnItemsActivity, under request code 1, only shows a confirmation.
     * onResume runs after this and fetches the order again, so the new return state appears
     * without a refetch here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 2) {
                new AlertDialog.Builder(this)
                        .setTitle("Returns")
                        .setMessage("Your return request has been registered successfully.\n")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        showMenuIcons = false;

        super.onCreate(savedInstanceState);

        builder = new AlertDialog.Builder(this);

        // The caller must put a serializable Order under ORDER. Only its id is kept, and the full
        // details always come from the server.
        Order order = (Order) getIntent().getSerializableExtra("ORDER");
        Log.d(getTagName(), "order.id: " + order.getId());
        orderId = order.getId();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching on every resume also refreshes the screen after returning from returns, reviews
        // or product pages.
        getOrderDetails();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_order_details;
    }
}
