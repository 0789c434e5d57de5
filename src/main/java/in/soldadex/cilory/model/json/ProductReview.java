/*
 * Holds one review: a title, an author, a numeric rating, the review text and a list of integer
 * image entries. The fields carry no key annotations, so their JSON keys are the field names as
 * written.
 */
package in.soldadex.cilory.model.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductReview implements Serializable {

    private String title;
    private String author;
    /**
     * A primitive int, so a review without a rating reads as 0 rather than null.
     */
    private int rating;
    private String review;
    private List<Integer> images = new ArrayList<>();

    public String getAuthor() {
        return author;
    }

    public List<Integer> getImages() {
        return images;
    }

    public int getRating() {
        return rating;
    }

    public String getReview() {
        return review;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setImages(List<Integer> images) {
        this.images = images;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
