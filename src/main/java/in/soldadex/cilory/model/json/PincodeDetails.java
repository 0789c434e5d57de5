/*
 * Gson mapping of a pincode look-up: the city and state names, plus the numeric state id from
 * "id_state". The id stays 0 if that key is absent.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Where a pincode lies: its city and state.
 */
public class PincodeDetails implements Serializable {
    private String city;
    private String state;
    @SerializedName("id_state")
    private int stateId;

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public int getStateId() {
        return stateId;
    }
}
