/*
 * One product line of a return, pairing product and attribute ids with a customization id and the
 * quantity sent back. All fields are ints, so any key missing from the JSON leaves 0.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderReturnRow implements Serializable {
    @SerializedName("id_customization")
    private int customizationId;
    /**
     * Unlike the other fields, id carries no annotation and is read from the key "id".
     */
    private int id;
    @SerializedName("product_attribute_id")
    private int productAttributeId;
    @SerializedName("product_id")
    private int productId;
    /**
     * returnQty comes from "qty_return"; the setter accepts any value, including 0 or a negative
     * number.
     */
    @SerializedName("qty_return")
    private int returnQty;

    public int getCustomizationId() {
        return this.customizationId;
    }

    public int getId() {
        return this.id;
    }

    public int getProductAttributeId() {
        return this.productAttributeId;
    }

    public int getProductId() {
        return this.productId;
    }

    public int getReturnQty() {
        return this.returnQty;
    }

    public void setCustomizationId(int customizationId) {
        this.customizationId = customizationId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProductAttributeId(int productAttributeId) {
        this.productAttributeId = productAttributeId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setReturnQty(int returnQty) {
        this.returnQty = returnQty;
    }
}
