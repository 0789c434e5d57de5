/*
 * Checks the navigation frame shared by the app's screens under Robolectric. It covers the
 * drawer's rows and where each leads, the toolbar actions and cart badge, the call and e-mail
 * contacts, logout, the back arrow on child screens, the retry after a failed request, and the
 * Glide setup. Screens are launched through AppHost, and the tests pop the intents they start from
 * the activity's shadow rather than following them. Most drawer checks go through tap: click a
 * row, idle the main looper 300 ms so the delayed start runs, then pop the started intent.
 */
package in.soldadex.cilory;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

import in.soldadex.cilory.model.DrawerItem;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GlideApp;
import in.soldadex.cilory.util.GlideRequests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The frame every screen shares: drawer, toolbar, call and write to us, logout, child screens, errors. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * Base URL of the content pages that drawer rows open in WebViewActivity; page compares each
     * URL against it plus a path.
     */
    private static final String PAGES = BuildConfig.SHOPFRONT_URL;

    @Before
    public void boot() {
        AppHost.boot();
    }

    private static Activity launch(Class<? extends Activity> type) {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * The drawer's rows live in this ListView.
     */
    private static ListView drawer(Activity a) {
        return a.findViewById(R.id.drawer_listview);
    }

    /**
     * Reads a row's title from its DrawerItem. Position 0 is the ad row, so titled rows start at
     * 1.
     */
    private static String row(Activity a, int position) {
        return ((DrawerItem) drawer(a).getItemAtPosition(position)).getTitle();
    }

    /** Taps a drawer row and returns what it started once the drawer has closed. */
    private static Intent tap(Activity a, int position) {
        // The click is performed with a null view. The 300 ms idle lets the drawer close and the
        // row's start run before it is read.
        drawer(a).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(a).getNextStartedActivity();
    }

    private static void opens(Activity a, int position, Class<?> type) {
        assertEquals(type.getName(), tap(a, position).getComponent().getClassName());
    }

    /**
     * Checks that the row opens WebViewActivity on PAGES plus the given path, and returns the full
     * URL.
     */
    private static String page(Activity a, int position, String url) {
        Intent i = tap(a, position);
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(PAGES + url, i.getStringExtra("URL"));
        return i.getStringExtra("URL");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a pending snackbar is shown. Returns null when no snackbar text view exists.
     */
    private static String snackbar(Activity a) {
        idle();
        TextView text = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static SharedPreferences prefs() {
        return HttpService.getInstance().getSharedPreferences();
    }

    @Test
    public void guestDrawerWithoutChatReachesEveryRow() throws Exception {
        // no configuration fetched yet (a screen other than home on a fresh install): no chat row
        Activity a = launch(FeedbackActivity.class);
        // Positions 1 to 15; position 0 is the ad row, so the count is rows.length + 1 = 16. The
        // null entries are rows with no title.
        String[] rows = {"Home", "Shop by Categories", "MY ACCOUNT", "Login / Sign Up", "CONTACT", "Call us", "Write to us",
                " Contact us", null, "Help", "Cancellation & Returns", "Shipping Policy", "Privacy Policy", null, "3.1.8 (118)"};
        assertEquals(rows.length + 1, drawer(a).getCount());
        for (int i = 0; i < rows.length; i++) assertEquals(rows[i], row(a, i + 1));
        assertNull(tap(a, 0)); // no drawer ad stored
        Intent home = tap(a, 1);
        assertEquals(HomePagerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Intent categories = tap(a, 2);
        assertEquals(CategoriesActivity.class.getName(), categories.getComponent().getClassName());
        // Shop by Categories opens the categories screen at category 1.
        assertEquals(1, categories.getIntExtra("CATEGORY_ID", 0));
        opens(a, 4, PhoneLoginActivity.class);
        // Without a chat row, Contact us sits at position 8 and Help at 10.
        page(a, 8, "/contact-us?mobile=1");
        URL help = new URL(page(a, 10, "/content/11-faq?mobile=1"));
        assertEquals(200, ((HttpURLConnection) help.openConnection()).getResponseCode()); // the stand-in serves the page
        page(a, 11, "/content/6-Cancellation-Returns?mobile=1");
        page(a, 12, "/content/1-Delivery?mobile=1");
        page(a, 13, "/content/3-Privacy?mobile=1");
        assertNull(tap(a, 15)); // the version row
    }

    @Test
    public void firstLaunchDrawerTakesTheChatRowWhenTheConfigurationArrives() {
        // a fresh install: the drawer is built before the start's configuration fetch answers (chat on)
        Activity a = launch(HomePagerActivity.class);
        // With the chat row at 8, every row after it moves down by one: Contact us goes to 9 and
        // Help goes from 10 to 11.
        assertEquals("Chat with us", row(a, 8));
        opens(a, 8, ChatActivity.class);
        page(a, 11, "/content/11-faq?mobile=1");
    }

    @Test
    public void customerDrawerWithChatReachesEveryRowWithItsIcons() {
        // A logged-in customer adds the account rows and Logout.
        AppHost.login("9876543210");
        launch(HomePagerActivity.class); // the app's start fetches the configuration (chat on) and the drawer ad
        Activity a = launch(HomePagerActivity.class);
        String[] rows = {"Home", "Shop by Categories", "MY ACCOUNT", "My Wallet", "My Wishlist", "My Orders", "Asha Verma",
                "My Addresses", "Logout", "CONTACT", "Call us", "Write to us", "Chat with us", " Contact us", null, "Help",
                "Cancellation & Returns", "Shipping Policy", "Privacy Policy", null, "3.1.8 (118)"};
        // 21 titled rows plus the ad row makes 22.
        assertEquals(rows.length + 1, drawer(a).getCount());
        for (int i = 0; i < rows.length; i++) assertEquals(rows[i], row(a, i + 1));
        // FontAwesome glyphs, not "{fa-home}"
        ListView list = drawer(a);
        // A ListView creates its row views only on layout, so it is measured and laid out by hand
        // before getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 800, 3000);
        // Child 1 is the Home row. Its icon text must be the rendered glyph, not the placeholder
        // text.
        assertEquals("\uf015", ((TextView) list.getChildAt(1).findViewById(R.id.drawer_item_icon)).getText().toString());
        Intent ad = tap(a, 0);
        assertEquals(ProductListActivity.class.getName(), ad.getComponent().getClassName());
        // The stored drawer ad opens category 500 as a product list titled Accessories.
        assertEquals(500, ad.getIntExtra("CATEGORY_ID", 0));
        assertEquals("Accessories", ad.getStringExtra("TITLE"));
        opens(a, 4, WalletDetailsActivity.class);
        opens(a, 5, WishListActivity.class);
        opens(a, 6, MyOrdersActivity.class);
        opens(a, 7, MyAccountActivity.class);
        // My Addresses opens the address list in manage mode.
        Intent addresses = tap(a, 8);
        assertEquals(SelectAddressActivity.class.getName(), addresses.getComponent().getClassName());
        assertTrue(addresses.getBooleanExtra("MODIFY_ADDRESSES_ONLY", false));
        opens(a, 13, ChatActivity.class);
        page(a, 14, "/contact-us?mobile=1");
        page(a, 16, "/content/11-faq?mobile=1");
        page(a, 17, "/content/6-Cancellation-Returns?mobile=1");
        page(a, 18, "/content/1-Delivery?mobile=1");
        page(a, 19, "/content/3-Privacy?mobile=1");
        // the customer's wishlist from the toolbar
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_wishlist, 0);
        assertEquals(WishListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarOpensHomeCartSearchAndAsksAGuestToLoginForTheWishlist() {
        Activity a = launch(FeedbackActivity.class);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        TextView badge = toolbar.findViewById(R.id.cartBadge);
        // A guest with an empty bag sees no badge.
        assertEquals(View.GONE, badge.getVisibility());
        toolbar.getChildAt(1).performClick(); // the logo
        assertEquals(HomePagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().findItem(R.id.action_cart).getActionView().performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.action_wishlist, 0);
        // A guest's wishlist tap starts nothing; instead the snackbar's action offers login.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Please login to view wishlist", snackbar(a));
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // two of a product in the guest's bag at the stand-in: the next screen's badge shows 2
        RequestCartUpdate add = new RequestCartUpdate();
        add.setAdd(1);
        add.setProductId(113);
        add.setQuantity(2);
        // The bag is changed outside any screen. failure rethrows so a request error fails the
        // test.
        HttpService.getInstance().updateCart(add, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails cartDetails, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        AppHost.settle();
        // A screen launched after the change shows the bag count of 2.
        TextView next = launch(FeedbackActivity.class).findViewById(R.id.cartBadge);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("2", next.getText().toString());
    }

    @Test
    public void callUsDialsTheShopAndWriteToUsMailsIt() {
        Activity a = launch(HomePagerActivity.class); // fetches the configuration
        // Row 6 is Call us; it asks for confirmation before dialing.
        tap(a, 6);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // CALL_PHONE is not yet granted, so confirming requests the permission instead of dialing.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric shows no prompt, so the grant and its result are delivered by hand. The
        // result then places the call to the shop's number.
        a.onRequestPermissionsResult(10, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:18001234567", call.getDataString());
        shadowOf(a).clearNextStartedActivities(); // the permission request

        // no e-mail app: a toast; with one: a mail to the shop
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on and no mail app registered, Write to us starts nothing and shows
        // the toast instead.
        assertNull(tap(a, 7));
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName mailer = new android.content.ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(mailer);
        // Registers a mailto handler so the ACTION_SENDTO intent resolves.
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(mailer, mail);
        Intent write = tap(a, 7);
        assertEquals(Intent.ACTION_SENDTO, write.getAction());
        assertEquals("mailto:care@storefront.example", write.getDataString());
    }

    @Test
    public void callUsAfterARefusalPointsToTheSettings() {
        Activity a = launch(FeedbackActivity.class);
        // With the first-time flag false, confirming makes no permission request and points to the
        // app's settings.
        prefs().edit().putBoolean("PREFERENCE_FIRST_TIME_ASK_CALL_PERM", false).commit();
        tap(a, 6);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals("Please allow permissions in settings", snackbar(a));
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void logoutEndsTheSessionClearsTheCustomersDataAndGoesHome() throws Exception {
        AppHost.login("9123456780");
        // Stores customer-specific preferences so that logout can be checked to remove each of
        // them.
        prefs().edit().putString("PREFERENCE_RECENT_SEARCH_TERMS", "[\"shirt\"]").putString("RecentlyViewedProducts", "[]")
                .putString("PREFERENCE_PINCODE", "400001").putLong("visited", 1L).putLong("vcnt3", 2L).commit();
        // The session cookie is kept before logout, so the storefront can be asked afterwards
        // whether that session still knows the customer.
        String cookie = prefs().getStringSet("PREFERENCE_COOKIES", null).iterator().next();
        Activity a = launch(FeedbackActivity.class);
        // In the logged-in drawer, row 9 is Logout.
        assertEquals("Logout", row(a, 9));
        tap(a, 9);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure, you want to logout?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Each key is passed as the assertion message, so a failure names the key that remained.
        for (String key : new String[]{"AppCustomer", "PREFERENCE_COOKIES", "PREFERENCE_RECENT_SEARCH_TERMS", "RecentlyViewedProducts",
                "PREFERENCE_PINCODE", "visited", "vcnt3"})
            assertFalse(key, prefs().contains(key));
        assertTrue(a.isFinishing());
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomePagerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // the stand-in's session no longer has the customer
        HttpURLConnection profile = (HttpURLConnection) new URL(BuildConfig.STOREFRONT_URL + "/app/w/profile").openConnection();
        profile.setRequestProperty("Cookie", cookie);
        // HttpURLConnection throws on getInputStream for error codes, so codes of 400 and above
        // read the error stream. The \A delimiter makes next return the whole body.
        String body = new Scanner(profile.getResponseCode() < 400 ? profile.getInputStream() : profile.getErrorStream()).useDelimiter("\\A").next();
        assertFalse(body, body.contains("9123456780"));
    }

    @Test
    public void childScreensShowTheBackArrowWhichGoesBack() {
        // CHILD true marks the screen as a child screen, which shows a back arrow instead of the
        // drawer toggle.
        Intent child = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("URL", PAGES + "/content/2-Legal?mobile=1").putExtra("CHILD", true);
        Activity a = AppHost.launch(child);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        android.util.TypedValue up = new android.util.TypedValue(); // the theme's back arrow
        a.getTheme().resolveAttribute(androidx.appcompat.R.attr.homeAsUpIndicator, up, true);
        // The navigation icon must be created from the theme's homeAsUpIndicator resource.
        assertEquals(up.resourceId, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        // Child 0 of the toolbar is the navigation button. On a child screen it finishes the
        // screen without opening the drawer.
        toolbar.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
        assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(a.findViewById(R.id.drawer_list)));

        // The same page with CHILD false is a top-level screen whose navigation icon is the drawer
        // toggle.
        Activity top = AppHost.launch(new Intent(child).putExtra("CHILD", false));
        toolbar = top.findViewById(R.id.toolbar);
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        toolbar.getChildAt(0).performClick();
        DrawerLayout drawer = top.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 10; i++) { // the drawer slides in frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        // On a top-level screen the same button opens the drawer and leaves the screen running.
        assertFalse(top.isFinishing());
        assertTrue(drawer.isDrawerOpen(top.findViewById(R.id.drawer_list)));
    }

    @Test
    public void aFailedRequestOffersRetryWhichReloadsTheScreen() {
        // A storefront product link whose id, 999, is unknown. The home screen passes it on to the
        // product screen.
        Activity home = AppHost.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.storefront.example/men/999-no-such-shirt.html"))
                .setClass(RuntimeEnvironment.getApplication(), HomePagerActivity.class));
        Activity product = AppHost.next(home);
        assertEquals(999, product.getIntent().getIntExtra("PRODUCT_ID", 0));
        assertEquals("Oops! an error has occurred.", snackbar(product));
        TextView retry = product.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("RETRY", retry.getText().toString());
        // Retry finishes the failed screen and starts a fresh product screen for the same id.
        retry.performClick();
        assertTrue(product.isFinishing());
        Intent again = shadowOf(product).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(999, again.getIntExtra("PRODUCT_ID", 0));
    }

    @Test
    public void glideRunsWithTheAppsModule() {
        // GlideConfiguration joined through the generated module: GlideApp's request managers and its default options
        GlideRequests requests = GlideApp.with(RuntimeEnvironment.getApplication());
        // The app's Glide options turn hardware bitmaps off by default.
        assertEquals(Boolean.FALSE, requests.load("x").getOptions().get(Downsampler.ALLOW_HARDWARE_CONFIG));
        // Plain Glide.with returns the app's generated GlideRequests type.
        assertTrue(Glide.with(RuntimeEnvironment.getApplication()) instanceof GlideRequests);
    }
}
