/*
 * Groups a product's reviews with a count and an overall rating read from "overall_rating".
 * Nothing ties count to the size of reviews, and both are stored exactly as received.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductReviews implements Serializable {

    private int count;
    @SerializedName("overall_rating")
    private float overallRating;
    /**
     * Starts empty, so a reply that has no reviews still gives a list to iterate.
     */
    private List<ProductReview> reviews = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public float getOverallRating() {
        return overallRating;
    }

    public List<ProductReview> getReviews() {
        return reviews;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setOverallRating(float overallRating) {
        this.overallRating = overallRating;
    }

    public void setReviews(List<ProductReview> reviews) {
        this.reviews = reviews;
    }

}
