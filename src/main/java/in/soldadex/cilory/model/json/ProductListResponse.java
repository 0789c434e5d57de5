/*
 * Carries one product-listing reply: a category name, categories, filters, products and a
 * no-returns flag. The list fields start empty, so when the parser builds the object through its
 * no-argument constructor and a key is missing, callers iterate an empty list instead of meeting
 * null.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductListResponse implements Serializable {

    private List<Category> categories = new ArrayList<>();
    /**
     * The reply's top-level "name" key fills categoryName.
     */
    @SerializedName("name")
    private String categoryName;
    private List<Filter> filters = new ArrayList<>();
    /**
     * Filled from "noreturns". When that key is absent the primitive stays false, which reads as
     * returns being allowed.
     */
    @SerializedName("noreturns")
    private boolean returnsNotAllowed;
    private List<Product> products = new ArrayList<>();

    /**
     * @return the categories
     */
    public List<Category> getCategories() {
        return categories;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * @return the products
     */
    public List<Product> getProducts() {
        return products;
    }

    public boolean isReturnsNotAllowed() {
        return returnsNotAllowed;
    }

    /**
     * @param categories the categories to set
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    /**
     * @param products the products to set
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public void setReturnsNotAllowed(boolean returnsNotAllowed) {
        this.returnsNotAllowed = returnsNotAllowed;
    }

}
