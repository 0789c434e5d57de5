/*
 * A customer address read by Gson and exposed only through getters. JSON keys match the field
 * names except for id and stateId. It implements Serializable, so instances can be put in an
 * Intent or a Bundle.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A customer's delivery address.
 */
public class Address implements Serializable {
    /**
     * Read from "id_address". It stays 0 when the key is absent.
     */
    @SerializedName("id_address")
    private int id;
    private String fullname;
    private String address1;
    private String address2;
    private String city;
    private String state;
    /**
     * The state's numeric id, read from "id_state", alongside the state name.
     */
    @SerializedName("id_state")
    private int stateId;
    private String postcode;
    private String phone;
    private String type;

    public int getId() {
        return id;
    }

    public String getFullname() {
        return fullname;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public int getStateId() {
        return stateId;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getPhone() {
        return phone;
    }

    public String getType() {
        return type;
    }
}
