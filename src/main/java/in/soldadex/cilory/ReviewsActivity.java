/*
 * Shows a product's reviews in a paged list with a load-more action. onCreate reads the product
 * id, images and link rewrite from the intent, builds a ReviewsAdapter and asks for the first
 * page; each load-more click asks for the next one. getReviews keeps the page counter in pageNum.
 * On each reply it updates the count and overall rating, replaces the list for page 1 or appends
 * later pages, and sets the two flags exposed by isNoReviewsFound and isNoMoreReviews.
 */
package in.soldadex.cilory;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.adapters.ReviewsAdapter;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.model.json.ProductReviews;
import in.soldadex.cilory.service.HttpService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReviewsActivity extends BaseActivity {

    private int productId;
    private int pageNum = 0;
    private String linkRewrite;
    /**
     * Both flags are set from the latest page only. For example, if page 3 arrives with 0 reviews,
     * noReviewsFound becomes true even though pages 1 and 2 had reviews.
     */
    private boolean noReviewsFound;
    private boolean noMoreReviews;
    private List<Image> productImages = new ArrayList<>();

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_reviews;
    }

    public boolean isNoReviewsFound() {
        return noReviewsFound;
    }

    public boolean isNoMoreReviews() {
        return noMoreReviews;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);
        // If there is no PRODUCT_ID extra, the id defaults to 1.
        productId = getIntent().getIntExtra("PRODUCT_ID", 1);
        productImages = (List<Image>) getIntent().getSerializableExtra("PRODUCT_IMAGES");
        linkRewrite = getIntent().getStringExtra("LINK_REWRITE");
        RecyclerView reviewsRecyclerView = (RecyclerView) findViewById(R.id.reviewsRecyclerView);
        reviewsRecyclerView.setHasFixedSize(true);
        reviewsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        ReviewsAdapter adapter = new ReviewsAdapter(this, productImages, linkRewrite);
        adapter.setOnLoadMoreClickListener(new ReviewsAdapter.OnLoadMoreClickListener() {
            @Override
            public void onClick() {
                getReviews();
            }
        });
        reviewsRecyclerView.setAdapter(adapter);
        getReviews();
    }

    private void getReviews() {
        startSmoothProgressBar();
        // pageNum goes up before the request is sent, so the first request asks for page 1. A
        // failed request gives its page number back, so the next try asks for the same page.
        HttpService.getInstance().getProductReviews(productId, ++pageNum, new Callback<ProductReviews>() {
            @Override
            public void failure(RetrofitError error) {
                pageNum--;
                stopAllProgressBars();
                handleRetrofitError(error);
            }

            @Override
            public void success(ProductReviews productReviews, Response response) {
                stopAllProgressBars();
                findViewById(R.id.contentView).setVisibility(View.VISIBLE);
                // The content view is shown on the first successful reply, even when that page is
                // empty.
                noReviewsFound = productReviews.getReviews().isEmpty();
                // A page with fewer than 10 reviews is treated as the last one
                noMoreReviews = productReviews.getReviews().size() < 10;

                ReviewsAdapter adapter = (ReviewsAdapter) ((RecyclerView) findViewById(R.id.reviewsRecyclerView)).getAdapter();
                adapter.setCount(productReviews.getCount());
                adapter.setOverallRating(productReviews.getOverallRating());
                // Page 1 replaces the whole list and redraws every row. A later page appends
                // instead: with 10 rows shown and 7 new ones, this calls
                // notifyItemRangeInserted(10, 7), so only the new rows are signalled.
                if (pageNum == 1) {
                    adapter.getReviews().clear();
                    adapter.getReviews().addAll(productReviews.getReviews());
                    adapter.notifyDataSetChanged();
                } else {
                    int lastSize = adapter.getReviews().size();
                    adapter.getReviews().addAll(productReviews.getReviews());
                    adapter.notifyItemRangeInserted(lastSize, productReviews.getReviews().size());
                }
            }
        });
    }

}
