/*
 * Describes one cart change sent as JSON: the product and combination, the quantity, an operation
 * string, and integer flags for adding, updating, deleting, gift, wrapping and changing the
 * delivery address. Each annotated field is written under its own key, for example combinationId
 * under "ipa" and opertion under "op".
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestCartUpdate implements Serializable {

    /**
     * The flags are primitive ints, so each starts at 0 and Gson writes every one of them. A
     * request that only sets productId 5 and quantity 2 still sends "add":0, "delete":0,
     * "update":0 and the rest.
     */
    private int add;
    @SerializedName("changeAddressDelivery")
    private int changeAddressDelivery;
    @SerializedName("ipa")
    private int combinationId;
    @SerializedName("id_customization")
    private int customizationId;
    private int delete;
    /**
     * Written as "new_id_address_delivery". If never set, it goes out as 0 like the other ints.
     */
    @SerializedName("new_id_address_delivery")
    private int deliveryAddressId;
    private int gift;
    /**
     * The two String fields start null. Gson leaves null fields out of its output unless
     * configured to keep them, so an unset gift message or operation sends no key at all.
     */
    @SerializedName("gift_message")
    private String giftMessage;
    @SerializedName("op")
    private String opertion;
    @SerializedName("id_product")
    private int productId;
    @SerializedName("qty")
    private int quantity;
    private int update;
    private int wrap;

    public int getAdd() {
        return add;
    }

    public int getChangeAddressDelivery() {
        return changeAddressDelivery;
    }

    public int getCombinationId() {
        return combinationId;
    }

    public int getCustomizationId() {
        return customizationId;
    }

    public int getDelete() {
        return delete;
    }

    public int getDeliveryAddressId() {
        return deliveryAddressId;
    }

    public int getGift() {
        return gift;
    }

    public String getGiftMessage() {
        return giftMessage;
    }

    public String getOpertion() {
        return opertion;
    }

    public int getProductId() {
        return productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getUpdate() {
        return update;
    }

    public int getWrap() {
        return wrap;
    }

    public void setAdd(int add) {
        this.add = add;
    }

    public void setChangeAddressDelivery(int changeAddressDelivery) {
        this.changeAddressDelivery = changeAddressDelivery;
    }

    public void setCombinationId(int combinationId) {
        this.combinationId = combinationId;
    }

    public void setCustomizationId(int customizationId) {
        this.customizationId = customizationId;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }

    public void setDeliveryAddressId(int deliveryAddressId) {
        this.deliveryAddressId = deliveryAddressId;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    public void setGiftMessage(String giftMessage) {
        this.giftMessage = giftMessage;
    }

    public void setOpertion(String opertion) {
        this.opertion = opertion;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public void setWrap(int wrap) {
        this.wrap = wrap;
    }

}
