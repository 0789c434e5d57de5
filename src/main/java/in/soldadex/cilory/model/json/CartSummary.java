/*
 * Holds the summary block of a cart response: flags, shipping and price totals, an optional gift
 * message, and the list of cart products. Gson fills it from JSON. The fields freeShip,
 * freeShipPrice, freeShipWithExpress and gift have no annotation, so their keys are those exact
 * camelCase names. Every other total comes from a snake_case key.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CartSummary implements Serializable {
	private boolean freeShip;
	private int freeShipPrice;
	private boolean freeShipWithExpress;
	private boolean gift;
	@SerializedName("gift_message")
	private String giftMessage;
	@SerializedName("total_discounts")
	private int totalDiscounts;
	@SerializedName("total_price")
	private int totalPrice;
	@SerializedName("total_products_wt")
	private int totalProductsWithTax;
	@SerializedName("total_shipping")
	private int totalShipping;
	/**
	 * This and freeShipWithExpress hold the express-shipping values next to the plain
	 * totalShipping and freeShip. The class does not choose between the two.
	 */
	@SerializedName("total_shipping_wexp")
	private int totalShippingWithExpress;
	@SerializedName("total_wallet_adjustment")
	private int totalWalletAdjustment;
	@SerializedName("total_wrapping")
	private int totalWrapping;

	/**
	 * The field starts as an empty ArrayList, so when the key is absent getProducts returns an
	 * empty list, not null. An explicit JSON null for "products", or a call to setProducts(null),
	 * still sets it to null.
	 */
	private List<CartProduct> products = new ArrayList<CartProduct>();

	public int getFreeShipPrice() {
		return freeShipPrice;
	}

	public String getGiftMessage() {
		return giftMessage;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it change this summary too.
	 */
	public List<CartProduct> getProducts() {
		return products;
	}

	public int getTotalDiscounts() {
		return totalDiscounts;
	}

	public int getTotalPrice() {
		return totalPrice;
	}

	public int getTotalProductsWithTax() {
		return totalProductsWithTax;
	}

	public int getTotalShipping() {
		return totalShipping;
	}

	public int getTotalShippingWithExpress() {
		return totalShippingWithExpress;
	}

	public int getTotalWalletAdjustment() {
		return totalWalletAdjustment;
	}

	public int getTotalWrapping() {
		return totalWrapping;
	}

	public boolean isFreeShip() {
		return freeShip;
	}

	public boolean isFreeShipWithExpress() {
		return freeShipWithExpress;
	}

	public boolean isGift() {
		return gift;
	}

	public void setFreeShip(boolean freeShip) {
		this.freeShip = freeShip;
	}

	public void setFreeShipPrice(int freeShipPrice) {
		this.freeShipPrice = freeShipPrice;
	}

	public void setFreeShipWithExpress(boolean freeShipWithExpress) {
		this.freeShipWithExpress = freeShipWithExpress;
	}

	public void setGift(boolean gift) {
		this.gift = gift;
	}

	public void setGiftMessage(String giftMessage) {
		this.giftMessage = giftMessage;
	}

	/**
	 * Stores the list that is passed in, null included. Later reads through getProducts see
	 * whatever list was given here.
	 */
	public void setProducts(List<CartProduct> products) {
		this.products = products;
	}

	public void setTotalDiscounts(int totalDiscounts) {
		this.totalDiscounts = totalDiscounts;
	}

	public void setTotalPrice(int totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setTotalProductsWithTax(int totalProductsWithTax) {
		this.totalProductsWithTax = totalProductsWithTax;
	}

	public void setTotalShipping(int totalShipping) {
		this.totalShipping = totalShipping;
	}

	public void setTotalShippingWithExpress(int totalShippingWithExpress) {
		this.totalShippingWithExpress = totalShippingWithExpress;
	}

	public void setTotalWalletAdjustment(int totalWalletAdjustment) {
		this.totalWalletAdjustment = totalWalletAdjustment;
	}

	public void setTotalWrapping(int totalWrapping) {
		this.totalWrapping = totalWrapping;
	}
}
