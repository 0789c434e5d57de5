/*
 * Shows a list of purchased products in a RecyclerView, with a heading, one card per order review
 * and a load-more button. Each card lets the user open the product, write a review, or tap a star
 * to rate it. onCreateViewHolder and onBindViewHolder both branch on getItemViewType, which maps
 * positions to the header, footer or card types, so the three must stay consistent. A star tap
 * goes from buildRatingLayout to selectRating, which updates the shared OrderReview, sends the
 * rating through HttpService and redraws the stars on success. The owning OrderReviewsActivity
 * supplies the progress HUD, error handling, the no-more-orders flag and the Glide context, and a
 * load-more click is forwarded to the listener given to setOnLoadMoreClickListener.
 */
package in.soldadex.cilory.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.soldadex.cilory.BuildConfig;
import in.soldadex.cilory.OrderReviewsActivity;
import in.soldadex.cilory.ProductDetailsActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.WriteReviewActivity;
import in.soldadex.cilory.json.OrderReview;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.service.HttpService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adapter whose position 0 is a header, whose last position is the footer, and whose positions in
 * between are order review cards. The header and footer each take one slot, so a list of n reviews
 * yields n+2 positions.
 */
public class OrderReviewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owning screen. Bind and rating code call back into it for isNoMoreOrders, the progress HUD
     * and Retrofit error handling, and use it as the Glide request context.
     */
    private final OrderReviewsActivity orderReviewsActivity;
    /**
     * Card rows use the value from super.getItemViewType, which RecyclerView.Adapter returns as 0
     * by default, so both constants must stay non-zero and different from each other.
     */
    private static final int HEADER_VIEW = 2;
    private static final int FOOTER_VIEW = 1;
    /**
     * Backs the card rows. getOrderReviews returns this same instance, setOrderReviews replaces it
     * outright, and selectRating writes new ratings into its elements.
     */
    private List<OrderReview> orderReviews = new ArrayList<>();
    /**
     * Null until set. While it is null, the footer button only logs the click.
     */
    private OnLoadMoreClickListener onLoadMoreClickListener;

    public interface OnLoadMoreClickListener {
        void onClick();
    }

    public OrderReviewsListAdapter(OrderReviewsActivity orderReviewsActivity) {
        this.orderReviewsActivity = orderReviewsActivity;
    }

    /**
     * Holds one card's views. ratingPosted is hidden again on every bind and shown only after a
     * rating request succeeds.
     */
    public static class OrderReviewViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView ratingPosted, productName;
        LinearLayout reviewsRatingLayout;
        AppCompatButton writeReviewButton;

        public OrderReviewViewHolder(View v) {
            super(v);
            this.productImage = (ImageView) v.findViewById(R.id.productImage);
            this.ratingPosted = (TextView) v.findViewById(R.id.ratingPosted);
            this.productName = (TextView) v.findViewById(R.id.productName);
            // Clears any placeholder text from the layout, so a card shows no name until it is
            // bound.
            this.productName.setText("");
            this.reviewsRatingLayout = (LinearLayout) v.findViewById(R.id.reviewsRatingLayout);
            this.writeReviewButton = (AppCompatButton) v.findViewById(R.id.writeReviewButton);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView heading;

        public HeaderViewHolder(View v) {
            super(v);
            this.heading = (TextView) v.findViewById(R.id.heading);
            this.heading.setText("");
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        AppCompatButton loadMoreOrdersBtn;

        public FooterViewHolder(View v) {
            super(v);
            this.loadMoreOrdersBtn = (AppCompatButton) v.findViewById(R.id.loadMoreOrdersBtn);
        }
    }

    /**
     * Inflating with a null root leaves the view without layout params, so each branch sets
     * full-width, wrap-content LinearLayout.LayoutParams itself. The margins are raw pixels: 10
     * above and 20 below for the header and footer, 30 above for cards. Any type other than header
     * or footer gets a review card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_order_list, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 10, 0, 20);
            v.setLayoutParams(layoutParams);
            return new HeaderViewHolder(v);
        } else if (viewType == FOOTER_VIEW) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_order_list, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 10, 0, 20);
            v.setLayoutParams(layoutParams);
            return new FooterViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_order_review, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 30, 0, 0);
            v.setLayoutParams(layoutParams);
            return new OrderReviewViewHolder(v);
        }
    }

    /**
     * Each branch rewrites the state its holder shows (text, visibility, listeners, stars),
     * because RecyclerView reuses holders across positions of the same type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == HEADER_VIEW) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.heading.setText("Review Your Purchases");
        } else if (viewType == FOOTER_VIEW) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // Checked on every footer bind, so the button only hides or reappears after the footer
            // is rebound, for example after a notify call.
            if (orderReviewsActivity.isNoMoreOrders()) {
                footerViewHolder.loadMoreOrdersBtn.setVisibility(View.GONE);
            } else {
                footerViewHolder.loadMoreOrdersBtn.setVisibility(View.VISIBLE);
                // The listener reads onLoadMoreClickListener at click time, so a listener
                // registered after binding still receives the click.
                footerViewHolder.loadMoreOrdersBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("OrderListAdapter", "Load orders button clicked");
                        if (onLoadMoreClickListener != null) {
                            onLoadMoreClickListener.onClick();
                        }
                    }
                });
            }
        } else {
            // Position 0 is always the header, so the card at position p shows review p-1.
            final OrderReview orderReview = orderReviews.get(position - 1);
            OrderReviewViewHolder orderReviewViewHolder = (OrderReviewViewHolder) holder;
            final Context context = holder.itemView.getContext();
            orderReviewViewHolder.productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent productDetailsIntent = new Intent(context, ProductDetailsActivity.class);
                    productDetailsIntent.putExtra("PRODUCT_ID", orderReview.getProductId());
                    productDetailsIntent.putExtra("LINK_REWRITE", orderReview.getLinkRewrite());
                    // Only the image id is known here, so a one-element image list carrying just
                    // that id is passed. The raw ArrayList cast makes putExtra take its
                    // Serializable overload.
                    List<Image> productImages = new ArrayList<>();
                    Image image = new Image();
                    image.setImageId(orderReview.getImageId());
                    productImages.add(image);
                    productDetailsIntent.putExtra("PRODUCT_IMAGES", (ArrayList) productImages);
                    context.startActivity(productDetailsIntent);
                }
            });
            // Sends the product id, the same kind of one-element image list, the link rewrite and
            // the product name to the review form.
            orderReviewViewHolder.writeReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent writeReviewIntent = new Intent(context, WriteReviewActivity.class);
                    writeReviewIntent.putExtra("PRODUCT_ID", orderReview.getProductId());
                    List<Image> productImages = new ArrayList<>();
                    Image image = new Image();
                    image.setImageId(orderReview.getImageId());
                    productImages.add(image);
                    writeReviewIntent.putExtra("PRODUCT_IMAGES", (ArrayList) productImages);
                    writeReviewIntent.putExtra("LINK_REWRITE", orderReview.getLinkRewrite());
                    writeReviewIntent.putExtra("PRODUCT_NAME", orderReview.getName());
                    context.startActivity(writeReviewIntent);
                }
            });
            // Example: imageId 57 and linkRewrite "blue-shirt" give STATIC_STOREFRONT_URL +
            // "/57-large_default/blue-shirt.jpg.webp".
            String image = BuildConfig.STATIC_STOREFRONT_URL + "/" + orderReview.getImageId() + "-large_default/" + orderReview.getLinkRewrite() + ".jpg.webp";
            // Passing the activity ties the Glide request to that activity's lifecycle.
            Glide.with(this.orderReviewsActivity).load(image).into(orderReviewViewHolder.productImage);
            orderReviewViewHolder.productName.setText(orderReview.getName());
            // Hidden on each bind so a recycled card does not keep the posted label from another
            // review. Only a successful submit shows it again.
            orderReviewViewHolder.ratingPosted.setVisibility(View.GONE);
            orderReviewViewHolder.reviewsRatingLayout.removeAllViews();
            // The stars are drawn from the rating currently stored on the review.
            buildRatingLayout(orderReviewViewHolder, orderReview, orderReview.getRating());
        }
    }

    /**
     * Rebuilds the five star views from scratch. Star i (counting from 0) is full when i is below
     * orderReview.getRating() and empty otherwise, so a stored rating of 3 gives three full and
     * two empty stars. A stored rating of 0 or less shows five empty stars, and one above 5 shows
     * five full. Tapping star i calls selectRating with i+1, so the stars stand for ratings 1 to
     * 5.
     */
    private void buildRatingLayout(final OrderReviewViewHolder holder, final OrderReview orderReview, final int rating) {
        // Clearing first keeps repeated calls from appending a second row of stars.
        holder.reviewsRatingLayout.removeAllViews();
        Resources res = holder.itemView.getResources();
        // Each star is a square of this dimension in pixels.
        int starSize = res.getDimensionPixelSize(R.dimen.rating_star);
        for (int i = 0; i < 5; i++) {
            Context context = holder.itemView.getContext();
            ImageView ratingImage = new ImageView(context);
            if (i < orderReview.getRating()) {
                Drawable drawing = ResourcesCompat.getDrawable(res, R.drawable.ic_star_full, context.getTheme());
                ratingImage.setImageDrawable(drawing);
            } else {
                Drawable drawing = ResourcesCompat.getDrawable(res, R.drawable.ic_star_empty, context.getTheme());
                ratingImage.setImageDrawable(drawing);
            }
            LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(starSize, starSize);
            ratingImage.setLayoutParams(ratingParams);
            // Copied into a final local so each anonymous listener captures its own 1-based
            // rating.
            final int selectedRating = i+1;
            ratingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectRating(holder, orderReview, selectedRating);
                }
            });
            holder.reviewsRatingLayout.addView(ratingImage);
        }
    }

    /**
     * Clicking the already-stored rating only redraws the stars and sends no request. Any other
     * rating is stored locally before the request is sent, and the earlier one is put back if the
     * request fails.
     */
    private void selectRating(final OrderReviewViewHolder holder, final OrderReview orderReview, final int selectedRating) {
        if (selectedRating == orderReview.getRating()) {
            buildRatingLayout(holder, orderReview, 0);
        } else {
            // The model is updated before the server answers. On failure it is reset to the
            // rating the stars still show.
            final int storedRating = orderReview.getRating();
            orderReview.setRating(selectedRating);
            orderReviewsActivity.showProgressHUD(false);
            // The callback captures this holder and this review. The HUD is hidden on both
            // outcomes, and on success the posted label is shown and the stars are redrawn from
            // the newly stored rating.
            HttpService.getInstance().submitProductRating(orderReview.getProductId(), selectedRating, new Callback<GenericResponse>() {
                @Override
                public void success(GenericResponse genericResponse, Response response) {
                    orderReviewsActivity.hideProgressHUD();
                    holder.ratingPosted.setVisibility(View.VISIBLE);
                    buildRatingLayout(holder, orderReview, selectedRating);
                }

                @Override
                public void failure(RetrofitError error) {
                    orderReview.setRating(storedRating);
                    orderReviewsActivity.hideProgressHUD();
                    orderReviewsActivity.handleRetrofitError(error);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Two slots are added on top of the reviews. getItemViewType gives the header position 0 and
        // the footer the position after the last review, orderReviews.size() + 1.
        return orderReviews.size() + 2;
    }

    /**
     * Example with two reviews: position 0 is the header, 3 is the footer, and 1 and 2 fall
     * through to the default card type. With an empty list, position 1 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_VIEW;
        } else if (position == orderReviews.size() + 1) {
            return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }

    public void setOnLoadMoreClickListener(OnLoadMoreClickListener onLoadMoreClickListener) {
        this.onLoadMoreClickListener = onLoadMoreClickListener;
    }

    /**
     * Returns the live list, so changes made through it appear in the adapter once the adapter is
     * notified.
     */
    public List<OrderReview> getOrderReviews() {
        return orderReviews;
    }

    /**
     * Keeps the given reference and calls no notify method. The list must not be null, because
     * getItemCount and getItemViewType call size() on it.
     */
    public void setOrderReviews(List<OrderReview> orderReviews) {
        this.orderReviews = orderReviews;
    }
}
