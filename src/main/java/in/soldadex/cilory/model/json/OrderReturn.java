/*
 * One return filed against an order: its id, its state name and its detail lines from
 * "return_details". No field is initialized, so a missing key leaves that field null rather than
 * an empty list.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderReturn implements Serializable {
    @SerializedName("return_details")
    private List<OrderReturnDetail> orderReturnDetails;
    /**
     * The id is held as a String; Gson's String adapter also accepts a JSON number here and keeps
     * its text.
     */
    @SerializedName("id_order_return")
    private String orderReturnId;
    @SerializedName("state_name")
    private String state;

    public List<OrderReturnDetail> getOrderReturnDetails() {
        return this.orderReturnDetails;
    }

    public String getOrderReturnId() {
        return this.orderReturnId;
    }

    public String getState() {
        return this.state;
    }

    public void setOrderReturnDetails(List<OrderReturnDetail> list) {
        this.orderReturnDetails = list;
    }

    public void setOrderReturnId(String orderReturnId) {
        this.orderReturnId = orderReturnId;
    }

    public void setState(String state) {
        this.state = state;
    }
}
