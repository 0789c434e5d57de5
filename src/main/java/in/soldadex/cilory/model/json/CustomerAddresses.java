/*
 * Gson wrapper for an "addresses" array of Address; the list is null when the key is absent.
 */
package in.soldadex.cilory.model.json;

import java.util.List;

public class CustomerAddresses {
    private List<Address> addresses;

    public List<Address> getAddresses() {
        return addresses;
    }
}
