/*
 * Drives the shop's catalog screens under Robolectric: category lists, paged product lists,
 * sorting, filters, search and list deep links. Each test starts activities through AppHost, waits
 * with the main looper or AppHost.settle after actions that load data, then reads what the screens
 * show. The helpers lay out a RecyclerView at a fixed size, so only rows that fit get view
 * holders, and the readers skip the rest. Product grids keep a header at adapter position 0, so
 * reading products starts at position 1. seedClearance changes the storefront's product list by
 * reflection before the Clearance list is opened.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import in.soldadex.cilory.adapters.ProductListAdapter;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import storefront.Storefront;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Runs before every test, so each one starts from AppHost.boot.
     */
    @Before
    public void boot() {
        AppHost.boot();
    }

    @Test
    public void categoriesFromTheDrawerAndTheSearchShortcuts() {
        // The drawer item at position 2 opens the category tree. Idling the main looper for 300 ms
        // lets work that the click posts with a delay run before the started activity is read.
        SearchActivity search = (SearchActivity) launch(SearchActivity.class);
        ListView drawer = search.findViewById(R.id.drawer_listview);
        drawer.performItemClick(null, 2, 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        CategoriesActivity root = (CategoriesActivity) AppHost.next(search);
        // The root list is flat: headings such as KIDS, MEN and WOMEN sit in the same rows as
        // their children.
        assertEquals("[Accessories, KIDS, Boys, Girls, MEN, Jeans, Shirts, T-shirts, WOMEN, Dresses, Innerwear, Tops]",
                rows(root).toString());

        SubCategoriesActivity shirts = (SubCategoriesActivity) tapRow(root, "Shirts");
        // The Shirts row carries category 82, the same id that list(82) opens in
        // aProductInAListOpensItsPage.
        assertEquals(82, shirts.getIntent().getIntExtra("CATEGORY_ID", 0));
        assertTrue(shirts.setupAsChild);
        // Opened from a row, the sub-category screen is set up as a child and lists only the
        // children of Shirts.
        assertEquals("[Casual Shirts, Formal Shirts]", rows(shirts).toString());
        ProductListActivity formal = (ProductListActivity) tapRow(shirts, "Formal Shirts");
        assertEquals("Formal Shirts", formal.getIntent().getStringExtra("TITLE"));
        assertEquals("[Men Slim Fit Oxford Shirt]", names(formal).toString());

        // The MEN, KIDS and WOMEN shortcuts on the search screen each open a categories screen
        // limited to that branch. Under MEN, SHIRTS appears as a heading above its two children.
        text(search, "MEN").performClick();
        CategoriesActivity men = (CategoriesActivity) AppHost.next(search);
        assertTrue(men.setupAsChild);
        assertEquals("[Jeans, SHIRTS, Casual Shirts, Formal Shirts, T-shirts]", rows(men).toString());
        text(search, "KIDS").performClick();
        assertEquals("[Boys, Girls]", rows(AppHost.next(search)).toString());
        text(search, "WOMEN").performClick();
        assertEquals("[Dresses, Innerwear, Tops]", rows(AppHost.next(search)).toString());
    }

    @Test
    public void aCategorysListPagesAndItsHeaderOpensSubCategoriesAndReferAndEarn() throws Exception {
        // The first page of category 81 shows seven products, with the header text above them.
        ProductListActivity men = list(81);
        assertEquals(7, names(men).size());
        text(men, "Safe and Secure Payments. Easy Returns.");
        // Tapping the Jeans entry in the header opens a list holding the one jeans product.
        text(men, "Jeans").performClick();
        assertEquals("[Men Slim Jeans]", names(AppHost.next(men)).toString());
        // The list for category 154 also shows the header. Category 502 returns nothing and raises
        // the empty-list toast.
        text(list(154), "Safe and Secure Payments.");
        list(502);
        assertEquals("No products found.", ShadowToast.getTextOfLatestToast());

        // After seeding, category 501 holds 65 products.
        seedClearance();
        ProductListActivity clearance = list(501);
        RecyclerView grid = lay(clearance.findViewById(R.id.productListRecyclerView));
        // The 61 adapter rows are the header plus a first page of 60 products. Laying out after
        // scrolling to position 60 binds the last row, and the settle that follows lets the second
        // page load.
        assertEquals(61, grid.getAdapter().getItemCount());
        grid.scrollToPosition(60);
        lay(grid);
        AppHost.settle();
        grid.scrollToPosition(65);
        lay(grid);
        // 66 is the header plus all 65 products, so the second page added the remaining five.
        assertEquals(66, grid.getAdapter().getItemCount());
        assertCellsShowTheirProducts(grid);
        // A sorted reload from the end of the list starts again at the top.
        clearance.findViewById(R.id.sortFilterBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        AppHost.settle();
        // Laid out again so that position 1 has a view holder after the reload.
        lay(grid);
        assertEquals("Clearance Sock 65", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.productName)).getText());

        // Configurations are fetched and settled before the refer row is tapped.
        HttpService.getInstance().getConfigurations();
        AppHost.settle();
        ((View) text(list(83), REFER).getParent()).performClick();
        // Clicking the parent of the refer label while logged out only shows a login toast.
        assertEquals("Please login", ShadowToast.getTextOfLatestToast());
        // After login, category 83 is opened again, and the same tap opens a dialog that shows the
        // referral link.
        AppHost.login("9876543210");
        ProductListActivity asha = list(83);
        ((View) text(asha, REFER).getParent()).performClick();
        AppHost.settle();
        // The expected link is the storefront's base URL with the /r/SF1001 path appended. Tapping
        // the shown link copies it to the clipboard.
        String url = AppHost.storefront().baseUrl() + "/r/SF1001";
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), url).performClick();
        ClipboardManager clipboard = (ClipboardManager) asha.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((View) text(asha, REFER).getParent()).performClick();
        AppHost.settle();
        // The share button starts a chooser, so the message is read from the intent wrapped in its
        // EXTRA_INTENT extra. The message ends with the same link.
        ShadowDialog.getLatestDialog().findViewById(R.id.shareBtn).performClick();
        Intent share = shadowOf(asha).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get \u20b9250 instantly by signing up on Cilory. Use this link: " + url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sortReloadsTheListInTheChosenOrder() {
        ProductListActivity men = list(81);
        men.findViewById(R.id.sortFilterBtn).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Before any choice the sort dialog checks position 1. Position 2 is Price: low to high;
        // after it is chosen the list runs by price, and reopening the dialog checks position 2.
        assertEquals(1, sort.getListView().getCheckedItemPosition());
        assertEquals("Price: low to high", sort.getListView().getAdapter().getItem(2));
        sort.getListView().performItemClick(null, 2, 2);
        AppHost.settle();
        assertEquals("[Men Crew Neck T-Shirt, Leather Belt, Men Polo T-Shirt Navy, Men Polo T-Shirt Maroon, "
                + "Men Checked Casual Shirt, Men Slim Fit Oxford Shirt, Men Slim Jeans]", names(men).toString());
        men.findViewById(R.id.sortFilterBtn).performClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void aRepeatCustomersPopularityOrderHoldsWhenTheListReloads() {
        // Logged in, choosing sort position 1 gives this order for the customer.
        AppHost.login("9876543210");
        ProductListActivity men = list(81);
        men.findViewById(R.id.sortFilterBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AppHost.settle();
        String popular = "[Men Polo T-Shirt Navy, Men Polo T-Shirt Maroon, Men Slim Fit Oxford Shirt, "
                + "Men Checked Casual Shirt, Men Crew Neck T-Shirt, Men Slim Jeans, Leather Belt]";
        assertEquals(popular, names(men).toString());
        // The filter screen is started for a result. Clearing there sets result code 2, and
        // feeding that back reloads the list, which must keep the chosen order.
        men.findViewById(R.id.otherFilterBtn).performClick();
        Intent toFilters = shadowOf(men).getNextStartedActivityForResult().intent;
        FiltersActivity filters = (FiltersActivity) AppHost.launch(toFilters);
        filters.findViewById(R.id.clearFiltersBtn).performClick();
        shadowOf(men).receiveResult(toFilters, 2, shadowOf(filters).getResultIntent());
        AppHost.settle();
        assertEquals(popular, names(men).toString());
    }

    @Test
    public void filtersPickAGroupTickSearchApplyAndClear() {
        ProductListActivity men = list(81);
        TextView filterBtn = men.findViewById(R.id.otherFilterBtn);
        filterBtn.performClick();
        Intent toFilters = shadowOf(men).getNextStartedActivityForResult().intent;
        FiltersActivity filters = (FiltersActivity) AppHost.launch(toFilters);
        // The list is 2000 pixels high, so all four filter groups get view holders.
        RecyclerView groups = lay(filters.findViewById(R.id.filtersRecyclerView), 2000);
        assertEquals("[Size, Color, Brands, Price]", cells(groups, R.id.filterName).toString());
        // Three rows high: a search brings values into rows they were never bound to.
        RecyclerView values = lay(filters.findViewById(R.id.filterValuesRecyclerView), 100);
        // Size values start as S, M and L in a 100-pixel list. The query x narrows them to XL,
        // which the tap then ticks.
        assertEquals("[S, M, L]", cells(values, R.id.filterValueName).toString());
        ((SearchView) filters.findViewById(R.id.filterValuesSearchView)).setQuery("x", false);
        assertEquals("[XL]", cells(lay(values, 100), R.id.filterValueName).toString());
        text(values, "XL").performClick();

        // Switching to Color puts a badge of 1 on the first group, Size, for its one ticked value,
        // and lays out six colour values.
        row(groups, "Color").performClick();
        AppHost.settle();
        assertEquals("[1]", cells(lay(groups, 2000), R.id.badge).subList(0, 1).toString());
        assertEquals("[White, Sky Blue, Red, Black, Navy, Grey]", cells(lay(values, 2000), R.id.filterValueName).toString());
        text(values, "Grey").performClick();
        // Apply sets result code 1. Passed back to the list, it reloads to a single product, and
        // the filter button turns orange while filters are active.
        filters.findViewById(R.id.applyFiltersBtn).performClick();
        assertEquals(1, shadowOf(filters).getResultCode());
        shadowOf(men).receiveResult(toFilters, 1, shadowOf(filters).getResultIntent());
        AppHost.settle();
        assertEquals("[Men Crew Neck T-Shirt]", names(men).toString());
        assertEquals(ContextCompat.getColor(men, R.color.button_orange), filterBtn.getCurrentTextColor());

        // Reopening the filters restores the earlier ticks: XL is checked and S is not.
        filterBtn.performClick();
        toFilters = shadowOf(men).getNextStartedActivityForResult().intent;
        filters = (FiltersActivity) AppHost.launch(toFilters);
        values = lay(filters.findViewById(R.id.filterValuesRecyclerView), 2000);
        assertTrue(((CheckedTextView) text(values, "XL")).isChecked());
        assertEquals(false, ((CheckedTextView) text(values, "S")).isChecked());
        // Clear sets result code 2. The reloaded list is back to seven products and the button is
        // black again.
        filters.findViewById(R.id.clearFiltersBtn).performClick();
        assertEquals(2, shadowOf(filters).getResultCode());
        shadowOf(men).receiveResult(toFilters, 2, shadowOf(filters).getResultIntent());
        AppHost.settle();
        assertEquals(7, names(men).size());
        assertEquals(Color.BLACK, filterBtn.getCurrentTextColor());
    }

    @Test
    public void searchSuggestsOpensResultsAndKeepsRecentSearches() {
        SearchActivity search = (SearchActivity) launch(SearchActivity.class);
        RecyclerView suggestions = search.findViewById(R.id.suggestionsRecyclerView);
        // Two characters bring no suggestions, while three bring both a category and a product.
        // Tapping the Jeans category suggestion opens a list whose SEARCH_TYPE is category.
        type(search, "je");
        assertEquals(0, suggestions.getAdapter().getItemCount());
        type(search, "jea");
        assertEquals("[Jeans, Men Slim Jeans]", cells(lay(suggestions), R.id.suggestionLabel).toString());
        row(suggestions, "Jeans").performClick();
        ProductListActivity jeans = (ProductListActivity) AppHost.next(search);
        assertEquals("category", jeans.getIntent().getStringExtra("SEARCH_TYPE"));
        assertEquals("[Men Slim Jeans]", names(jeans).toString());

        // Submitting a query opens results at once. A query that matches nothing still opens the
        // list, which then shows the no-match toast.
        searchView(search).setQuery("leather belt", true);
        assertEquals("[Leather Belt]", names(AppHost.next(search)).toString());
        searchView(search).setQuery("zzz", true);
        AppHost.next(search);
        assertEquals("No products found matching your search criteria.", ShadowToast.getTextOfLatestToast());

        // A fresh search screen lists recent terms newest first: the two submitted queries, then
        // jea, the text behind the tapped suggestion.
        search = (SearchActivity) launch(SearchActivity.class);
        RecyclerView recent = lay(search.findViewById(R.id.recentSearchTermsRecyclerView));
        assertEquals("[zzz, leather belt, jea]", cells(recent, R.id.searchTermText).toString());
        // Tapping a recent term starts a search with that term as SEARCH_QUERY. Its delete button
        // removes it from the list.
        row(recent, "leather belt").performClick();
        assertEquals("leather belt", shadowOf(search).getNextStartedActivity().getStringExtra("SEARCH_QUERY"));
        row(recent, "zzz").findViewById(R.id.deleteBtn).performClick();
        assertEquals("[leather belt, jea]", cells(lay(recent), R.id.searchTermText).toString());

        // The image of the first new product opens product 109. The image of the first best seller
        // passes its name as PRODUCT_NAME.
        RecyclerView fresh = lay(search.findViewById(R.id.newProductsRecyclerView));
        fresh.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.productImage).performClick();
        assertEquals(109, shadowOf(search).getNextStartedActivity().getIntExtra("PRODUCT_ID", 0));
        RecyclerView best = lay(search.findViewById(R.id.bestSellersRecyclerView));
        best.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.productImage).performClick();
        assertEquals("Men Crew Neck T-Shirt", shadowOf(search).getNextStartedActivity().getStringExtra("PRODUCT_NAME"));
    }

    @Test
    public void aProductInAListOpensItsPage() {
        // Position 1 is the first product of category 82. Its intent carries the id and three
        // images, and the page it opens shows the name, the rupee price and a three-page image
        // pager.
        ProductListActivity shirts = list(82);
        RecyclerView grid = lay(shirts.findViewById(R.id.productListRecyclerView));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(shirts).getNextStartedActivity();
        assertEquals(101, started.getIntExtra("PRODUCT_ID", 0));
        assertEquals(3, ((List<?>) started.getSerializableExtra("PRODUCT_IMAGES")).size());
        Activity page = AppHost.launch(started);
        assertEquals("Men Slim Fit Oxford Shirt", ((TextView) page.findViewById(R.id.productName)).getText().toString());
        assertEquals("\u20b9899", ((TextView) page.findViewById(R.id.productPrice)).getText().toString());
        assertEquals(3, ((ViewPager) page.findViewById(R.id.productDetailsViewPager)).getAdapter().getCount());
    }

    @Test
    public void aListLinkOpensItsCategoryWithItsFilters() {
        // The filter value is URL-encoded, so its = sign stays inside the filterStr parameter.
        // Grey being checked later shows the link's filter reached the filter screen.
        Uri link = Uri.parse("comcilory://list?id_category=83&title=T-Shirts&filterStr=" + Uri.encode("layered_id_attribute_group_25=25_2"));
        ProductListActivity tees = (ProductListActivity) AppHost.launch(new Intent(Intent.ACTION_VIEW, link));
        assertEquals("[Men Crew Neck T-Shirt]", names(tees).toString());
        tees.findViewById(R.id.otherFilterBtn).performClick();
        FiltersActivity filters = (FiltersActivity) AppHost.next(tees);
        row(lay(filters.findViewById(R.id.filtersRecyclerView)), "Color").performClick();
        AppHost.settle();
        assertTrue(((CheckedTextView) text(lay(filters.findViewById(R.id.filterValuesRecyclerView)), "Grey")).isChecked());

        // without a category id the link opens the default category, the whole shop
        ProductListActivity all = (ProductListActivity) AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("comcilory://list?title=Sale")));
        assertEquals("Men Slim Fit Oxford Shirt", names(all).get(0));
    }

    @Test
    public void headingsAndShortQueriesOpenNothing() {
        // With CATEGORY_ID 1 the root list still has a WOMEN row. Tapping that heading starts no
        // activity, so tapRow returns null.
        Intent women = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
        CategoriesActivity root = (CategoriesActivity) AppHost.launch(women.putExtra("CATEGORY_ID", 1));
        assertEquals(null, tapRow(root, "WOMEN"));
        SearchActivity search = (SearchActivity) launch(SearchActivity.class);
        // A three-character query hides the recent-terms block. Cutting it to two characters
        // brings the block back and shows no suggestions.
        type(search, "tee");
        assertEquals(View.GONE, search.findViewById(R.id.recentSearchTermsLayout).getVisibility());
        type(search, "te");
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.suggestionsRecyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.recentSearchTermsLayout).getVisibility());
        // Submitting a two-character query starts nothing and stores no recent term.
        searchView(search).setQuery("te", true);
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        assertEquals("[]", HttpService.getInstance().getRecentSearchTerms().toString());
    }

    private static void type(SearchActivity search, String query) {
        // Sets the query without submitting it. Idling runs main-looper work due within 600 ms, so
        // work that the text change posts with a delay has run before the settle.
        searchView(search).setQuery(query, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        AppHost.settle();
    }

    private static SearchView searchView(Activity activity) {
        // The search field is the action view of the toolbar's search menu item, not a view in the
        // layout.
        return (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    /** The row of a list that shows this text. */
    private static View row(RecyclerView list, String text) {
        // Only positions with a view holder are checked, so the list must be laid out first; text
        // in an unbound row is not found.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (list.findViewHolderForAdapterPosition(i) != null && find(list.findViewHolderForAdapterPosition(i).itemView, text) != null)
                return list.findViewHolderForAdapterPosition(i).itemView;
        // The assertion message is the text that was not found.
        throw new AssertionError(text);
    }

    private static List<String> cells(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        // Rows without a view holder are skipped, so the result covers only the rows bound by the
        // last layout.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (list.findViewHolderForAdapterPosition(i) != null)
                out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        return out;
    }

    /**
     * This is the label of the refer-and-earn row; tests click its parent view rather than the
     * label.
     */
    private static final String REFER = "Refer and earn \u20b9250. Tap to get your link.";

    /**
     * Opens a product list for a category id through an explicit intent.
     */
    private static ProductListActivity list(int category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class);
        intent.putExtra("CATEGORY_ID", category);
        return (ProductListActivity) AppHost.launch(intent);
    }

    private static void assertCellsShowTheirProducts(RecyclerView grid) {
        // Product i-1 must fill adapter position i, because position 0 is the header.
        List<Product> products = ((ProductListAdapter) grid.getAdapter()).getProducts();
        int shown = 0;
        for (int i = 1; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            assertEquals("cell " + i, products.get(i - 1).getName(), ((TextView) holder.itemView.findViewById(R.id.productName)).getText().toString());
            shown++;
        }
        // More than five bound cells must have been checked, so the check cannot pass on a grid
        // that bound almost nothing.
        assertTrue(shown > 5);
    }

    /** 65 products in the (inactive) Clearance category, so its list has a second page. */
    @SuppressWarnings("unchecked")
    private static void seedClearance() throws Exception {
        // The storefront's catalog products list is reached through private fields by reflection.
        Storefront sf = AppHost.storefront();
        List<Object> products = (List<Object>) field(field(sf, "catalog"), "products");
        Constructor<?> make = Class.forName("storefront.Catalog$Product").getDeclaredConstructor();
        make.setAccessible(true);
        // Runs under the storefront's lock, so code that also synchronizes on it sees the list
        // either without the seeded products or with all 65.
        synchronized (sf) {
            // Seeded ids run from 9001 to 9065 and are appended at the end, so a last id above
            // 9000 means an earlier call already seeded and this call returns.
            if ((int) field(products.get(products.size() - 1), "id") > 9000) return;
            for (int i = 1; i <= 65; i++) {
                Object p = make.newInstance();
                // These are field-name and value pairs. Product i gets id 9000+i, category 501,
                // price and was both 100+i, and position -i; for i = 65 that is id 9065, price
                // 165, position -65.
                Object[] values = {"id", 9000 + i, "cat", 501, "price", 100 + i, "was", 100 + i, "brand", 4, "qty", 1,
                        "name", "Clearance Sock " + i, "link", "clearance-sock-" + i, "date", "2024-01-01", "position", -i};
                // Steps by two so that values[v] is a field name and values[v + 1] is its value.
                // Each value is set on the private field of that name.
                for (int v = 0; v < values.length; v += 2) {
                    Field f = p.getClass().getDeclaredField((String) values[v]);
                    f.setAccessible(true);
                    f.set(p, values[v + 1]);
                }
                ((List<Object>) field(p, "cats")).add(501);
                ((List<Object>) field(p, "images")).add(900000 + i);
                products.add(p);
            }
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the owner's own class, so inherited fields are not
        // found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Activity launch(Class<? extends Activity> type) {
        // Starts an activity of the given class with no extras.
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static List<String> rows(Activity categories) {
        ListView list = categories.findViewById(R.id.categoriesListView);
        List<String> out = new ArrayList<>();
        // Each row is built with getView and a null convertView, so every row is read even if the
        // list was never laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        return out;
    }

    private static Activity tapRow(Activity categories, String row) {
        ListView list = categories.findViewById(R.id.categoriesListView);
        // The position is the row's index among the built rows. The returned activity is whatever
        // AppHost.next gives, and null when the tap starts nothing.
        list.performItemClick(null, rows(categories).indexOf(row), 0);
        return AppHost.next(categories);
    }

    private static List<String> names(Activity productList) {
        RecyclerView grid = lay(productList.findViewById(R.id.productListRecyclerView));
        List<String> out = new ArrayList<>();
        // Starts at 1 to skip the header. The grid is laid out 2000 high first, so only products
        // that fit are read.
        for (int i = 1; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            if (holder != null) out.add(((TextView) holder.itemView.findViewById(R.id.productName)).getText().toString());
        }
        return out;
    }

    private static RecyclerView lay(RecyclerView view) {
        return lay(view, 2000);
    }

    private static RecyclerView lay(RecyclerView view, int height) {
        // Both measure specs are EXACTLY, so the view is 1000 by height pixels whatever its layout
        // params say. The layout call then binds the rows that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, height);
        return view;
    }

    /** The first visible TextView (or Button) in the activity's window that shows exactly this text. */
    private static View text(Activity activity, String text) {
        // Searches from the decor view, so the whole window is covered, including the toolbar and
        // the list header, not only the content view.
        return text(activity.getWindow().getDecorView(), text);
    }

    private static View text(View root, String text) {
        View found = find(root, text);
        // Fails with the searched text as its message when nothing matches.
        assertNotNull(text, found);
        return found;
    }

    private static View find(View view, String text) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters, so styled text such as a Spanned still matches a
        // plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // Children are searched depth first in order, so the first match in that order is
        // returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
