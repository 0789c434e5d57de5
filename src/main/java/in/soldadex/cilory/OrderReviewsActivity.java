/*
 * Shows the signed-in customer's order reviews in a paged list, or a login prompt when the stored
 * customer fails validation. onCreate sets up a vertical RecyclerView with an
 * OrderReviewsListAdapter. The adapter's load-more callback and the pull-to-refresh listener both
 * go through getOrderReviews, which asks HttpService for the next page. The success callback
 * either refills the adapter's list for page 1 or appends to it for later pages. pageNum,
 * noOrdersFound and noMoreOrders hold the paging state shared between calls, and requests must
 * follow the adapter setup because the callbacks cast the RecyclerView's adapter.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.soldadex.cilory.adapters.OrderReviewsListAdapter;
import in.soldadex.cilory.json.OrderReviewsResponse;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderReviewsActivity extends BaseActivity {
    /**
     * True when the most recently received page held no reviews.
     */
    private boolean noOrdersFound;
    /**
     * Starts at 0 before any request, then holds the number of the page in flight or last loaded.
     */
    private int pageNum = 0;
    /**
     * True when the last page had fewer than 10 reviews, which is taken as the end of the list.
     */
    private boolean noMoreOrders;

    @Override
    protected String getGAScreenName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_order_reviews;
    }

    /**
     * Public so code holding a reference to this activity can ask whether the last page came back
     * short.
     */
    public boolean isNoMoreOrders() {
        return noMoreOrders;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        CustomerProfile customer = HttpService.getInstance().getAppCustomer();
        // A customer that fails GeneralUtils.isValidCustomer counts as logged out, and on that
        // path no reviews are requested.
        boolean notLoggedIn = !GeneralUtils.isValidCustomer(customer);

        if (notLoggedIn) {
            findViewById(R.id.notLoggedInLayout).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.loginBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent loginIntent = new Intent(getBaseContext(), PhoneLoginActivity.class);
                    startActivity(loginIntent);
                }
            });
            // Nothing loads on this path, so the progress bars are stopped at once.
            stopAllProgressBars();

        } else {


            RecyclerView ordersLayout = (RecyclerView) findViewById(R.id.ordersLayout);
            // Adding rows never changes the RecyclerView's own size, which lets it skip a full
            // relayout on inserts.
            ordersLayout.setHasFixedSize(true);
            ordersLayout.setVisibility(View.VISIBLE);

            // use a linear layout manager
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(),
                    LinearLayoutManager.VERTICAL, false);
            ordersLayout.setLayoutManager(mLayoutManager);

            // specify an adapter
            OrderReviewsListAdapter mAdapter = new OrderReviewsListAdapter(this);
            // The adapter's load-more button asks for the next page through the same path as the
            // first load.
            mAdapter.setOnLoadMoreClickListener(new OrderReviewsListAdapter.OnLoadMoreClickListener() {
                @Override
                public void onClick() {
                    getOrderReviews();
                }
            });

            ordersLayout.setAdapter(mAdapter);

            // First request; pageNum is 0 here, so it asks for page 1.
            getOrderReviews();


        }
    }


    /**
     * Requests the next page and fills the adapter. pageNum is incremented before the call, so
     * pages are numbered from 1, and taken back when the call fails; refresh resets it to 0 to
     * reload page 1.
     */
    private void getOrderReviews() {
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh stays off while a request is in flight and is re-enabled when a page
        // is listed, or when a request fails while reviews are listed.
        swipeRefreshLayout.setEnabled(false);
        startSmoothProgressBar();

        // Pre-increment sends the new page number: 0 becomes 1 on the first call, and a later
        // load-more sends 2.
        HttpService.getInstance().getOrdersReviews(++pageNum, new Callback<OrderReviewsResponse>() {
            @Override
            public void success(OrderReviewsResponse orderReviewsResponse, Response response) {
                stopAllProgressBars();
                findViewById(R.id.contentView).setVisibility(View.VISIBLE);

                // A full page is 10 reviews, so a page of 7 sets noMoreOrders, and so does an
                // empty page.
                noOrdersFound = (orderReviewsResponse.getOrderReviews().isEmpty());
                noMoreOrders = (orderReviewsResponse.getOrderReviews().size() < 10);

                // An empty page 1 shows the empty layout; an empty later page just ends paging
                // below the reviews already listed.
                if (orderReviewsResponse.getOrderReviews().isEmpty() && pageNum == 1) {
                    swipeRefreshLayout.setEnabled(false);
                    findViewById(R.id.emptyOrdersLayout).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.continueShoppingBtn)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent homeIntent = new Intent(getBaseContext(), HomePagerActivity.class);
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(homeIntent);
                        }
                    });

                } else {
                    swipeRefreshLayout.setEnabled(true);
                    swipeRefreshLayout.setRefreshing(false);
                    // The listener is set again on every non-empty success; a refresh resets
                    // paging so the next success takes the page-1 branch and replaces the list.
                    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            pageNum = 0;
                            getOrderReviews();
                        }
                    });

                    RecyclerView ordersLayout = (RecyclerView) findViewById(R.id.ordersLayout);
                    OrderReviewsListAdapter adapter = (OrderReviewsListAdapter) ordersLayout.getAdapter();

                    // Page 1 replaces the list outright, which also covers a refresh after several
                    // pages have loaded.
                    if (pageNum == 1) {
                        adapter.getOrderReviews().clear();
                        adapter.getOrderReviews().addAll(orderReviewsResponse.getOrderReviews());
                        adapter.notifyDataSetChanged();

                    } else {
                        // Insert position is taken before addAll and is one past the header, e.g.
                        // 10 rows then 10 more inserts at 11 with count 10. The footer after them
                        // is rebound so its load-more button follows noMoreOrders.
                        int positionStart = adapter.getOrderReviews().size() + 1;
                        adapter.getOrderReviews().addAll(orderReviewsResponse.getOrderReviews());
                        adapter.notifyItemRangeInserted(positionStart, orderReviewsResponse.getOrderReviews().size());
                        adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // Undoes the pre-increment so a retry asks for the same page; a failed page 3
                // leaves pageNum at 2.
                pageNum--;
                swipeRefreshLayout.setRefreshing(false);
                // Refresh is allowed only when reviews are already listed, so a failed first load
                // leaves it off.
                swipeRefreshLayout.setEnabled(!((OrderReviewsListAdapter) ((RecyclerView) findViewById(R.id.ordersLayout)).getAdapter()).getOrderReviews().isEmpty());
                stopAllProgressBars();
                // The UI is reset before handleRetrofitError runs.
                handleRetrofitError(error);
            }
        });
    }


}
