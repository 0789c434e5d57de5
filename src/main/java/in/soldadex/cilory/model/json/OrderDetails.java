/*
 * Pairs one Order with the return reasons sent alongside it, read from the keys "order" and
 * "reasons". Neither field has a default, so either is null when its key is missing.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderDetails implements Serializable {
    private Order order;
    @SerializedName("reasons")
    private List<OrderReturnReason> orderReturnReasons;

    public Order getOrder() {
        return this.order;
    }

    public List<OrderReturnReason> getOrderReturnReasons() {
        return this.orderReturnReasons;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setOrderReturnReasons(List<OrderReturnReason> list) {
        this.orderReturnReasons = list;
    }
}
