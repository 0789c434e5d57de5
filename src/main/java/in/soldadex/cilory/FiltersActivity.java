/*
 * Lets the user choose filter values for a product category and returns them to the caller. The
 * filter list arrives as a serializable intent extra. Clicking a filter re-runs the category query
 * with the current selections, and the server's filter list replaces the shared filters field. The
 * values pane shows currentSelectedFilter through a FilterValuesAdapter, which the search box
 * narrows by name. Apply returns the list with result code 1; clear unselects every value and
 * returns it with code 2.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.adapters.FilterValuesAdapter;
import in.soldadex.cilory.adapters.FiltersAdapter;
import in.soldadex.cilory.model.json.Filter;
import in.soldadex.cilory.model.json.FilterValue;
import in.soldadex.cilory.model.json.ProductListResponse;
import in.soldadex.cilory.service.HttpService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FiltersActivity extends BaseActivity {

    private int categoryId;
    /**
     * Replaced by the server list after each filter click, changed in place by value clicks, and
     * sent back as the activity result.
     */
    private List<Filter> filters;
    /**
     * Filter whose values are listed; it gets selected=true after each load, while the other
     * filters in the new list are cleared.
     */
    private Filter currentSelectedFilter;
    private FiltersAdapter filtersAdapter;
    private FilterValuesAdapter filterValuesAdapter;
    private RecyclerView filtersRecyclerView;
    private RecyclerView filterValuesRecyclerView;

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
        return R.layout.activity_filters;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setupAsChild = true;
        this.showMenuIcons = false;
        super.onCreate(savedInstanceState);
        stopAllProgressBars();
        categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        // Unchecked cast: the caller must put a non-null List<Filter> under FILTERS, since isEmpty
        // and the adapter use it directly.
        filters = (List<Filter>) getIntent().getSerializableExtra("FILTERS");

        filtersRecyclerView = (RecyclerView) findViewById(R.id.filtersRecyclerView);
        filtersRecyclerView.setHasFixedSize(true);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        filtersRecyclerView.setLayoutManager(recyclerViewLayoutManager);
        filtersAdapter = new FiltersAdapter(filters);
        filtersAdapter.setOnFilterClickListener(new FiltersAdapter.OnFilterClickListener() {
            @Override
            public void onFilterClick(int pos) {
                // pos indexes filters; applyFilters refills the adapter's list from that same list
                // in the same order, so positions stay aligned.
                Filter clicked = filters.get(pos);
                SearchView filterValuesSearchView = (SearchView) findViewById(R.id.filterValuesSearchView);
                // Slider filters have no named values to search, so the search box is hidden. For
                // other filters the query is reset so the new values start unfiltered.
                if(clicked.isSlider()){
                    filterValuesSearchView.setVisibility(View.GONE);
                }else{
                    filterValuesSearchView.setVisibility(View.VISIBLE);
                    filterValuesSearchView.setQuery("", false);
                }
                // Current selections go to the server before the switch, so the new filter list
                // reflects choices already made.
                applyFilters(clicked);
            }
        });
        filtersRecyclerView.setAdapter(filtersAdapter);

        filterValuesRecyclerView = (RecyclerView) findViewById(R.id.filterValuesRecyclerView);
        filterValuesRecyclerView.setHasFixedSize(true);
        recyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        filterValuesRecyclerView.setLayoutManager(recyclerViewLayoutManager);
        // With no filters, currentSelectedFilter and filterValuesAdapter stay null and the values
        // pane stays empty.
        if(!filters.isEmpty()) {
            currentSelectedFilter = filters.get(0);
            currentSelectedFilter.setSelected(true);
            showCurrentSelectedFilterValues();
        }

        ((SearchView) findViewById(R.id.filterValuesSearchView)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                Log.d(getTagName(), "query="+query);
                // Null until a filter's values have been shown; typing does nothing before that.
                if(filterValuesAdapter != null) {
                    final List<FilterValue> filteredModelList = filterValues(query);
                    filterValuesAdapter.animateTo(filteredModelList);
                    // Scrolls to the top so the first match is visible after the list changes.
                    filterValuesRecyclerView.scrollToPosition(0);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default.
                return false;
            }
        });

        findViewById(R.id.applyFiltersBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("FILTERS", (Serializable)filters);
                // The caller tells apply (1) from clear (2) by this result code.
                setResult(1, intent);
                finish();
            }
        });

        findViewById(R.id.clearFiltersBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unselects every value of every filter, price values included, before returning
                // the list.
                for (Filter filter : filters){
                    for (FilterValue filterValue : filter.getValues()){
                        filterValue.setSelected(false);
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("FILTERS", (Serializable)filters);
                setResult(2, intent);
                finish();
            }
        });
    }

    /**
     * Sends all current selections for the category, requesting page 1 with an empty last
     * argument. It then swaps in the response's filter list and re-selects the clicked filter, so
     * the values pane follows the same filter in the new data.
     */
    private void applyFilters(final Filter filterClicked){
        String filterStr = getFilterString();
        Log.d(getTagName(), "filterStr = " + filterStr);

        showProgressHUD(true);
        HttpService.getInstance().getProductsByCategoryId(categoryId, 1, filterStr, "", new Callback<ProductListResponse>() {
            @Override
            public void success(ProductListResponse productListResponse, Response response) {
                hideProgressHUD();
                filters = productListResponse.getFilters();
                boolean found = false;
                for (Filter filter : filters){
                    // Clears every filter's flag so that only the matched filter ends up selected.
                    filter.setSelected(false);

                    // The response holds new objects, so the clicked filter is matched by numeric
                    // key plus type rather than by identity.
                    if(filter.getKey() == filterClicked.getKey() && filter.getType().equals(filterClicked.getType())){
                        Log.d(getTagName(), "FiltersActivity.success got preselected filter in new filters.. key=" + filter.getKey() + ", type=" + filter.getType());
                        found = true;
                        currentSelectedFilter = filter;
                    }
                }

                // If the clicked filter is missing from the new list, the old object stays
                // current, but the values pane is not rebuilt because found is false.
                if(!found){
                    currentSelectedFilter = filterClicked;
                }

                currentSelectedFilter.setSelected(true);
                // Refills the adapter's own list in place, keeping its positions in step with
                // filters for onFilterClick.
                filtersAdapter.getFilters().clear();
                filtersAdapter.getFilters().addAll(filters);
                filtersAdapter.notifyDataSetChanged();
                if(found) {
                    showCurrentSelectedFilterValues();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                hideProgressHUD();
                handleRetrofitError(retrofitError);
            }
        });
    }

    private void showCurrentSelectedFilterValues(){
        // A fresh adapter is built for each filter switch. Value clicks write the checked state
        // straight into the filter's values, which getFilterString and the result read.
        filterValuesAdapter = new FilterValuesAdapter(currentSelectedFilter);
        filterValuesAdapter.setOnFilterClickListener(new FilterValuesAdapter.OnFilterValueClickListener() {
            @Override
            public void onFilterValueClick(int pos, boolean checked) {
                // pos is the value's index in the filter's full value list, whatever a search has
                // left in the adapter.
                if(pos < currentSelectedFilter.getValues().size()) {
                    FilterValue selectedValue = currentSelectedFilter.getValues().get(pos);
                    selectedValue.setSelected(checked);
                }
            }
        });
        filterValuesRecyclerView.setAdapter(filterValuesAdapter);
    }

    // Builds the layered-navigation query string from all selected filter values
    private String getFilterString(){
        // Returns an empty string when nothing is selected. Example: a price value at index 0 with
        // min 100 and max 500 adds &layered_price_slider_0=100_500&. A color value with id 7 under
        // key 3 adds &layered_color_7=7_3&.
        String selectedIds = "";

        for (Filter filter : filters){
            // i counts every value, selected or not, so the slider index is the value's position
            // in the list.
            int i = 0;
            for (FilterValue filterValue : filter.getValues()){
                if(filterValue.isSelected()){
                    if("price".equals(filter.getType())) {
                        selectedIds += "&layered_price_slider_" + i + "=" + filterValue.getMin() + "_" + filterValue.getMax();
                    }else{
                        selectedIds += "&layered_" + filter.getType() + "_" + filterValue.getValueId() + "=" + filterValue.getValueId();
                        // The key is appended only when positive; with key 0 the pair ends at the
                        // value id.
                        if(filter.getKey() > 0){
                            selectedIds += "_" + filter.getKey();
                        }
                    }
                    selectedIds += "&";
                }
                i++;
            }
        }

        return selectedIds;
    }

    /**
     * Case-insensitive substring match on the current filter's value names. An empty query matches
     * every value, because any string contains "".
     */
    private List<FilterValue> filterValues(String query){
        query = query.toLowerCase();
        Log.d(getTagName(), "filterValues... currentSelectedFilter.getValues().size=" + currentSelectedFilter.getValues().size());

        final List<FilterValue> filteredList = new ArrayList<>();
        if(currentSelectedFilter != null && currentSelectedFilter.getValues() != null) {
            for (FilterValue filterValue : currentSelectedFilter.getValues()) {
                String text = filterValue.getName().toLowerCase();
                if (text.contains(query)) {
                    filteredList.add(filterValue);
                }
            }
        }
        Log.d(getTagName(), "filterValues... filteredList=" + filteredList);
        return filteredList;
    }
}
