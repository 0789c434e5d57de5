/*
 * Shows a product's loaded reviews followed by one footer in a RecyclerView. ReviewsActivity owns
 * both the paging state and the list. It fills the list returned by getReviews, and the footer
 * reads its isNoReviewsFound and isNoMoreReviews flags each time the footer is bound. The review
 * count and overall rating are stored here and drawn into the summary part of row 0. Star rows are
 * built view by view in addStars. The footer's load-more button forwards to whatever listener is
 * set at the time of the tap.
 */
package in.soldadex.cilory.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.soldadex.cilory.R;
import in.soldadex.cilory.ReviewsActivity;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.model.json.ProductReview;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All reviews of one product. Review i sits at position i, so the activity can announce an
 * appended page by its list indices; the first row also carries the summary (product image,
 * review count and overall stars). The last position is a footer with the load-more button, or
 * the no-reviews message, following the activity's paging flags.
 */
public class ReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: a review row, or the footer at the end.
     */
    private static final int ITEM_TYPE_REVIEW = 0, ITEM_TYPE_FOOTER = 1;

    /**
     * Read at bind time for the footer's paging flags.
     */
    private final ReviewsActivity reviewsActivity;
    /**
     * May be null or empty, in which case the summary image is not loaded.
     */
    private final List<Image> productImages;
    private final String linkRewrite;
    private List<ProductReview> reviews = new ArrayList<>();
    /**
     * The total shown in the summary title, which can be larger than the number of reviews loaded
     * so far (for example 42 with 10 loaded).
     */
    private int count;
    /**
     * Does not notify the adapter, so the new value appears the next time row 0 is bound.
     */
    private float overallRating;
    /**
     * May be null; the load-more tap then does nothing.
     */
    private OnLoadMoreClickListener onLoadMoreClickListener;

    public interface OnLoadMoreClickListener {
        void onClick();
    }

    public ReviewsAdapter(ReviewsActivity reviewsActivity, List<Image> productImages, String linkRewrite) {
        this.reviewsActivity = reviewsActivity;
        this.productImages = productImages;
        this.linkRewrite = linkRewrite;
    }

    public void setOnLoadMoreClickListener(OnLoadMoreClickListener onLoadMoreClickListener) {
        this.onLoadMoreClickListener = onLoadMoreClickListener;
    }

    /**
     * The activity sets the count before it changes the review list, so the footer is marked
     * changed here at its current position; the list change that follows moves it to the end.
     */
    public void setCount(int count) {
        this.count = count;
        notifyItemChanged(reviews.size());
    }

    public void setOverallRating(float overallRating) {
        this.overallRating = overallRating;
    }

    /**
     * The list itself, which the activity clears and fills; it must notify the adapter after.
     */
    public List<ProductReview> getReviews() {
        return reviews;
    }

    /**
     * An empty list still gives one item, the footer at position 0, which is how the no-reviews
     * message can show.
     */
    @Override
    public int getItemCount() {
        // One extra position for the footer.
        return reviews.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 reviews, positions 0 to 9 are reviews and position 10 is the footer.
        return (position == reviews.size()) ? ITEM_TYPE_FOOTER : ITEM_TYPE_REVIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_reviews, parent, false);
            return new FooterViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_review, parent, false);
        return new ReviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_TYPE_FOOTER) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The no-reviews case is checked first, so it wins if both flags are set.
            if (reviewsActivity.isNoReviewsFound()) {
                footerViewHolder.noReviewsText.setVisibility(View.VISIBLE);
                footerViewHolder.loadMoreReviewsBtn.setVisibility(View.GONE);
            } else if (reviewsActivity.isNoMoreReviews()) {
                footerViewHolder.noReviewsText.setVisibility(View.GONE);
                footerViewHolder.loadMoreReviewsBtn.setVisibility(View.GONE);
            } else {
                footerViewHolder.noReviewsText.setVisibility(View.GONE);
                footerViewHolder.loadMoreReviewsBtn.setVisibility(View.VISIBLE);
            }
            return;
        }

        ReviewViewHolder reviewViewHolder = (ReviewViewHolder) holder;
        Context context = holder.itemView.getContext();

        // The summary shares row 0 instead of taking its own position, which keeps review i at
        // position i.
        if (position == 0) {
            reviewViewHolder.reviewsSummaryLayout.setVisibility(View.VISIBLE);
            if (productImages != null && !productImages.isEmpty()) {
                Glide.with(context)
                        .load(GeneralUtils.getImageUrl(productImages.get(0).getImageId(), "large_default", linkRewrite))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(reviewViewHolder.productImage);
            }
            // For example, "42 Customer Reviews", using the count from setCount rather than the
            // list size.
            reviewViewHolder.reviewsLayoutTitle.setText(count + " Customer Reviews");
            // Holders are recycled, so old stars are removed first; without this, each bind would
            // add another row of stars.
            reviewViewHolder.reviewsRatingLayout.removeAllViews();
            addStars(reviewViewHolder.reviewsRatingLayout, overallRating);
            TextView tv = new TextView(context);
            // Shows the float as Java prints it, for example "3.5 out of 5 stars" or "4.0 out of 5
            // stars".
            tv.setText(overallRating + " out of 5 stars");
            // The padding values are pixels, not dp.
            tv.setPadding(16, 2, 0, 0);
            reviewViewHolder.reviewsRatingLayout.addView(tv);
        } else {
            // Must be hidden explicitly, because this holder may have shown the summary at
            // position 0 before.
            reviewViewHolder.reviewsSummaryLayout.setVisibility(View.GONE);
        }

        ProductReview review = reviews.get(position);
        reviewViewHolder.reviewAuthor.setText(review.getAuthor());
        // The title is wrapped in bold tags, and the whole string goes through Html.fromHtml, so
        // markup inside the title or review is rendered as well.
        reviewViewHolder.reviewText.setText(Html.fromHtml("<b>" + review.getTitle() + "</b> " + review.getReview()));
        reviewViewHolder.reviewRatingLayout.removeAllViews();
        addStars(reviewViewHolder.reviewRatingLayout, review.getRating());

        // Review photos use the review image URL pattern, one image per id.
        reviewViewHolder.reviewImagesLayout.removeAllViews();
        for (Integer imageId : review.getImages()) {
            ImageView imageView = new ImageView(context);
            // The dimension resource gives a square size in pixels, and each image gets a right
            // margin of 10 pixels.
            int size = context.getResources().getDimensionPixelSize(R.dimen.review_image_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, 10, 0);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context)
                    .load("https://static.shop.example/reviewimg-" + imageId + "/" + linkRewrite + ".jpg")
                    .into(imageView);
            reviewViewHolder.reviewImagesLayout.addView(imageView);
        }
    }

    /**
     * Full, half and empty stars out of five. Any fractional part counts as a half star, e.g. 3.5
     * gives 3 full, 1 half and 1 empty.
     */
    private void addStars(LinearLayout layout, float rating) {
        Context context = layout.getContext();
        int fullStars = (int) rating;
        // Example: 4.2 gives 4 full stars, 1 half and 0 empty; 5 gives 5 full stars; 0 gives 5
        // empty.
        int halfStars = (rating - fullStars > 0) ? 1 : 0;
        int emptyStars = 5 - (fullStars + halfStars);

        for (int j = 0; j < fullStars; j++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_full));
            layout.addView(imageView);
        }
        for (int j = 0; j < halfStars; j++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_half));
            layout.addView(imageView);
        }
        for (int j = 0; j < emptyStars; j++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_empty));
            layout.addView(imageView);
        }
    }

    /**
     * One holder type serves every review row; the summary views in it are shown only at position
     * 0.
     */
    public static class ReviewViewHolder extends RecyclerView.ViewHolder {
        View reviewsSummaryLayout;
        ImageView productImage;
        TextView reviewsLayoutTitle;
        LinearLayout reviewsRatingLayout;
        TextView reviewAuthor;
        TextView reviewText;
        LinearLayout reviewRatingLayout;
        LinearLayout reviewImagesLayout;

        public ReviewViewHolder(View view) {
            super(view);
            reviewsSummaryLayout = view.findViewById(R.id.reviewsSummaryLayout);
            productImage = (ImageView) view.findViewById(R.id.productImage);
            reviewsLayoutTitle = (TextView) view.findViewById(R.id.reviewsLayoutTitle);
            reviewsRatingLayout = (LinearLayout) view.findViewById(R.id.reviewsRatingLayout);
            reviewAuthor = (TextView) view.findViewById(R.id.reviewAuthor);
            reviewText = (TextView) view.findViewById(R.id.reviewText);
            reviewRatingLayout = (LinearLayout) view.findViewById(R.id.reviewRatingLayout);
            reviewImagesLayout = (LinearLayout) view.findViewById(R.id.reviewImagesLayout);
        }
    }

    /**
     * Not static, so the click listener reads the adapter's current onLoadMoreClickListener at tap
     * time, and a listener set after the footer was created still receives taps.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView noReviewsText;
        Button loadMoreReviewsBtn;

        public FooterViewHolder(View view) {
            super(view);
            noReviewsText = (TextView) view.findViewById(R.id.noReviewsText);
            loadMoreReviewsBtn = (Button) view.findViewById(R.id.loadMoreReviewsBtn);
            loadMoreReviewsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onLoadMoreClickListener != null) {
                        onLoadMoreClickListener.onClick();
                    }
                }
            });
        }
    }
}
