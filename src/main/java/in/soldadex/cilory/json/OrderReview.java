/*
 * Holds one order review entry as read from JSON. @SerializedName maps the snake_case keys
 * product_id, id_image and link_rewrite onto camel-case fields, while name, url and rating match
 * by field name. The class is Serializable, so it can be passed in a Bundle or Intent extra.
 */
package in.soldadex.cilory.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderReview implements Serializable{
    private String name;
    @SerializedName("product_id")
    private int productId;
    @SerializedName("id_image")
    private int imageId;
    @SerializedName("link_rewrite")
    private String linkRewrite;
    private String url;
    /**
     * Stored as a whole number; the setter accepts any int without a range check.
     */
    private int rating;

    public int getImageId() {
        return imageId;
    }

    public String getLinkRewrite() {
        return linkRewrite;
    }

    public String getName() {
        return name;
    }

    public int getProductId() {
        return productId;
    }

    public int getRating() {
        return rating;
    }

    public String getUrl() {
        return url;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setLinkRewrite(String linkRewrite) {
        this.linkRewrite = linkRewrite;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
