/*
 * Holds one product line of a cart as Gson reads it from JSON. Most snake_case keys are mapped to
 * camelCase fields through @SerializedName. The fields active, category, name and quantity carry
 * no annotation, so Gson looks them up under those exact names. Every field is a primitive or a
 * String, so Java serialization can copy the whole object, for example inside a CartSummary. A key
 * missing from the JSON leaves its field at 0, false or null.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CartProduct implements Serializable {

	/**
	 * Stored as an int, not a boolean, so the JSON must send a number here; a JSON true or false
	 * cannot be read into an int field.
	 */
	private int active;
	@SerializedName("allow_oosp")
	private int allowOosp;
	/**
	 * This one and prepaidOnly are real booleans, so the JSON must send true or false for these
	 * two keys. That differs from the int flags around them.
	 */
	@SerializedName("allowed_limit_exhausted")
	private boolean allowedLimitExhausted;
	@SerializedName("attrs")
	private String attributes;
	@SerializedName("available_for_order")
	private int availableForOrder;
	@SerializedName("cart_quantity")
	private int cartQuantity;
	private String category;
	/**
	 * The key "id_product_attribute" is stored under the name combinationId. Search for that key,
	 * not this field name, when matching the server payload.
	 */
	@SerializedName("id_product_attribute")
	private int combinationId;
	@SerializedName("discount_percent")
	private int discountPercent;
	@SerializedName("id_image")
	private int imageId;
	@SerializedName("link_rewrite")
	private String linkRewrite;
	private String name;
	@SerializedName("out_of_stock")
	private int outOfStock;
	@SerializedName("prepaid_only")
	private boolean prepaidOnly;
	/**
	 * Prices and totals are ints. Gson reads an int field as a whole number, so these keys must
	 * carry integral values for parsing to succeed.
	 */
	@SerializedName("price_wt")
	private int priceWithTax;
	@SerializedName("id_product")
	private int productId;
	private int quantity;
	@SerializedName("quantity_available")
	private int quantityAvailable;
	@SerializedName("stock_quantity")
	private int stockQuantity;
	@SerializedName("total_wt")
	private int totalWithTax;
	/**
	 * The class only stores this figure; it never computes a total from the price and the
	 * quantity.
	 */
	@SerializedName("total_without_specific_price")
	private int totalWithoutSpecificPrice;

	public int getActive() {
		return active;
	}

	public int getAllowOosp() {
		return allowOosp;
	}

	public String getAttributes() {
		return attributes;
	}

	public int getAvailableForOrder() {
		return availableForOrder;
	}

	public int getCartQuantity() {
		return cartQuantity;
	}

	public String getCategory() {
		return category;
	}

	public int getCombinationId() {
		return combinationId;
	}

	public int getDiscountPercent() {
		return discountPercent;
	}

	public int getImageId() {
		return imageId;
	}

	public String getLinkRewrite() {
		return linkRewrite;
	}

	public String getName() {
		return name;
	}

	public int getOutOfStock() {
		return outOfStock;
	}

	public int getPriceWithTax() {
		return priceWithTax;
	}

	public int getProductId() {
		return productId;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getQuantityAvailable() {
		return quantityAvailable;
	}

	public int getStockQuantity() {
		return stockQuantity;
	}

	public int getTotalWithTax() {
		return totalWithTax;
	}

	public int getTotalWithoutSpecificPrice() {
		return totalWithoutSpecificPrice;
	}

	public boolean isAllowedLimitExhausted() {
		return allowedLimitExhausted;
	}

	public boolean isPrepaidOnly() {
		return prepaidOnly;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public void setAllowOosp(int allowOosp) {
		this.allowOosp = allowOosp;
	}

	public void setAllowedLimitExhausted(boolean allowedLimitExhausted) {
		this.allowedLimitExhausted = allowedLimitExhausted;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public void setAvailableForOrder(int availableForOrder) {
		this.availableForOrder = availableForOrder;
	}

	public void setCartQuantity(int cartQuantity) {
		this.cartQuantity = cartQuantity;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCombinationId(int combinationId) {
		this.combinationId = combinationId;
	}

	public void setDiscountPercent(int discountPercent) {
		this.discountPercent = discountPercent;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public void setLinkRewrite(String linkRewrite) {
		this.linkRewrite = linkRewrite;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOutOfStock(int outOfStock) {
		this.outOfStock = outOfStock;
	}

	public void setPrepaidOnly(boolean prepaidOnly) {
		this.prepaidOnly = prepaidOnly;
	}

	public void setPriceWithTax(int priceWithTax) {
		this.priceWithTax = priceWithTax;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setQuantityAvailable(int quantityAvailable) {
		this.quantityAvailable = quantityAvailable;
	}

	public void setStockQuantity(int stockQuantity) {
		this.stockQuantity = stockQuantity;
	}

	public void setTotalWithTax(int totalWithTax) {
		this.totalWithTax = totalWithTax;
	}

	public void setTotalWithoutSpecificPrice(int totalWithoutSpecificPrice) {
		this.totalWithoutSpecificPrice = totalWithoutSpecificPrice;
	}
}
