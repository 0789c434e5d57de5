/*
 * Runs a search screen that shows recent search terms, new products, bestsellers and live
 * suggestions as the user types. onCreate builds the recent-terms list first, because onResume
 * refreshes that adapter. It then sets up the suggestions list and loads home page data, whose
 * new-product and bestseller lists fill two horizontal rows. Typing three or more characters
 * schedules a debounced suggestion request through the shared Handler and Runnable; shorter text
 * shows the recent terms again and clears the suggestions. Submitting a query or tapping a
 * suggestion records a recent term and opens ProductListActivity with search extras.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import in.soldadex.cilory.adapters.RecentSearchTermsAdapter;
import in.soldadex.cilory.adapters.RecentlyViewedProductsAdapter;
import in.soldadex.cilory.adapters.SuggestionsAdapter;
import in.soldadex.cilory.model.json.HomePageData;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.model.json.Suggestions;
import in.soldadex.cilory.service.HttpService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    private SuggestionsAdapter suggestionsAdapter;
    private RecentSearchTermsAdapter recentSearchTermsAdapter;
    /**
     * The Handler is created with the activity, so the suggestion requests posted to it start on
     * that thread's looper. runnable holds the one request waiting to run; it is replaced on each
     * change of three or more characters and removed when the text gets shorter.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Set in generateSearchTermsLayout during onCreate and read on every text change, so it is in
     * place before any typing happens.
     */
    private View recentSearchTermsLayout;
    /**
     * Stored in the success callback before generateNewProductsLayout and
     * generateBestSellersLayout run, because both of them read it.
     */
    private HomePageData homePageData;
    private SearchView searchView;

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
        return R.layout.activity_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        super.onCreate(savedInstanceState);
        generateSearchTermsLayout();
        RecyclerView suggestionsRecyclerView = (RecyclerView) findViewById(R.id.suggestionsRecyclerView);
        suggestionsRecyclerView.setHasFixedSize(true);
        suggestionsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        suggestionsAdapter = new SuggestionsAdapter(new ArrayList<Suggestions.SuggestionItem>());
        suggestionsAdapter.setSearchItemClickLister(new SuggestionsAdapter.SearchItemClickLister() {
            @Override
            public void onClick(Suggestions.SuggestionItem suggestionItem) {
                searchView.clearFocus();
                Intent intent = new Intent(SearchActivity.this, ProductListActivity.class);
                // A suggestion with no type is a plain term: its label becomes both the query and
                // the recent term. A typed suggestion keeps the typed text as the query and passes
                // the item's type and label as extra values. For example, typing "Shirt" and
                // tapping a typed item sends SEARCH_QUERY "Shirt", and "shirt" is recorded. Both
                // branches save the term in lower case.
                if (TextUtils.isEmpty(suggestionItem.getType())) {
                    intent.putExtra("SEARCH_QUERY", suggestionItem.getLabel());
                    HttpService.getInstance().addRecentSearchTerm(suggestionItem.getLabel().toLowerCase());
                } else {
                    intent.putExtra("SEARCH_QUERY", searchView.getQuery().toString());
                    intent.putExtra("SEARCH_TYPE", suggestionItem.getType());
                    intent.putExtra("SEARCH_VALUE", suggestionItem.getLabel());
                    HttpService.getInstance().addRecentSearchTerm(searchView.getQuery().toString().toLowerCase());
                }
                startActivity(intent);
            }
        });
        suggestionsRecyclerView.setAdapter(suggestionsAdapter);
        HttpService.getInstance().getHomePageData(new Callback<HomePageData>() {
            @Override
            public void failure(RetrofitError error) {
                stopAllProgressBars();
                handleRetrofitError(error);
            }

            @Override
            public void success(HomePageData homePageData, Response response) {
                stopAllProgressBars();
                SearchActivity.this.homePageData=homePageData;
                generateNewProductsLayout();
                generateBestSellersLayout();
            }
        });
    }



    /**
     * The new-products row uses RecentlyViewedProductsAdapter and shows its section only when the
     * list has products; an empty list hides it.
     */
    private void generateNewProductsLayout() {
        RecyclerView newProductsRecyclerView = (RecyclerView) findViewById(R.id.newProductsRecyclerView);
        newProductsRecyclerView.setHasFixedSize(true);
        newProductsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        List<Product> newProducts = homePageData.getNewProducts();
        RecentlyViewedProductsAdapter recentlyViewedProductsAdapter = new RecentlyViewedProductsAdapter();
        recentlyViewedProductsAdapter.setItems(newProducts);
        newProductsRecyclerView.setAdapter(recentlyViewedProductsAdapter);
        if(newProducts.isEmpty()) {
            findViewById(R.id.newProductsLayout).setVisibility(View.GONE);
        }else {
            findViewById(R.id.newProductsLayout).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Follows the same steps as generateNewProductsLayout, but for the bestsellers list and its
     * own section.
     */
    private void generateBestSellersLayout() {
        RecyclerView bestSellersRecyclerView = (RecyclerView) findViewById(R.id.bestSellersRecyclerView);
        bestSellersRecyclerView.setHasFixedSize(true);
        bestSellersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        List<Product> bestsellers = homePageData.getBestsellers();
        RecentlyViewedProductsAdapter recentlyViewedProductsAdapter = new RecentlyViewedProductsAdapter();
        recentlyViewedProductsAdapter.setItems(bestsellers);
        bestSellersRecyclerView.setAdapter(recentlyViewedProductsAdapter);
        if(bestsellers.isEmpty()) {
            findViewById(R.id.bestSellersLayout).setVisibility(View.GONE);
        }else {
            findViewById(R.id.bestSellersLayout).setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        // Reloads the stored terms each time the screen comes back, so terms saved by a search or
        // a suggestion tap appear. It relies on recentSearchTermsAdapter having been created in
        // onCreate.
        List<String> recentSearchTerms = HttpService.getInstance().getRecentSearchTerms();
        recentSearchTermsAdapter.setRecentSearchTerms(recentSearchTerms);
        recentSearchTermsAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private void generateSearchTermsLayout() {
        RecyclerView recentSearchTermsRecyclerView = (RecyclerView) findViewById(R.id.recentSearchTermsRecyclerView);
        recentSearchTermsRecyclerView.setHasFixedSize(true);
        recentSearchTermsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        List<String> recentSearchTerms = HttpService.getInstance().getRecentSearchTerms();
        recentSearchTermsAdapter = new RecentSearchTermsAdapter(recentSearchTerms);
        recentSearchTermsRecyclerView.setAdapter(recentSearchTermsAdapter);
        recentSearchTermsLayout = findViewById(R.id.recentSearchTermsLayout);
        // Hides the whole recent-terms section when no terms are stored yet.
        if (recentSearchTerms.isEmpty()) {
            recentSearchTermsLayout.setVisibility(View.GONE);
        } else {
            recentSearchTermsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupSearch() {
        // Reads the menu held by the base class, so it can only run once the options menu with
        // action_search exists. The search view starts expanded and focused, and this activity
        // receives its query events.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Search");
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The box is cleared and unfocused before the length check, so a rejected query of 1 or 2
        // characters is wiped too. An accepted query is saved as typed, without being lowercased.
        searchView.setQuery("", true);
        searchView.clearFocus();
        searchView.setSuggestionsAdapter(null);
        if (query.length() < 3)
            return true;
        HttpService.getInstance().addRecentSearchTerm(query);
        Intent intent = new Intent(getBaseContext(), ProductListActivity.class);
        intent.putExtra("SEARCH_QUERY", query);
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        // For example, "ab" shows the recent terms, while "abc" hides them and schedules a
        // request.
        recentSearchTermsLayout.setVisibility(s.length() < 3 ? View.VISIBLE : View.GONE);
        // A debounced request that is still waiting is cancelled, so it does not refill the
        // suggestions later.
        if (s.length() < 3) {
            handler.removeCallbacks(runnable);
            suggestionsAdapter.setSuggestions(new ArrayList<Suggestions.SuggestionItem>());
            suggestionsAdapter.notifyDataSetChanged();
            return true;
        }
        // Debounce: only the last query typed within 500 ms is sent
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each request uses the text s captured when it was scheduled. A successful reply
                // replaces the whole suggestion list; a failure only logs and leaves the current
                // suggestions in place.
                startSmoothProgressBar();
                HttpService.getInstance().searchProductsByText(s, new Callback<Suggestions>() {
                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(getTagName(), "failure", error);
                        stopAllProgressBars();
                    }

                    @Override
                    public void success(Suggestions suggestions, Response response) {
                        stopAllProgressBars();
                        List<Suggestions.SuggestionItem> adapterData = suggestions.getAdapterData();
                        suggestionsAdapter.setSuggestions(adapterData);
                        suggestionsAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        handler.postDelayed(runnable, 500);
        return true;
    }

    /**
     * Opens CategoriesActivity with a fixed CATEGORY_ID and CHILD set to true. The three
     * show*Category methods differ only in that id. Their View parameter matches the signature of
     * click handlers set from a layout.
     */
    public void showKidsCategory(View view) {
        Intent it = new Intent(SearchActivity.this, CategoriesActivity.class);
        it.putExtra("CATEGORY_ID", 413);
        it.putExtra("CHILD", true);
        startActivity(it);
    }

    public void showMenCategory(View view) {
        Intent it = new Intent(SearchActivity.this, CategoriesActivity.class);
        it.putExtra("CATEGORY_ID", 81);
        it.putExtra("CHILD", true);
        startActivity(it);
    }

    public void showWomenCategory(View view) {
        Intent it = new Intent(SearchActivity.this, CategoriesActivity.class);
        it.putExtra("CATEGORY_ID", 151);
        it.putExtra("CHILD", true);
        startActivity(it);
    }
}
