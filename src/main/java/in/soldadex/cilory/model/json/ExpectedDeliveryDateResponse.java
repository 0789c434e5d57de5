/*
 * Holds the answer to a pincode delivery lookup: the pincode, its details object, and the expected
 * delivery date. The date comes from the key "edd" and stays a string. The fields details and
 * pincode use their own names as keys.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ExpectedDeliveryDateResponse implements Serializable {
	private PincodeDetails details;
	@SerializedName("edd")
	private String expectedDeliveryDate;
	/**
	 * The pincode is a String, so it is kept exactly as sent, with no numeric conversion.
	 */
	private String pincode;

	public PincodeDetails getDetails() {
		return details;
	}

	public String getExpectedDeliveryDate() {
		return expectedDeliveryDate;
	}

	public String getPincode() {
		return pincode;
	}

	public void setDetails(PincodeDetails details) {
		this.details = details;
	}

	public void setExpectedDeliveryDate(String expectedDeliveryDate) {
		this.expectedDeliveryDate = expectedDeliveryDate;
	}

	public void setPincode(String pincode) {
		this.pincode = pincode;
	}
}
