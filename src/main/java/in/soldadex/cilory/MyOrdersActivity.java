/*
 * Lists the signed-in customer's orders one page at a time. onCreate shows a login prompt when
 * GeneralUtils rejects the current customer; otherwise it sets up a RecyclerView with an
 * OrderListAdapter and loads the first page. getOrders advances pageNum and fetches that page. The
 * adapter's load-more callback calls it again, and a swipe-refresh calls it after resetting
 * pageNum to 0. Each response sets noMoreOrders and noOrdersFound, which are exposed through
 * public getters. The NEW_ORDER extra makes back navigation return to the home screen.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.soldadex.cilory.adapters.OrderListAdapter;
import in.soldadex.cilory.model.json.CustomerOrders;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyOrdersActivity extends BaseActivity {

    /**
     * The last page requested; 0 means none yet, so the pre-increment in getOrders asks for page
     * 1.
     */
    private int pageNum = 0;
    private boolean noMoreOrders;
    private boolean noOrdersFound;
    /**
     * Read from the "NEW_ORDER" intent extra, which defaults to false when the extra is absent.
     */
    private boolean newOrderPlaced;

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showMenuIcons = false;
        super.onCreate(savedInstanceState);

        newOrderPlaced = getIntent().getBooleanExtra("NEW_ORDER", false);

        if (!GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())) {
            findViewById(R.id.notLoggedInLayout).setVisibility(View.VISIBLE);
            Button loginBtn = (Button) findViewById(R.id.loginBtn);
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login screen opens on top of this one, and this activity is not
                    // finished.
                    Intent loginIntent = new Intent(MyOrdersActivity.this.getBaseContext(), PhoneLoginActivity.class);
                    MyOrdersActivity.this.startActivity(loginIntent);
                }
            });
            stopAllProgressBars();
        } else {
            RecyclerView ordersLayout = (RecyclerView) findViewById(R.id.ordersLayout);
            ordersLayout.setHasFixedSize(true);
            ordersLayout.setVisibility(View.VISIBLE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            ordersLayout.setLayoutManager(layoutManager);

            // The adapter starts empty. Its load-more hook calls getOrders, which fetches the page
            // after pageNum.
            OrderListAdapter orderListAdapter = new OrderListAdapter(MyOrdersActivity.this);
            orderListAdapter.setOnLoadMoreClickListener(new OrderListAdapter.OnLoadMoreClickListener() {
                @Override
                public void onClick() {
                    getOrders();
                }
            });
            ordersLayout.setAdapter(orderListAdapter);

            getOrders();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_my_orders;
    }

    private void getOrders() {
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        // Swipe-refresh is turned off while a load runs, so a refresh cannot reset pageNum
        // mid-request. It is turned back on in success when orders exist, or in failure when the
        // list is non-empty.
        swipeRefreshLayout.setEnabled(false);

        startSmoothProgressBar();
        // pageNum moves forward before the response arrives; a failed request takes it back, so
        // the next load asks for that page again.
        HttpService.getInstance().getAllOrdersOfCustomer(++pageNum, new Callback<CustomerOrders>() {
            @Override
            public void success(CustomerOrders customerOrders, Response response) {
                stopAllProgressBars();
                findViewById(R.id.contentView).setVisibility(View.VISIBLE);

                // Reflects this page only: an empty page 3 sets it true while earlier rows stay
                // listed.
                noOrdersFound = customerOrders.getOrders().isEmpty();
                // a page with fewer than 10 orders is taken as the last one
                noMoreOrders = customerOrders.getOrders().size() < 10;

                // Only an empty page 1 shows the empty layout; an empty later page just ends paging
                // below the rows already listed.
                if (customerOrders.getOrders().isEmpty() && pageNum == 1) {
                    swipeRefreshLayout.setEnabled(false);
                    MyOrdersActivity.this.findViewById(R.id.emptyOrdersLayout).setVisibility(View.VISIBLE);
                    Button continueShoppingBtn = (Button) MyOrdersActivity.this.findViewById(R.id.continueShoppingBtn);
                    continueShoppingBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent homeIntent = new Intent(MyOrdersActivity.this.getBaseContext(), HomePagerActivity.class);
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MyOrdersActivity.this.startActivity(homeIntent);
                        }
                    });
                } else {
                    swipeRefreshLayout.setEnabled(true);
                    // Stops the pull-to-refresh spinner once fresh data has arrived.
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Resetting to 0 makes the next request ask for page 1, which replaces
                            // the whole list.
                            pageNum = 0;
                            getOrders();
                        }
                    });

                    RecyclerView ordersLayout = (RecyclerView) findViewById(R.id.ordersLayout);
                    OrderListAdapter adapter = (OrderListAdapter) ordersLayout.getAdapter();
                    // Page 1 replaces the list. Later pages are appended and only the new range is
                    // announced, e.g. 10 rows plus 7 new gives notifyItemRangeInserted(10, 7); the
                    // footer after them is rebound so its load-more button follows noMoreOrders.
                    if (pageNum == 1) {
                        adapter.getOrders().clear();
                        adapter.getOrders().addAll(customerOrders.getOrders());
                        adapter.notifyDataSetChanged();
                    } else {
                        int curLen = adapter.getOrders().size();
                        adapter.getOrders().addAll(customerOrders.getOrders());
                        adapter.notifyItemRangeInserted(curLen, customerOrders.getOrders().size());
                        adapter.notifyItemChanged(adapter.getOrders().size());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                pageNum--;
                swipeRefreshLayout.setRefreshing(false);
                // Refresh is allowed again only if rows are already shown; when page 1 itself
                // fails, swiping stays off.
                swipeRefreshLayout.setEnabled(!((OrderListAdapter) ((RecyclerView) findViewById(R.id.ordersLayout)).getAdapter()).getOrders().isEmpty());
                MyOrdersActivity.this.stopAllProgressBars();
                MyOrdersActivity.this.handleRetrofitError(error);
            }
        });
    }

    /**
     * Holds the result of the latest page; false until a response arrives.
     */
    public boolean isNoMoreOrders() {
        return noMoreOrders;
    }

    /**
     * True when the latest page came back empty, as set in the success callback.
     */
    public boolean isNoOrdersFound() {
        return noOrdersFound;
    }

    /**
     * Finishes this screen and starts HomePagerActivity with FLAG_ACTIVITY_CLEAR_TOP, so an
     * existing home instance in the task is brought forward and the activities above it are
     * closed.
     */
    private void goHome() {
        this.finish();
        Intent homeIntent = new Intent(MyOrdersActivity.this.getBaseContext(), HomePagerActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MyOrdersActivity.this.startActivity(homeIntent);
    }

    @Override
    public void onBackPressed() {
        // After a new order, back leads to the home screen instead of the previous one;
        // super.onBackPressed still runs afterwards.
        if (newOrderPlaced) {
            goHome();
        }
        super.onBackPressed();
    }
}
