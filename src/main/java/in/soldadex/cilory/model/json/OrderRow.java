/*
 * One product line of an order. It mixes values read from JSON (ids, name, quantities,
 * tax-inclusive prices, returnable flag) with return-selection state recorded through setters.
 * Order.hasReturnableProducts reads isReturnable from each row. Annotated fields take their
 * snake_case keys, while id, pickupTrackingUrl, quantitySelectedForReturn, returnable and
 * selectedForReturn go by their field names.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderRow implements Serializable {
    private int id;
    @SerializedName("link_rewrite")
    private String linkRewrite;
    private String pickupTrackingUrl;
    @SerializedName("product_attribute_id")
    private int productAttributeId;
    @SerializedName("product_id")
    private int productId;
    /**
     * productImageId is read from "id_product_image" and is 0 when the key is absent.
     */
    @SerializedName("id_product_image")
    private int productImageId;
    @SerializedName("product_name")
    private String productName;
    /**
     * Both quantities are stored exactly as sent; nothing here relates product_quantity_return to
     * product_quantity.
     */
    @SerializedName("product_quantity")
    private int productQuantity;
    @SerializedName("product_quantity_return")
    private int productQuantityReturn;
    /**
     * Gson fills quantitySelectedForReturn and selectedForReturn only if the JSON has keys of
     * those exact names; otherwise they start at 0 and false and change only through their
     * setters. No check keeps the selected quantity within productQuantity, so callers must bound
     * it.
     */
    private int quantitySelectedForReturn;
    /**
     * This per-row flag is what Order.hasReturnableProducts tests.
     */
    private boolean returnable;
    private boolean selectedForReturn;
    /**
     * The total is stored as sent and is not recomputed from unitPriceTaxIncl times
     * productQuantity, so the two can differ if the JSON does.
     */
    @SerializedName("total_price_tax_incl")
    private int totalPriceTaxIncl;
    @SerializedName("unit_price_tax_incl")
    private int unitPriceTaxIncl;

    public int getId() {
        return this.id;
    }

    public String getLinkRewrite() {
        return this.linkRewrite;
    }

    public String getPickupTrackingUrl() {
        return this.pickupTrackingUrl;
    }

    public int getProductAttributeId() {
        return this.productAttributeId;
    }

    public int getProductId() {
        return this.productId;
    }

    public int getProductImageId() {
        return this.productImageId;
    }

    public String getProductName() {
        return this.productName;
    }

    public int getProductQuantity() {
        return this.productQuantity;
    }

    public int getProductQuantityReturn() {
        return this.productQuantityReturn;
    }

    public int getQuantitySelectedForReturn() {
        return this.quantitySelectedForReturn;
    }

    public int getTotalPriceTaxIncl() {
        return this.totalPriceTaxIncl;
    }

    public int getUnitPriceTaxIncl() {
        return this.unitPriceTaxIncl;
    }

    public boolean isReturnable() {
        return this.returnable;
    }

    public boolean isSelectedForReturn() {
        return this.selectedForReturn;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLinkRewrite(String linkRewrite) {
        this.linkRewrite = linkRewrite;
    }

    public void setPickupTrackingUrl(String pickupTrackingUrl) {
        this.pickupTrackingUrl = pickupTrackingUrl;
    }

    public void setProductAttributeId(int productAttributeId) {
        this.productAttributeId = productAttributeId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProductImageId(int productImageId) {
        this.productImageId = productImageId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductQuantity(int productQuantity) {
        this.productQuantity = productQuantity;
    }

    public void setProductQuantityReturn(int productQuantityReturn) {
        this.productQuantityReturn = productQuantityReturn;
    }

    public void setQuantitySelectedForReturn(int quantitySelectedForReturn) {
        this.quantitySelectedForReturn = quantitySelectedForReturn;
    }

    public void setReturnable(boolean returnable) {
        this.returnable = returnable;
    }

    public void setSelectedForReturn(boolean selectedForReturn) {
        this.selectedForReturn = selectedForReturn;
    }

    public void setTotalPriceTaxIncl(int totalPriceTaxIncl) {
        this.totalPriceTaxIncl = totalPriceTaxIncl;
    }

    public void setUnitPriceTaxIncl(int unitPriceTaxIncl) {
        this.unitPriceTaxIncl = unitPriceTaxIncl;
    }
}
