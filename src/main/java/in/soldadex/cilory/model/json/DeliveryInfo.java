/*
 * Holds delivery details read from JSON: whether cash on delivery is offered, a delivery date, and
 * a list of payment options. Unlike most models here, it does not implement Serializable.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeliveryInfo {

	@SerializedName("cod_available")
	private boolean codAvailable;
	/**
	 * The date stays the raw string from the key "delivery_date". No parsing or format check
	 * happens here.
	 */
	@SerializedName("delivery_date")
	private String deliveryDate;
	/**
	 * The list starts out empty, so it is non-null when the key is absent. A JSON null or
	 * setPaymentOptions(null) can still make it null.
	 */
	@SerializedName("payment_options")
	private List<PaymentOption> paymentOptions = new ArrayList<PaymentOption>();

	public String getDeliveryDate() {
		return deliveryDate;
	}

	public List<PaymentOption> getPaymentOptions() {
		return paymentOptions;
	}

	public boolean isCodAvailable() {
		return codAvailable;
	}

	public void setCodAvailable(boolean codAvailable) {
		this.codAvailable = codAvailable;
	}

	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setPaymentOptions(List<PaymentOption> paymentOptions) {
		this.paymentOptions = paymentOptions;
	}
}
