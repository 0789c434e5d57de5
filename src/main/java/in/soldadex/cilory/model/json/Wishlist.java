/*
 * Gson wrapper for the wishlist's products. The list starts empty and stays empty when the JSON
 * has no "products" key.
 */
package in.soldadex.cilory.model.json;

import java.util.ArrayList;
import java.util.List;

public class Wishlist {
    private List<Product> products = new ArrayList<>();

    public List<Product> getProducts() {
        return products;
    }
}
