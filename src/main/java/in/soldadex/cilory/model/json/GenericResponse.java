/*
 * Holds the fields shared by server replies: an error flag and an error list, a message, a token,
 * a referral URL, a deleted flag, a new-customer flag and a product review. CartDetails extends
 * it, so cart responses read these keys too.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class is not Serializable. When a Serializable subclass such as CartDetails goes through
 * Java serialization, these fields are not written, and after reading back they return to null or
 * false.
 */
public class GenericResponse {

	private boolean deleted;

	/**
	 * Unlike the list fields in the other models, this one has no initializer, so getErrors
	 * returns null when the key is absent.
	 */
	@SerializedName("errors")
	private List<String> errors;

	@SerializedName("hasError")
	private boolean hasError;

	private String message;

	/**
	 * The JSON key "isNew" is stored as newCustomer.
	 */
	@SerializedName("isNew")
	private boolean newCustomer;

	@SerializedName("referral_url")
	private String referralUrl;

	private ProductReview review;

	private String token;

	public List<String> getErrors() {
		return errors;
	}

	public String getMessage() {
		return message;
	}

	public String getReferralUrl() {
		return referralUrl;
	}

	public ProductReview getReview() {
		return review;
	}

	public String getToken() {
		return token;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isHasError() {
		return hasError;
	}

	public boolean isNewCustomer() {
		return newCustomer;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNewCustomer(boolean newCustomer) {
		this.newCustomer = newCustomer;
	}

	public void setReferralUrl(String referralUrl) {
		this.referralUrl = referralUrl;
	}

	public void setReview(ProductReview review) {
		this.review = review;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
