/*
 * Holds a cart response that Gson reads from JSON. It maps the key "summary" to the cart summary
 * and "ctype" to the customer type, and reads "count" under its own field name. It inherits the
 * error, message and token fields of GenericResponse.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CartDetails extends GenericResponse implements Serializable {

	@SerializedName("summary")
	private CartSummary cartSummary;
	/**
	 * If the JSON has no "count" key, this stays 0, because it is an int.
	 */
	private int count;
	@SerializedName("ctype")
	private int customerType;

	public CartSummary getCartSummary() {
		return cartSummary;
	}

	public int getCount() {
		return count;
	}

	public int getCustomerType() {
		return customerType;
	}

	public void setCartSummary(CartSummary cartSummary) {
		this.cartSummary = cartSummary;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCustomerType(int customerType) {
		this.customerType = customerType;
	}
}
