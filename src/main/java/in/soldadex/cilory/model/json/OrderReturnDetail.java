/*
 * Gson mapping of one returned order row: the order detail id, from "id_order_detail", and the
 * returned count, from "product_quantity". Both are ints that stay 0 when their key is absent.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * How many of one order row a return covers.
 */
public class OrderReturnDetail implements Serializable {
    @SerializedName("id_order_detail")
    private int orderDetailId;
    @SerializedName("product_quantity")
    private int quantity;

    public int getOrderDetailId() {
        return orderDetailId;
    }

    public int getQuantity() {
        return quantity;
    }
}
