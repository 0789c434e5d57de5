/*
 * One variant of a product, stored in Product.combinations under its integer id, with its
 * attribute ids, image id, stock quantity and prices. Only imageId is annotated (from "id_image");
 * the rest read keys matching their field names. attributes starts empty, so a missing key gives
 * an empty list rather than null.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductCombination implements Serializable {
    private List<Integer> attributes = new ArrayList();
    private int id;
    @SerializedName("id_image")
    private int imageId;
    /**
     * Both prices are ints, so the JSON must send whole numbers; absent keys leave 0.
     */
    private int productPrice;
    private int productPriceWithoutReduction;
    private int quantity;

    public List<Integer> getAttributes() {
        return this.attributes;
    }

    public int getId() {
        return this.id;
    }

    public int getImageId() {
        return this.imageId;
    }

    public int getProductPrice() {
        return this.productPrice;
    }

    public int getProductPriceWithoutReduction() {
        return this.productPriceWithoutReduction;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public void setAttributes(List<Integer> list) {
        this.attributes = list;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public void setProductPriceWithoutReduction(int productPriceWithoutReduction) {
        this.productPriceWithoutReduction = productPriceWithoutReduction;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
