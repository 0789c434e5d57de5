/*
 * Shows a two-column, paged product grid for either a search query or a category, and loads each
 * page through HttpService into ProductListAdapter. onCreate picks the mode from the intent:
 * search extras, category extras, or a VIEW URI that overrides the category extras. It then wires
 * the grid, the sort dialog and the filter screen, and fetches the first page. fetchProducts is
 * the only loader. The fetchingProducts and productsNotFound flags decide whether scrolling to the
 * end may request another page, and sort or filter changes reload from start 1 with clear set. The
 * scroll callbacks slide the toolbar wrapper between 0 and minus the toolbar height.
 */
package in.soldadex.cilory;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;

import in.soldadex.cilory.adapters.ProductListAdapter;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.Filter;
import in.soldadex.cilory.model.json.FilterValue;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.model.json.ProductListResponse;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.AppConstants;
import in.soldadex.cilory.util.GeneralUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductListActivity extends BaseActivity implements ObservableScrollViewCallbacks {
    private ObservableRecyclerView mRecyclerView;
    private View mtoolbarWrapper;
    /**
     * Scroll position at which the current drag began moving the toolbar; onScrollChanged measures
     * the toolbar offset from it, and it is reset to 0 when the finger lifts.
     */
    private int mBaseTranslationY;

    private ProductListAdapter productListAdapter;

    /**
     * Category sent to getProductsByCategoryId and to FiltersActivity; in search mode it stays 0
     * and only shows up in the screen name.
     */
    private int categoryId;

    /**
     * Passed unchanged to the category request; it can become null when the intent extra or the
     * target URL lacks it.
     */
    private String dpaids = "";

    private String searchQuery;
    private String searchType;
    private String searchValue;

    /**
     * Query-string fragment for the selected filters, sent right after sortFilter; it comes from
     * the intent, the VIEW URI or getFilterString.
     */
    private String otherFilter = "";

    /**
     * Query-string fragment for ordering; until the user picks a sort, every category fetch resets
     * it to the default position order.
     */
    private String sortFilter = "";

    /**
     * True from the start of a request until its callback runs, so the adapter's last-item signal
     * cannot start a second overlapping page load.
     */
    private boolean fetchingProducts;
    /**
     * Set when a page comes back empty or shorter than the page size; it stops further paging
     * requests.
     */
    private boolean productsNotFound;

    private boolean sortSelectedByUser;

    /**
     * Single builder reused by showSortOptions, which sets its title, items and button again
     * before each show.
     */
    private AlertDialog.Builder builder;

    /**
     * Round-trips through FiltersActivity as a Serializable extra; on a first category page it is
     * replaced by the server's filters until filtersApplied is set.
     */
    private List<Filter> filters = new ArrayList<>();

    /**
     * Set only when FiltersActivity returns result 1; from then on, first pages keep the local
     * filters instead of taking the server's.
     */
    private boolean filtersApplied = false;

    /**
     * Checked row in the sort dialog; starts at 1 and then follows the user's last choice.
     */
    private int sortItemIndex = 1;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_product_list;
    }

    @Override
    protected String getTagName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from another screen with the toolbar fully slid away brings it back into
        // view.
        if (toolbarIsHidden()) {

            ObjectAnimator.ofFloat(mtoolbarWrapper, "translationY", 0f).start();
        }

        Button btn = (IconButton) findViewById(R.id.otherFilterBtn);

        // FiltersActivity returns 1 when filters are applied, 2 when they are cleared
        if (requestCode == 1 && resultCode == 1) {
            //noinspection unchecked
            this.filters = (List<Filter>) data.getSerializableExtra("FILTERS");
            filtersApplied = true;
            btn.setTextColor(ContextCompat.getColor(this, R.color.button_orange));
            // Rebuild the filter fragment from the returned selections and reload from the first
            // product, replacing the current grid.
            this.otherFilter = getFilterString();
            fetchProducts(1, true);
        }

        if (requestCode == 1 && resultCode == 2) {
            //noinspection unchecked
            this.filters = (List<Filter>) data.getSerializableExtra("FILTERS");
            // Black text marks that no filters are active; the list is still rebuilt, because
            // cleared selections give a shorter fragment.
            btn.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            this.otherFilter = getFilterString();
            fetchProducts(1, true);
        }
    }

    @Override
    protected String getGAScreenName() {
        // Search mode names the screen after the query; otherwise the name joins class, category
        // id and title, e.g. "ProductListActivity - 12-Shirts".
        if (this.searchQuery != null && !this.searchQuery.isEmpty())
            return "SearchResultsActivity - " + this.searchQuery;
        else return this.getClass().getSimpleName() + " - " + categoryId + "-" + getTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        super.onCreate(savedInstanceState);
        HttpService.getInstance().expireKeysIfNeeded();
        builder = new AlertDialog.Builder(this);
        mtoolbarWrapper = findViewById(R.id.toolbarWrapper);
        final Intent rcIntent = getIntent();
        // A non-empty SEARCH_QUERY puts the screen in search mode, where the filter bar is hidden
        // and the category extras are ignored.
        searchQuery = rcIntent.getStringExtra("SEARCH_QUERY");
        searchType = rcIntent.getStringExtra("SEARCH_TYPE");
        searchValue = rcIntent.getStringExtra("SEARCH_VALUE");

        View filtersLayout = findViewById(R.id.filtersLayout);

        if (searchQuery != null && !searchQuery.isEmpty()) {
            setTitle("Search Results");
            filtersLayout.setVisibility(View.GONE);

        } else {
            // Category mode: the id defaults to 1 when the extra is absent.
            categoryId = rcIntent.getIntExtra("CATEGORY_ID", 1);
            dpaids = rcIntent.getStringExtra("DPAIDS");
            String title = rcIntent.getStringExtra("TITLE");
            setTitle(title);

            Log.d(getTagName(), "categoryId: " + categoryId + ", name: " + title);

            // A preset filter fragment from the caller; null or empty keeps the empty default.
            String otherFilters = rcIntent.getStringExtra("FILTERS_STR");
            if (otherFilters != null && !otherFilters.isEmpty()) {
                this.otherFilter = otherFilters;
            }

            // A VIEW intent overrides the extras with URI query parameters. An id_category that
            // is missing or not numeric only logs the exception and keeps the category above, and
            // a missing filterStr keeps the filters above. DPAIDS is read from the nested
            // target_url, and a parse failure there only logs the exception.
            if (Intent.ACTION_VIEW.equals(rcIntent.getAction())) {
                Uri uri = rcIntent.getData();
                Log.d(getTagName(), "INTENT ACTION VIEW " + uri);

                try {
                    categoryId = Integer.parseInt(uri.getQueryParameter("id_category"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The title comes from the URI as well, so a link without a title parameter leaves
                // the screen untitled.
                setTitle(uri.getQueryParameter("title"));
                if (uri.getQueryParameter("filterStr") != null)
                    otherFilter = uri.getQueryParameter("filterStr");

                Log.d(getTagName(), "INTENT ACTION VIEW, otherFilter = " + otherFilter);

                String targetUrl = uri.getQueryParameter("target_url");

                Log.d(getTagName(), "INTENT ACTION VIEW, targetUrl = " + targetUrl);

                if (!TextUtils.isEmpty(targetUrl)) {
                    try {
                        Uri tU = Uri.parse(targetUrl);
                        // A target URL without DPAIDS sets dpaids to null and does not keep the
                        // extra read above.
                        dpaids = tU.getQueryParameter("DPAIDS");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Shown here for category mode; each category response later hides it again if the
            // server sends no filters.
            filtersLayout.setVisibility(View.VISIBLE);
        }

        mRecyclerView = findViewById(R.id.productListRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setScrollViewCallbacks(this);

        // Two columns. Row 0 is a header spanning both, and row n shows product n - 1, which spans
        // both columns when isShowBig is set; e.g. position 5 checks product 4.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (position == 0) {
                    return 2;
                }

                if (adapter != null && ((ProductListAdapter) adapter).getProducts().get(position - 1).isShowBig())
                    return 2;

                return 1;
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The screen name is computed here, after the title has been set from the extras or the
        // URI.
        productListAdapter = new ProductListAdapter(this, this.searchQuery, getGAScreenName());

        mRecyclerView.setAdapter(productListAdapter);

        productListAdapter.setOnViewHolderListener(new ProductListAdapter.OnViewHolderListener() {
            @Override
            public void onRequestedLastItem() {
                // The next start is the 1-based index of the first missing product; e.g. with 40
                // loaded, the request asks from 41.
                if (!fetchingProducts && !productsNotFound) {
                    List<Product> products = productListAdapter.getProducts();
                    Log.d(getTagName(), "fetching more products, current size: " + products.size());
                    fetchProducts(products.size() + 1, false);
                }
            }
        });

        productListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // An insert at position 1, just below the header, only happens on the first page or
                // right after a clear, so the list jumps back to the top for a fresh result set but
                // not while paging.
                if (positionStart == 1) {
                    mLayoutManager.scrollToPosition(0);
                }
            }
        });

        final IconButton sortFilterBtn = (IconButton) findViewById(R.id.sortFilterBtn);
        if (!TextUtils.isEmpty(this.sortFilter))
            sortFilterBtn.setTextColor(ContextCompat.getColor(this, R.color.button_orange));
        sortFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortOptions();
            }
        });

        // Opens FiltersActivity with the current filters and category under request code 1, which
        // onActivityResult matches.
        View otherFilterBtn = findViewById(R.id.otherFilterBtn);
        otherFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), FiltersActivity.class);
                intent.putExtra("FILTERS", (Serializable) ProductListActivity.this.filters);
                intent.putExtra("CATEGORY_ID", ProductListActivity.this.categoryId);
                startActivityForResult(intent, 1);
            }
        });

        // First page, with nothing to clear.
        fetchProducts(1, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen reveals a toolbar that was slid fully away.
        if (toolbarIsHidden()) {
            showToolbar();
        }
    }

    /**
     * start is the 1-based index of the first product wanted. clear empties the grid only when the
     * response arrives, so the old items stay visible while loading. The search branch leaves the
     * grid untouched when a page is empty; the category branch clears it anyway.
     */
    private void fetchProducts(int start, final boolean clear) {
        fetchingProducts = true;
        if (searchQuery != null && !searchQuery.isEmpty()) {
            startSmoothProgressBar();

            HttpService.getInstance().getSearchResults(searchQuery, searchType, searchValue, start, new Callback<ProductListResponse>() {
                @Override
                public void success(final ProductListResponse productsResponse, Response response) {
                    stopSmoothProgressBar();
                    stopCircularProgressBar();
                    IconButton sortFilterBtn = (IconButton) findViewById(R.id.sortFilterBtn);
                    IconButton otherFilterBtn = (IconButton) findViewById(R.id.otherFilterBtn);
                    // Both buttons are enabled again on every successful response, in both
                    // branches.
                    sortFilterBtn.setEnabled(true);
                    otherFilterBtn.setEnabled(true);

                    fetchingProducts = false;
                    List<Product> newProducts = productsResponse.getProducts();
                    Log.d(getTagName(), "(search) newProducts.size: " + newProducts.size());
                    if (newProducts.isEmpty()) {
                        productsNotFound = true;
                        Toast.makeText(ProductListActivity.this, "No products found matching your search criteria.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (clear) {
                            Log.d(getTagName(), "clearing grid");
                            productListAdapter.getProducts().clear();
                            productListAdapter.notifyDataSetChanged();
                        }
                        int currentIndex = productListAdapter.getProducts().size();
                        productListAdapter.getProducts().addAll(newProducts);
                        // Row 0 is the header, so product i is adapter row i + 1; the header is
                        // filled only once products exist, so it is bound again too.
                        productListAdapter.notifyItemChanged(0);
                        productListAdapter.notifyItemRangeInserted(currentIndex + 1, newProducts.size());

                        // A page shorter than PRODUCT_LIST_PAGESIZE is taken as the last one; e.g.
                        // with a size of 20 and 12 returned, paging stops.
                        productsNotFound = newProducts.size() < AppConstants.PRODUCT_LIST_PAGESIZE;

                        trackProductImpression(newProducts, productsResponse.getCategoryName());
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    fetchingProducts = false;
                    stopSmoothProgressBar();
                    stopCircularProgressBar();
                    handleRetrofitError(error);
                }
            });
        } else {
            startSmoothProgressBar();
            // Without a user choice, every category fetch starts from the default position
            // ordering, which the check below may rewrite.
            if (!sortSelectedByUser) sortFilter = "orderby=position&orderway=desc&";

            CustomerProfile profile = HttpService.getInstance().getAppCustomer();
            // A customer type that was never stored counts as 2, so it does not get the
            // repeat-visitor ordering.
            int customerType = HttpService.getInstance().getSharedPreferences().getInt("PREFERENCE_CUSTOMER_TYPE", 2);
            // Only a valid customer whose stored type is 1 gets the position_repeat_visitor
            // ordering. The rewrite works on the string, so a user-chosen sort that contains
            // orderby=position& is rewritten too; a user-chosen sort kept from an earlier fetch is
            // already rewritten and stays as it is.
            if (GeneralUtils.isValidCustomer(profile) && customerType == 1) {
                if (sortFilter.contains("orderby=position&")) {
                    sortFilter = sortFilter.replace("orderby=position&", "orderby=position_repeat_visitor&");
                }
            }

            Log.d(getTagName(), "Sort filter: " + sortFilter);
            Log.d(getTagName(), "other filter: " + otherFilter);
            // The server receives sort and filter parameters as one string, with sortFilter first
            // and otherFilter straight after.
            HttpService.getInstance().getProductsByCategoryId(categoryId, start, sortFilter + otherFilter, dpaids, new Callback<ProductListResponse>() {
                @Override
                public void success(ProductListResponse productsResponse, Response response) {
                    stopAllProgressBars();
                    IconButton sortFilterBtn = (IconButton) findViewById(R.id.sortFilterBtn);
                    IconButton otherFilterBtn = (IconButton) findViewById(R.id.otherFilterBtn);
                    sortFilterBtn.setEnabled(true);
                    otherFilterBtn.setEnabled(true);

                    fetchingProducts = false;
                    List<Product> newProducts = productsResponse.getProducts();
                    // Only the first page refreshes the returns flag and the category list,
                    // whether or not the grid is being cleared.
                    if (start == 1) {
                        productListAdapter.setReturnsNotAllowed(productsResponse.isReturnsNotAllowed());
                        productListAdapter.getCategories().clear();
                        productListAdapter.getCategories().addAll(productsResponse.getCategories());
                    }
                    Log.d(getTagName(), "newProducts.size: " + newProducts.size());
                    if (newProducts.size() > 0) {
                        if (clear) {
                            Log.d(getTagName(), "clearing grid");
                            productListAdapter.getProducts().clear();
                            productListAdapter.notifyDataSetChanged();
                        }
                        int insertedAt = productListAdapter.getProducts().size();
                        productListAdapter.getProducts().addAll(newProducts);

                        // Row 0 is the header, so product i is adapter row i + 1; the header is
                        // filled only once products exist, so it is bound again too.
                        productListAdapter.notifyItemChanged(0);
                        productListAdapter.notifyItemRangeInserted(insertedAt + 1, newProducts.size());

                        // Filters from the server replace the local list on the first page until
                        // the user applies filters. Slider selections are stored as 0-based steps,
                        // not values. For example, min 100 and max 500 give a selected range of 0
                        // to 399.
                        if (start == 1 && !filtersApplied) {
                            filters = productsResponse.getFilters();
                            for (Filter filter : filters) {
                                if (filter.isSlider()) {
                                    filter.setSelectedMin(0);
                                    filter.setSelectedMax((filter.getMax() - filter.getMin()) - 1);
                                }
                            }
                        }
                        productsNotFound = newProducts.size() < AppConstants.PRODUCT_LIST_PAGESIZE;

                        trackProductImpression(newProducts, productsResponse.getCategoryName());
                    } else {
                        // An empty result on a reload still empties the grid, so stale products
                        // from the earlier sort or filters disappear.
                        if (clear) {
                            Log.d(getTagName(), "clearing grid");
                            productListAdapter.getProducts().clear();
                            productListAdapter.notifyDataSetChanged();
                        }
                        productsNotFound = true;
                        Toast.makeText(ProductListActivity.this, "No products found.", Toast.LENGTH_SHORT).show();
                    }

                    // The filter bar follows whether any filters are known, so a category without
                    // filters hides it.
                    if (!filters.isEmpty())
                        findViewById(R.id.filtersLayout).setVisibility(View.VISIBLE);
                    else findViewById(R.id.filtersLayout).setVisibility(View.GONE);
                }

                @Override
                public void failure(RetrofitError error) {
                    stopAllProgressBars();
                    handleRetrofitError(error);
                    // Cleared after the error is handled, so a later scroll to the end can try the
                    // page again.
                    fetchingProducts = false;
                }
            });
        }

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // The toolbar follows the finger only while dragging; flings and releases are settled in
        // onUpOrCancelMotionEvent.
        if (dragging) {
            int toolbarHeight = toolbar.getHeight();
            // A new drag re-anchors at the current scroll unless the toolbar is already fully
            // hidden.
            if (firstScroll && -toolbarHeight < mtoolbarWrapper.getTranslationY()) {
                mBaseTranslationY = scrollY;
            }
            // The offset is the distance scrolled since the anchor, clamped between minus the
            // toolbar height and 0; e.g. height 56 and anchor 100 give -30 at scrollY 130, and -56
            // at scrollY 200.
            float translationY = ScrollUtils.getFloat(-(scrollY - mBaseTranslationY), -toolbarHeight, 0);
            // Running show or hide animations are stopped so they cannot overwrite the offset set
            // by the finger.
            mtoolbarWrapper.clearAnimation();
            mtoolbarWrapper.animate().cancel();
            mtoolbarWrapper.setTranslationY(translationY);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        mBaseTranslationY = 0;

        if (scrollState == ScrollState.DOWN) {
            showToolbar();
        } else if (scrollState == ScrollState.UP) {
            // Scrolling up hides the toolbar only once the list has moved at least a toolbar
            // height; nearer the top it snaps back into view.
            if (toolbar.getHeight() <= mRecyclerView.getCurrentScrollY()) {
                hideToolbar();
            } else {
                showToolbar();
            }
        } else {
            // Even if onScrollChanged occurs without scrollY changing, toolbar should be adjusted
            if (!toolbarIsShown() && !toolbarIsHidden()) {
                // Toolbar is moving but doesn't know which to move:
                // you can change this to hideToolbar()
                showToolbar();
            }
        }
    }

    private boolean toolbarIsShown() {
        // Exact float comparison, so a toolbar partway through an animation counts as neither
        // shown nor hidden.
        return mtoolbarWrapper.getTranslationY() == 0;
    }

    private boolean toolbarIsHidden() {
        return mtoolbarWrapper.getTranslationY() == -toolbar.getHeight();
    }

    /**
     * Slides the wrapper back to 0 over 200 ms, and does nothing if it is already there.
     */
    private void showToolbar() {
        float toolbarTranslationY = mtoolbarWrapper.getTranslationY();

        if (toolbarTranslationY != 0f) {
            mtoolbarWrapper.clearAnimation();
            mtoolbarWrapper.animate().cancel();
            ObjectAnimator.ofFloat(mtoolbarWrapper, "translationY", 0f).setDuration(200).start();
        }
    }

    /**
     * Slides the wrapper from its current offset to minus the toolbar height over 200 ms, and
     * skips the animation if it is already there.
     */
    private void hideToolbar() {
        float toolbarTranslationY = mtoolbarWrapper.getTranslationY();
        float height = -toolbar.getHeight();
        if (toolbarTranslationY != height) {
            mtoolbarWrapper.clearAnimation();
            mtoolbarWrapper.animate().cancel();
            ObjectAnimator.ofFloat(mtoolbarWrapper, "translationY", toolbarTranslationY, height).setDuration(200).start();
        }
    }

    /**
     * Shows a dialog with the given referral URL. Tapping the URL copies it to the clipboard, and
     * the share button opens a plain-text share chooser; both actions dismiss the dialog.
     */
    public void showReferAndEarnDialog(final String url) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Share this link");

        View view = this.getLayoutInflater().inflate(R.layout.dialog_share_and_earn, null);
        b.setView(view);

        // The dialog is shown before its views are filled in; this works because the same inflated
        // view is set on the builder and changed here.
        final AlertDialog alertDialog = b.show();

        TextView referralUrl = (TextView) view.findViewById(R.id.referralUrl);
        referralUrl.setText(url);

        referralUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", url);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "Url copied", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareBody = "Get ₹250 instantly by signing up on Cilory. Use this link: " + url;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Get ₹250 now!!");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share using"));

                alertDialog.dismiss();
            }
        });
    }

    private void showSortOptions() {
        final IconButton sortFilterBtn = (IconButton) findViewById(R.id.sortFilterBtn);
        // The reused builder gets its items again on each call, so the row checked on opening is
        // always the last chosen sort.
        builder.setTitle(R.string.filter_sort_title)
                .setSingleChoiceItems(R.array.sort_options_titles, sortItemIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortItemIndex = which;
                        applySortFilter(which);
                        sortFilterBtn.setTextColor(ContextCompat.getColor(ProductListActivity.this, R.color.button_orange));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        builder.show();
    }

    private void applySortFilter(int which) {
        sortSelectedByUser = true;
        // The values array is indexed in step with the titles array shown in the dialog, so both
        // must keep the same order.
        sortFilter = getResources().getStringArray(R.array.sort_options_values)[which];
        if (toolbarIsHidden()) {
            showToolbar();
        }
        // A new sort reloads from the first product and replaces the grid.
        fetchProducts(1, true);
    }

    /**
     * Builds one "&...&" segment per selected value. A price value gives
     * layered_price_slider_<index>=<min>_<max>, where the index counts every value of that filter,
     * including unselected ones. Any other type gives layered_<type>_<id>=<id>, plus "_<key>" when
     * the filter key is positive. For example, colour id 7 with key 3 gives
     * "&layered_color_7=7_3&". Adjacent segments therefore meet as "&&".
     */
    private String getFilterString() {
        String filterStr = "";
        for (Filter filter : this.filters) {
            int valueIndex = 0;
            for (FilterValue value : filter.getValues()) {
                if (value.isSelected()) {
                    if ("price".equals(filter.getType())) {
                        filterStr = filterStr + "&layered_price_slider_" + valueIndex + "=" + value.getMin() + "_" + value.getMax();
                    } else {
                        int key = value.getValueId();
                        filterStr = filterStr + "&layered_" + filter.getType() + "_" + key + "=" + key;
                        if (filter.getKey() > 0) {
                            filterStr = filterStr + "_" + filter.getKey();
                        }
                    }
                    filterStr = filterStr + "&";
                }
                valueIndex++;
            }
        }
        return filterStr;
    }

    private void trackProductImpression(List<Product> newProducts, String catName) {
        // In search mode, every successful non-empty page logs a search-results event to Firebase
        // and a search event to the Facebook logger.
        if (!TextUtils.isEmpty(searchQuery)) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, this.searchQuery);
            getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, bundle);

            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            params.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, searchQuery);
            params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1);
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, params);
        } else if (!newProducts.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, catName);
            getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
        }
    }
}
