/*
 * Carries a request to return items from one order: the order id under "id_order", the item rows
 * under "rows", a numeric reason, free-text details and a refund option string from
 * "refund_option".
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RequestOrderReturn implements Serializable {

    private String details;
    @SerializedName("id_order")
    private int orderId;
    /**
     * Starts as an empty list, so rows can be appended through the getter without first calling
     * the setter. Calling setOrderReturnRows replaces this list along with any rows already added.
     */
    @SerializedName("rows")
    private List<OrderReturnRow> orderReturnRows = new ArrayList<>();
    private int reason;
    @SerializedName("refund_option")
    private String refundOption;

    public String getDetails() {
        return details;
    }

    public int getOrderId() {
        return orderId;
    }

    public List<OrderReturnRow> getOrderReturnRows() {
        return orderReturnRows;
    }

    public int getReason() {
        return reason;
    }

    public String getRefundOption() {
        return refundOption;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setOrderReturnRows(List<OrderReturnRow> orderReturnRows) {
        this.orderReturnRows = orderReturnRows;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setRefundOption(String refundOption) {
        this.refundOption = refundOption;
    }
}
