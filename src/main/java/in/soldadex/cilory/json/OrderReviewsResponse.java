/*
 * Wraps a list of OrderReview entries. The list starts empty, so a response that never sets it
 * returns an empty list rather than null.
 */
package in.soldadex.cilory.json;

import java.util.ArrayList;
import java.util.List;

public class OrderReviewsResponse {

    List<OrderReview> orderReviews =new ArrayList<OrderReview>();

    public List<OrderReview> getOrderReviews() {
        return orderReviews;
    }

    public void setOrderReviews(List<OrderReview> orderReviews) {
        this.orderReviews = orderReviews;
    }
}
