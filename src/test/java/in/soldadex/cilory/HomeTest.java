/*
 * Robolectric tests that drive the home pager activity, each starting from `AppHost.boot()` and a
 * fresh launch of the home screen. They click views and then check the intents the activity
 * starts, the dialogs it shows or the snackbar it posts. Small helpers support them: one gives a
 * list a fixed size so its rows exist, one pops the next started intent, one rewrites the
 * installed version code and one reads the snackbar after the main looper runs. Another delivers a
 * view link through `onNewIntent` and one clicks a view by its text. The tests cover tabs,
 * banners, product rows and Back, the version check, the rating prompt, links handled by the home
 * screen, and account links that go through phone login first.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void boot() {
        // JUnit runs this before every test method, so each test starts from whatever state
        // `AppHost.boot` sets up.
        AppHost.boot();
    }

    private static HomePagerActivity home() {
        return (HomePagerActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), HomePagerActivity.class));
    }

    private static void layout(View v) {
        // A `RecyclerView` that is never drawn creates no row views. Measuring it exactly at 1000
        // by 2000 px and laying it out makes it bind its first rows, so `getChildAt(0)` is not
        // null afterwards.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 2000);
    }

    private static Intent started(Activity a) {
        // `getNextStartedActivity` removes the intent it returns from the shadow's queue, so each
        // call uses one up. It returns null when nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void launchShowsTheStorefrontsTabsBannersAndRows() {
        HomePagerActivity home = home();

        ViewPager tabs = home.findViewById(R.id.homePager);
        assertEquals(4, tabs.getAdapter().getCount());
        // Joining the four titles checks their order in a single assertion.
        assertEquals("Home Men Women Kids", tabs.getAdapter().getPageTitle(0) + " " + tabs.getAdapter().getPageTitle(1)
                + " " + tabs.getAdapter().getPageTitle(2) + " " + tabs.getAdapter().getPageTitle(3));
        // banner slider with one dot per banner; a banner opens its category
        ViewPager banners = home.findViewById(R.id.viewPager);
        assertEquals(4, banners.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.viewPagerCountDots)).getChildCount());
        // The pager's first child is taken to be the first banner's page.
        banners.getChildAt(0).performClick();
        Intent banner = started(home);
        assertEquals(ProductListActivity.class.getName(), banner.getComponent().getClassName());
        // The default of 0 differs from the expected 81, so a missing extra fails here rather than
        // passing by accident.
        assertEquals(81, banner.getIntExtra("CATEGORY_ID", 0));
        assertEquals("Men", banner.getStringExtra("TITLE"));
        // a bestseller opens its product page, which then shows in the recently viewed row
        RecyclerView bestsellers = home.findViewById(R.id.bestSellersRecyclerView);
        layout(bestsellers);
        assertEquals("Men Crew Neck T-Shirt", ((TextView) bestsellers.getChildAt(0).findViewById(R.id.productName)).getText().toString());
        RecyclerView newProducts = home.findViewById(R.id.newProductsRecyclerView);
        assertTrue(newProducts.getAdapter().getItemCount() > 0);
        // Nothing has been viewed yet in this test, so the recently viewed section starts out
        // gone.
        assertEquals(View.GONE, home.findViewById(R.id.recentlyViewedLayout).getVisibility());
        bestsellers.getChildAt(0).findViewById(R.id.productImage).performClick();
        // Whatever `AppHost.next` returns after the click must be the product page for this
        // product.
        Activity product = AppHost.next(home);
        assertEquals(ProductDetailsActivity.class, product.getClass());
        HomePagerActivity again = home();
        assertEquals(View.VISIBLE, again.findViewById(R.id.recentlyViewedLayout).getVisibility());
        RecyclerView recent = again.findViewById(R.id.recentlyViewedRecyclerView);
        layout(recent);
        recent.getChildAt(0).findViewById(R.id.productImage).performClick();
        // The two defaults differ (0 and -1), so a missing extra on either side cannot make the
        // ids match.
        assertEquals(product.getIntent().getIntExtra("PRODUCT_ID", 0), started(again).getIntExtra("PRODUCT_ID", -1));

        // a category tile switches to its tab, whose category images open their lists
        LinearLayout tiles = home.findViewById(R.id.categoryImages);
        // Tile i selects tab i + 1, because tab 0 is Home. Tile 1 gives item 2 here, and tile 0
        // gives tab 1 on the next click.
        assertEquals(3, tiles.getChildCount());
        tiles.getChildAt(1).performClick();
        assertEquals(2, tabs.getCurrentItem());
        tiles.getChildAt(0).performClick();
        // Running the queued main-looper work lets the pager attach the fragment for the new tab
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // `"android:switcher:<pager id>:<position>"` is the tag `FragmentPagerAdapter` gives its
        // fragments, so this finds tab 1 (Men). That fragment's root view is the list.
        RecyclerView men = (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.homePager + ":1").getView();
        layout(men);
        // Written as 1 + 3: one item besides the three category entries.
        assertEquals(1 + 3, men.getAdapter().getItemCount());
        // Child 2 of the laid-out list is expected to open category 83, titled T-Shirts.
        men.getChildAt(2).performClick();
        Intent tile = started(home);
        assertEquals(83, tile.getIntExtra("CATEGORY_ID", 0));
        assertEquals("T-Shirts", tile.getStringExtra("TITLE"));

        // Back from a later tab returns to the first, from the first it leaves
        home.onBackPressed();
        assertEquals(0, tabs.getCurrentItem());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    private static void versionCode(int code) {
        // Changes `versionCode` in the shadow package manager's own `PackageInfo` for the app
        // package, so the app's version check reads this code on the next launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(BuildConfig.class.getPackage().getName()).versionCode = code;
    }

    private static String snackbar(Activity a) {
        // Runs one second of main-looper time so the version check can post its snackbar. The
        // helper returns null when no snackbar text view is present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void anOlderAppIsOfferedTheUpdateOrMadeToUpgrade() {
        // the stand-in's current version is 118, its minimum 100
        versionCode(110);
        // 110 lies between the minimum 100 and the current 118, so the app only offers the update
        // instead of forcing it.
        HomePagerActivity home = home();
        assertEquals("New version available.", snackbar(home));
        long next = HttpService.getInstance().getSharedPreferences().getLong("versionCheckTime", 0);
        // The next check is stored as an epoch time: now plus 30 × 60 × 1000 = 1,800,000 ms. A
        // one-minute tolerance covers the time the test itself takes.
        assertTrue(Math.abs(next - System.currentTimeMillis() - 30 * 60 * 1000) < 60 * 1000);
        TextView update = home.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("UPDATE", update.getText().toString());
        update.performClick();
        assertEquals("market://details?id=com.cilory.app", started(home).getDataString());
        assertNull(snackbar(home())); // the next check is half an hour away

        // 90 is below the minimum 100, so the app must force the upgrade.
        versionCode(90);
        // Without removing the stored time, the half-hour wait set above would skip this check
        // altogether.
        HttpService.getInstance().getSharedPreferences().edit().remove("versionCheckTime").commit();
        HomePagerActivity old = home();
        // A forced upgrade shows no snackbar. It shows a dialog instead, and that dialog cannot be
        // cancelled.
        assertNull(snackbar(old));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.updateApp).performClick();
        assertEquals("market://details?id=com.cilory.app", started(old).getDataString());
    }

    @Test
    public void theRatingDialogShowsOnTheFifthSession() {
        home();
        // The first launch does not prompt for a rating.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        // the library counts the app's sessions in its own preferences: the first one is counted
        android.content.SharedPreferences sessions = RuntimeEnvironment.getApplication().getSharedPreferences("RatingDialog", 0);
        // Mode 0 is `Context.MODE_PRIVATE`. The library's count already reads 2 after one launch.
        assertEquals(2, sessions.getInt("session_count", 0));
        sessions.edit().putInt("session_count", 5).commit(); // as after sessions 2 to 4
        home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the count set to 5, the next launch shows the rating dialog.
        assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
    }

    private static Intent link(HomePagerActivity home, String uri) {
        // The link arrives through `onNewIntent`, as it would for a running home screen. `settle`
        // lets any asynchronous work it starts finish before the started intent is read.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        AppHost.settle();
        return started(home);
    }

    @Test
    public void linksThroughHomeReachTheirScreens() {
        HomePagerActivity home = home();
        String site = "https://www.storefront.example";
        // A `/<id>-<slug>` path gives the category id and its title: 82 and "Shirts".
        Intent shirts = link(home, site + "/82-shirts");
        assertEquals(ProductListActivity.class.getName(), shirts.getComponent().getClassName());
        assertEquals(82, shirts.getIntExtra("CATEGORY_ID", 0));
        assertEquals("Shirts", shirts.getStringExtra("TITLE"));
        // The fragment lists filters as size, manufacturer and price. In the query string
        // `price-500-1000` becomes slider values 500 and 1000.
        Intent filtered = link(home, site + "/82-shirts#size-m/manufacturer-northwind_apparel/price-500-1000");
        assertEquals(82, filtered.getIntExtra("CATEGORY_ID", 0));
        assertEquals("&layered_id_attribute_group_2=2_1&layered_manufacturer_1=1&layered_price_slider_1=500&layered_price_slider_2=1000",
                filtered.getStringExtra("FILTERS_STR"));
        // A `.html` path gives the product id from its leading number. The name comes from the
        // slug with each hyphen made a space and each word capitalised, so `men-crew-neck-t-shirt`
        // becomes "Men Crew Neck T Shirt".
        Intent product = link(home, site + "/men/103-men-crew-neck-t-shirt.html");
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(103, product.getIntExtra("PRODUCT_ID", 0));
        assertEquals("Men Crew Neck T Shirt", product.getStringExtra("PRODUCT_NAME"));
        assertEquals(CartActivity.class.getName(), link(home, site + "/quick-order").getComponent().getClassName());

        // the app's own links are sent on to the screen that declares them
        String[][] own = {{"comcilory://list?id_category=82&title=Shirts", ProductListActivity.class.getName()},
                {"comcilory://cart", CartActivity.class.getName()}, {"comcilory://history", MyOrdersActivity.class.getName()},
                {"comcilory://product?id_product=103", ProductDetailsActivity.class.getName()}};
        // Each app-scheme link is sent on with the same data. `peekNextStartedActivity` leaves
        // that intent queued, and `resolveActivity` then shows which activity the manifest's
        // intent filters pick for it.
        for (String[] l : own) {
            home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(l[0])));
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            assertEquals(l[0], sent.getDataString());
            assertEquals(l[1], home.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
            // A reference comparison with the fourth row picks the product link. That link is
            // opened as a real page so its loaded name can be checked.
            if (l == own[3]) {
                Activity page = AppHost.next(home);
                assertEquals(ProductDetailsActivity.class, page.getClass());
                assertEquals("Men Crew Neck T-Shirt", ((TextView) page.findViewById(R.id.productName)).getText().toString());
            } else {
                // Consumes the intent so the next loop's peek sees that link's intent and not this
                // one.
                started(home);
            }
        }
    }

    /**
     * Searches the view tree depth first and clicks the first `TextView` whose text matches
     * exactly. A match returns its `performClick` result at once, so the search ends there even
     * when the click reports false.
     */
    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void accountLinksTakeAGuestThroughLoginFirst() {
        HomePagerActivity home = home();
        // A guest is sent to phone login, and the requested link goes along as the login intent's
        // data.
        Intent login = link(home, "https://www.storefront.example/wallet");
        assertEquals(PhoneLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("https://www.storefront.example/wallet", login.getDataString());
        PhoneLoginActivity phone = (PhoneLoginActivity) AppHost.launch(login);
        ((TextView) phone.findViewById(R.id.emailOrMobile)).setText("9876543210");
        clickText(phone.getWindow().getDecorView(), "Continue");
        AppHost.settle();
        ((TextView) phone.findViewById(R.id.otp)).setText(AppHost.storefront().lastOtp("9876543210"));
        clickText(phone.getWindow().getDecorView(), "Continue");
        AppHost.settle();
        Intent back = started(phone);
        assertEquals(HomePagerActivity.class.getName(), back.getComponent().getClassName());
        // Login starts home with the original link. Delivering it to the running home screen opens
        // the wallet, which shows that the link survives the login round trip.
        home.onNewIntent(back);
        assertEquals(WalletDetailsActivity.class.getName(), started(home).getComponent().getClassName());

        // now a customer: straight there
        assertEquals(MyOrdersActivity.class.getName(), link(home, "https://www.storefront.example/order-history").getComponent().getClassName());
        Intent addresses = link(home, "https://www.storefront.example/addresses");
        assertEquals(SelectAddressActivity.class.getName(), addresses.getComponent().getClassName());
        // The addresses link opens address selection with `MODIFY_ADDRESSES_ONLY` set.
        assertTrue(addresses.getBooleanExtra("MODIFY_ADDRESSES_ONLY", false));
        assertEquals(MyAccountActivity.class.getName(), link(home, "https://www.storefront.example/identity").getComponent().getClassName());
    }
}
