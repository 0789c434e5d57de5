/*
 * Holds one order as Gson reads it from JSON: dates, state, totals, the delivery address, the item
 * rows and the returns. Annotated fields take the snake_case key named in their annotation. Under
 * Gson's default field naming, the rest are matched by their own field name, so renaming an
 * unannotated field changes the key it reads. The only logic is hasReturnableProducts, which scans
 * the OrderRow list; every other member is a plain get or set.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java serialization of an Order also walks into the Address, OrderRow and OrderReturn objects it
 * holds, so each of those types must be serializable as well.
 */
public class Order implements Serializable {
    private boolean cancelable;
    private String color;
    /**
     * date and date_add are separate unannotated fields, read from the keys "date" and "date_add";
     * like every date here, they stay raw strings with no parsing.
     */
    private String date;
    private String date_add;
    @SerializedName("delivered_on")
    private String deliveredOn;
    private Address deliveryAddress;
    /**
     * id is read from "id_order" and stays 0 when that key is absent.
     */
    @SerializedName("id_order")
    private int id;
    @SerializedName("modified_on")
    private String modifiedOn;
    @SerializedName("nb_products")
    private int nbProducts;
    @SerializedName("order_state")
    private String orderState;
    private String payment;
    /**
     * Gson runs the no-argument constructor before filling fields, so this empty list survives
     * when "product_images" is missing, and callers get an empty list rather than null.
     */
    @SerializedName("product_images")
    private List<Integer> productImages = new ArrayList();
    private String returnCloseDate;
    private boolean returnable;
    @SerializedName("shipped_on")
    private String shippedOn;
    /**
     * The money totals are ints, so the JSON must carry whole numbers; a value such as 12.5 fails
     * to parse into these fields.
     */
    @SerializedName("total_discounts")
    private int totalDiscounts;
    @SerializedName("total_paid")
    private int totalPaid;
    @SerializedName("total_products_wt")
    private int totalProductsWithTax;
    @SerializedName("total_shipping")
    private int totalShipping;
    @SerializedName("total_wrapping")
    private int totalWrapping;
    private String trackingUrl;
    @SerializedName("wallet_payment")
    private boolean walletPayment;
    @SerializedName("order_returns")
    private List<OrderReturn> orderReturns = new ArrayList();
    /**
     * orderRows has no annotation and reads the key "orderRows"; it starts empty, like
     * orderReturns.
     */
    private List<OrderRow> orderRows = new ArrayList();

    public String getColor() {
        return this.color;
    }

    public String getDate() {
        return this.date;
    }

    public String getDate_add() {
        return this.date_add;
    }

    public String getDeliveredOn() {
        return this.deliveredOn;
    }

    public Address getDeliveryAddress() {
        return this.deliveryAddress;
    }

    public int getId() {
        return this.id;
    }

    public String getModifiedOn() {
        return this.modifiedOn;
    }

    public int getNbProducts() {
        return this.nbProducts;
    }

    public List<OrderReturn> getOrderReturns() {
        return this.orderReturns;
    }

    public List<OrderRow> getOrderRows() {
        return this.orderRows;
    }

    public String getOrderState() {
        return this.orderState;
    }

    public String getPayment() {
        return this.payment;
    }

    public List<Integer> getProductImages() {
        return this.productImages;
    }

    public String getReturnCloseDate() {
        return this.returnCloseDate;
    }

    public String getShippedOn() {
        return this.shippedOn;
    }

    public int getTotalDiscounts() {
        return this.totalDiscounts;
    }

    public int getTotalPaid() {
        return this.totalPaid;
    }

    public int getTotalProductsWithTax() {
        return this.totalProductsWithTax;
    }

    public int getTotalShipping() {
        return this.totalShipping;
    }

    public int getTotalWrapping() {
        return this.totalWrapping;
    }

    public String getTrackingUrl() {
        return this.trackingUrl;
    }

    /**
     * Returns true at the first row whose returnable flag is set, without consulting the
     * order-level returnable field, so the two can disagree. Example: rows flagged false, true
     * stop at the second row and give true; an empty row list gives false. The row list must not
     * be null, or the loop throws.
     */
    public boolean hasReturnableProducts() {
        for (OrderRow orderRow : getOrderRows()) {
            if (orderRow.isReturnable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isCancelable() {
        return this.cancelable;
    }

    /**
     * This is the order-level flag taken straight from JSON; it is not derived from the rows.
     */
    public boolean isReturnable() {
        return this.returnable;
    }

    public boolean isWalletPayment() {
        return this.walletPayment;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDate_add(String date_add) {
        this.date_add = date_add;
    }

    public void setDeliveredOn(String deliveredOn) {
        this.deliveredOn = deliveredOn;
    }

    public void setDeliveryAddress(Address address) {
        this.deliveryAddress = address;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setModifiedOn(String modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public void setNbProducts(int nbProducts) {
        this.nbProducts = nbProducts;
    }

    public void setOrderReturns(List<OrderReturn> list) {
        this.orderReturns = list;
    }

    /**
     * The caller's list is stored as is, so later changes to it show through getOrderRows and
     * hasReturnableProducts.
     */
    public void setOrderRows(List<OrderRow> list) {
        this.orderRows = list;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setProductImages(List<Integer> list) {
        this.productImages = list;
    }

    public void setReturnCloseDate(String returnCloseDate) {
        this.returnCloseDate = returnCloseDate;
    }

    public void setReturnable(boolean returnable) {
        this.returnable = returnable;
    }

    public void setShippedOn(String shippedOn) {
        this.shippedOn = shippedOn;
    }

    public void setTotalDiscounts(int totalDiscounts) {
        this.totalDiscounts = totalDiscounts;
    }

    public void setTotalPaid(int totalPaid) {
        this.totalPaid = totalPaid;
    }

    public void setTotalProductsWithTax(int totalProductsWithTax) {
        this.totalProductsWithTax = totalProductsWithTax;
    }

    public void setTotalShipping(int totalShipping) {
        this.totalShipping = totalShipping;
    }

    public void setTotalWrapping(int totalWrapping) {
        this.totalWrapping = totalWrapping;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public void setWalletPayment(boolean walletPayment) {
        this.walletPayment = walletPayment;
    }
}
