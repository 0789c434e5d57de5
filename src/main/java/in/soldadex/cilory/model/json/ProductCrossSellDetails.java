/*
 * Groups three product lists returned together, read from "accessories", "similar_color_products"
 * and "similar_products". No list is initialized, so a missing key leaves that list null. Unlike
 * the other models here, this class does not implement Serializable.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProductCrossSellDetails {
    private ArrayList<Product> accessories;
    @SerializedName("similar_color_products")
    private ArrayList<Product> similarColorProducts;
    @SerializedName("similar_products")
    private ArrayList<Product> similarProducts;

    public ArrayList<Product> getAccessories() {
        return this.accessories;
    }

    public ArrayList<Product> getSimilarColorProducts() {
        return this.similarColorProducts;
    }

    public ArrayList<Product> getSimilarProducts() {
        return this.similarProducts;
    }

    public void setAccessories(ArrayList<Product> arrayList) {
        this.accessories = arrayList;
    }

    public void setSimilarColorProducts(ArrayList<Product> arrayList) {
        this.similarColorProducts = arrayList;
    }

    public void setSimilarProducts(ArrayList<Product> arrayList) {
        this.similarProducts = arrayList;
    }
}
