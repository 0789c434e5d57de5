package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in customer: read from the profile endpoint, stored as JSON under "AppCustomer" and
 * posted back when the account is edited ("name" carries the edited full name).
 */
public class CustomerProfile {
    private String id;
    private String identifier;
    private String email;
    private String mobile;
    private String firstname;
    private String lastname;
    private String fullname;
    @SerializedName("name")
    private String customerName;

    public String getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFullname() {
        return fullname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
}
