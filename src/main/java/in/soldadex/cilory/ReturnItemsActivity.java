/*
 * Collects a return request for an order's items and sends it to the server. onCreate reads the
 * OrderDetails extra, puts a "Select" entry in front of the return reasons, fills the reason and
 * refund-option spinners, and wires the request button. The button checks the reason, the refund
 * option and the details in that order. It then builds a RequestOrderReturn from the rows marked
 * for return and posts it through HttpService. On a reply with an empty error list it sets result
 * 2 and finishes; otherwise it shows the first error.
 */
package in.soldadex.cilory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Order;
import in.soldadex.cilory.model.json.OrderDetails;
import in.soldadex.cilory.model.json.OrderReturnReason;
import in.soldadex.cilory.model.json.OrderReturnRow;
import in.soldadex.cilory.model.json.OrderRow;
import in.soldadex.cilory.model.json.RequestOrderReturn;
import in.soldadex.cilory.service.HttpService;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReturnItemsActivity extends BaseActivity {
    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    /**
     * Orders whose payment text starts with "Cash on delivery", or that were paid by wallet, give
     * true here. That result picks the second option list, skips the refund-option check and fixes
     * the refund option to "wallet".
     */
    private boolean refundToWalletOnly(Order order) {
        return order.getPayment().startsWith("Cash on delivery") || order.isWalletPayment();
    }

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_return_items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so its value is already in place while the base onCreate
        // runs.
        setupAsChild = true;
        super.onCreate(savedInstanceState);
        stopAllProgressBars();
        // The caller must put an OrderDetails under ORDER_DETAILS, because the next line reads the
        // order from it.
        OrderDetails orderDetails = (OrderDetails) getIntent().getSerializableExtra("ORDER_DETAILS");
        final Order order = orderDetails.getOrder();

        final boolean refundToWalletOnly = refundToWalletOnly(order);


        final List<OrderReturnReason> orderReturnReasons = orderDetails.getOrderReturnReasons();
        OrderReturnReason reason = new OrderReturnReason();
        reason.setValue("Select");
        // Inserts a "Select" placeholder at index 0 of the list held by orderDetails. The spinner
        // shows this same list, so a spinner position is also the reason's index in it.
        orderReturnReasons.add(0, reason);
        final AppCompatSpinner reasonsSpinner = (AppCompatSpinner) findViewById(R.id.reasons);
        ArrayAdapter<OrderReturnReason> dataAdapter = new ArrayAdapter<>(ReturnItemsActivity.this, android.R.layout.simple_spinner_item, orderReturnReasons);
        reasonsSpinner.setAdapter(dataAdapter);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // For wallet-only orders, refundOptions2 replaces the usual list and the wallet note is
        // shown at once, since the user makes no refund choice.
        String[] items = getResources().getStringArray(R.array.refundOptions);
        if (refundToWalletOnly) {
            items = getResources().getStringArray(R.array.refundOptions2);
            findViewById(R.id.refundWallet).setVisibility(View.VISIBLE);
        }
        final AppCompatSpinner refundOptionsSpinner = (AppCompatSpinner) findViewById(R.id.refundOptions);
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(ReturnItemsActivity.this, android.R.layout.simple_spinner_item, items);
        refundOptionsSpinner.setAdapter(dataAdapter2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        refundOptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is taken as the wallet option and any position past 1 as refund to
                // source; position 0 hides both notes. For wallet-only orders the wallet note
                // stays shown whatever is picked.
                if (refundToWalletOnly || position==1) {
                    findViewById(R.id.refundWallet).setVisibility(View.VISIBLE);
                    findViewById(R.id.refundSource).setVisibility(View.GONE);
                }else if (position>1) {
                    findViewById(R.id.refundWallet).setVisibility(View.GONE);
                    findViewById(R.id.refundSource).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.refundWallet).setVisibility(View.GONE);
                    findViewById(R.id.refundSource).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.requestReturnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: reason, refund option, details. The first one that
                // fails shows a snackbar, focuses its field and returns, so one tap shows at most
                // one message.
                if(reasonsSpinner.getSelectedItemPosition()==0){
                    Snackbar.make(ReturnItemsActivity.this.findViewById(android.R.id.content), "Please select a reason for your return", Snackbar.LENGTH_LONG).show();
                    reasonsSpinner.requestFocus();
                    return;
                }
                // Wallet-only orders skip this check because their refund option is fixed further
                // down.
                if(!refundToWalletOnly && refundOptionsSpinner.getSelectedItemPosition()==0){
                    Snackbar.make(ReturnItemsActivity.this.findViewById(android.R.id.content), "Please select a refund option", Snackbar.LENGTH_LONG).show();
                    refundOptionsSpinner.requestFocus();
                    return;
                }
                EditText additionalDetails = (EditText) ReturnItemsActivity.this.findViewById(R.id.additionalDetails);
                if(TextUtils.isEmpty(additionalDetails.getText())){
                    Snackbar.make(ReturnItemsActivity.this.findViewById(android.R.id.content), "Please provide details about your return", Snackbar.LENGTH_LONG).show();
                    additionalDetails.requestFocus();
                    return;
                }
                RequestOrderReturn requestOrderReturn = new RequestOrderReturn();
                requestOrderReturn.setOrderId(order.getId());
                // Position 0 is the "Select" placeholder, which is also in the list
                requestOrderReturn.setReason(orderReturnReasons.get(reasonsSpinner.getSelectedItemPosition()).getId());
                requestOrderReturn.setDetails(additionalDetails.getText().toString().trim());
                // This follows the same mapping as the spinner listener: wallet-only orders or
                // position 1 send "wallet", and any other position sends "source". Position 0
                // cannot get here for other orders, because the earlier check returns first.
                if (refundToWalletOnly) {
                    requestOrderReturn.setRefundOption("wallet");
                }else if(refundOptionsSpinner.getSelectedItemPosition()==1){
                    requestOrderReturn.setRefundOption("wallet");
                }else {
                    requestOrderReturn.setRefundOption("source");
                }
                // Only rows flagged for return are added, each with the quantity chosen for
                // return. If no row is flagged, no return rows are added to the request.
                for (OrderRow orderRow : order.getOrderRows()) {
                    if(orderRow.isSelectedForReturn()){
                        OrderReturnRow orderReturnRow = new OrderReturnRow();
                        orderReturnRow.setId(orderRow.getId());
                        orderReturnRow.setReturnQty(orderRow.getQuantitySelectedForReturn());
                        orderReturnRow.setProductId(orderRow.getProductId());
                        orderReturnRow.setProductAttributeId(orderRow.getProductAttributeId());
                        requestOrderReturn.getOrderReturnRows().add(orderReturnRow);
                    }
                }
                // Both callbacks hide this HUD before doing anything else, so it is never left
                // showing after a reply or an error.
                showProgressHUD(false);
                HttpService.getInstance().requestReturnForItemsInOrder(requestOrderReturn, new Callback<GenericResponse>() {
                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressHUD();
                        handleRetrofitError(error);
                    }

                    @Override
                    public void success(GenericResponse genericResponse, Response response) {
                        hideProgressHUD();
                        // Success is judged by an empty errors list in the body. A reply that
                        // carries errors keeps the screen open and shows only the first message.
                        if(genericResponse.getErrors().isEmpty()){
                            setResult(2);
                            ReturnItemsActivity.this.finish();
                        }else {
                            Snackbar.make(ReturnItemsActivity.this.findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}
