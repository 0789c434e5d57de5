package in.soldadex.cilory;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import storefront.Cart;
import storefront.Storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The bag: its rows and totals, row edits, the delivery estimate and the way to checkout. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Before
    public void boot() {
        // Runs before every test: it resets the snackbar manager, clears the list of requests set
        // to fail, and recreates the providers for this test's application.
        AppHost.boot();
    }

    @Test
    public void rowsTotalsAndMessagesOfTheBag() throws IOException {
        String mobile = signUp();
        Storefront.Customer me = AppHost.storefront().customer(mobile);
        // The wallet is set high and an address is added so the first bag can be paid through the
        // check-free form. That order for the same product is what makes the next bag's row show
        // its pending-orders message.
        addAddress("560001");
        me.wallet = 1000;
        put(mobile, 113, 0, 1);
        submit("<form action='" + BuildConfig.STOREFRONT_URL + "/payment/check-free'></form>");
        // Lowering the wallet to 100 makes the totals carry a Wallet Adjustment row of ₹100 rather
        // than covering the bag.
        me.wallet = 100;
        put(mobile, 113, 0, 1);
        me.cart.gift = true;
        me.cart.voucher = "FLAT50";

        CartActivity cart = (CartActivity) launch(CartActivity.class);
        View belt = rows(cart).get(0);
        // The row's name, price, price before reduction and discount are joined with single spaces
        // so one comparison checks all four.
        assertEquals("Leather Belt ₹499 ₹799 | 38% OFF", text(belt, R.id.productName) + " " + text(belt, R.id.productPrice)
                + " " + text(belt, R.id.productPriceWithoutReduction) + " " + text(belt, R.id.discPercent));
        assertTrue(belt.findViewById(R.id.pendingOrdersMsg).isShown());
        // The total follows the rows: 499 - 50 + 50 + 79 - 100 = 478.
        assertEquals("Subtotal ₹499 Discounts ₹50 Gift wrap ₹50 Shipping 79 Wallet Adjustment - ₹100 Total ₹478", totals(cart));
        assertEquals("FREE shipping above ₹999", text(cart, R.id.freeShippingInfoPrice));
        // Checkout is refused while a highlighted row has pending orders, and the reason appears
        // only as a toast.
        cart.findViewById(R.id.proceedToCheckoutBtn).performClick();
        assertEquals("You already have pending orders for one or more products. Please remove the highlighted product(s) to proceed.",
                ShadowToast.getTextOfLatestToast());

        me.cart.lines.clear();
        me.cart.gift = false;
        me.cart.voucher = null;
        // Each put passes a combination id, as addAsGuest passes the same field to
        // setCombinationId. The rows keep this order, so rows 0 to 3 match these four lines.
        put(mobile, 101, 10101, 1);
        put(mobile, 106, 10601, 1);
        put(mobile, 106, 10604, 2);
        put(mobile, 110, 11001, 1);
        cart = (CartActivity) launch(CartActivity.class);
        List<View> rows = rows(cart);
        assertEquals("Size : S, Color : White", text(rows.get(0), R.id.productDetail));
        assertFalse(rows.get(0).findViewById(R.id.productMsg).isShown());
        assertEquals("This product is Out of Stock", text(rows.get(1), R.id.productMsg));
        assertEquals("Not enough stock. Reduce quantity.", text(rows.get(2), R.id.productMsg));
        assertTrue(rows.get(3).findViewById(R.id.prepaidMsg).isShown());
        // 5495 - 100 = 5395, and with shipping free the free-shipping hint is hidden.
        assertEquals("Subtotal ₹5495 Shipping FREE Wallet Adjustment - ₹100 Total ₹5395", totals(cart));
        assertFalse(cart.findViewById(R.id.freeShippingInfo).isShown());
        cart.findViewById(R.id.proceedToCheckoutBtn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Some of the products in your cart are not longer in stock."));

        // A row click opens the product with its id, price and name as extras.
        rows.get(0).performClick();
        Intent product = started(cart, ProductDetailsActivity.class);
        assertEquals("101 899 Men Slim Fit Oxford Shirt", product.getIntExtra("PRODUCT_ID", 0) + " " + product.getIntExtra("PRODUCT_PRICE", 0)
                + " " + product.getStringExtra("PRODUCT_NAME"));
    }

    @Test
    public void emptyBagOffersShoppingAndTheWishlist() {
        // No customer is signed up, and the screen shows its empty layout in place of the bag.
        CartActivity cart = (CartActivity) launch(CartActivity.class);
        assertTrue(cart.findViewById(R.id.emptyCartLayout).isShown());
        assertFalse(cart.findViewById(R.id.cartLayout).isShown());

        cart.findViewById(R.id.continueShoppingBtn).performClick();
        Intent home = started(cart, HomePagerActivity.class);
        // Continue shopping returns to home with CLEAR_TOP, so the screens above home are dropped.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        cart.findViewById(R.id.showWishListBtn).performClick();
        started(cart, WishListActivity.class);
    }

    @Test
    public void quantityRemoveMoveToWishlistAndUnwrap() {
        String mobile = signUp();
        Storefront.Customer me = AppHost.storefront().customer(mobile);
        put(mobile, 101, 10101, 1);
        put(mobile, 113, 0, 1);
        me.cart.gift = true;
        CartActivity cart = (CartActivity) launch(CartActivity.class);

        pickQuantity(cart, 0, "3");
        assertEquals(3, me.cart.lines.get(0).qty);
        assertEquals("3", text(rows(cart).get(0), R.id.quantityButton));
        pickQuantity(cart, 0, "1");
        assertEquals(1, me.cart.lines.get(0).qty);

        // The gift-wrap total is the second totals row, after Subtotal, and its delete button
        // removes the wrap.
        View giftWrap = children(cart, R.id.cartTotalsTableLayout).get(1);
        assertEquals("Gift wrap", text(giftWrap, R.id.totalLabel));
        giftWrap.findViewById(R.id.deleteVoucherBtn).performClick();
        assertSnackbar(cart, "Gift wrapping removed");
        assertFalse(me.cart.gift);
        // The remaining items are the shirt (899) and the belt (499): 899 + 499 = 1398, with no
        // gift wrap.
        assertEquals("Subtotal ₹1398 Shipping FREE Total ₹1398", totals(cart));

        // Row 1 is the belt, so removing it leaves only the shirt's line.
        rows(cart).get(1).findViewById(R.id.removeButton).performClick();
        assertSnackbar(cart, "Product removed");
        assertEquals(1, me.cart.lines.size());

        // Moving the last row to the wishlist empties the bag, so the empty layout shows.
        rows(cart).get(0).findViewById(R.id.moveTowishListBtn).performClick();
        assertSnackbar(cart, "Product moved to wishlist");
        assertTrue(me.wishlist.contains(101));
        assertTrue(me.cart.lines.isEmpty());
        assertTrue(cart.findViewById(R.id.emptyCartLayout).isShown());
    }

    @Test
    public void deliveryEstimateForAPincode() {
        // Added without a login, so the bag belongs to the guest session.
        addAsGuest(113, 0);
        CartActivity cart = (CartActivity) launch(CartActivity.class);
        EditText pincode = cart.findViewById(R.id.pincode);
        // The toast is asserted without settling, so this pincode is turned down before any
        // request is answered.
        pincode.setText("000000");
        cart.findViewById(R.id.checkPincodeBtn).performClick();
        assertEquals("Please enter valid pincode", ShadowToast.getTextOfLatestToast());

        pincode.setText("560001");
        cart.findViewById(R.id.checkPincodeBtn).performClick();
        AppHost.settle();
        // The date part must read as a three-letter day, two digits and a three-letter month.
        assertTrue(text(cart, R.id.checkPincodeText).matches("Estimated delivery to Bengaluru 560001 is \\w{3}, \\d{2} \\w{3}"));
        assertEquals("Change", text(cart, R.id.checkPincodeBtn));
        assertFalse(pincode.isShown());

        // A new launch still shows the estimate, so the pincode is kept beyond one activity.
        // Clicking Change brings the field back.
        cart = (CartActivity) launch(CartActivity.class);
        assertTrue(text(cart, R.id.checkPincodeText).startsWith("Estimated delivery to Bengaluru 560001 is "));
        cart.findViewById(R.id.checkPincodeBtn).performClick();
        assertEquals("Check", text(cart, R.id.checkPincodeBtn));
        assertTrue(cart.findViewById(R.id.pincode).isShown());
    }

    @Test
    public void guestLogsInAndComesBackToTheBagThenGoesOnToAddresses() {
        String mobile = signUp();
        HttpService.getInstance().getSharedPreferences().edit().clear().commit();
        addAsGuest(114, 0);
        // The activity is built here, not through launch, so the test holds its controller and can
        // pause and resume it around the login screen.
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
        AppHost.settle();
        CartActivity cart = controller.get();
        rows(cart).get(0).findViewById(R.id.moveTowishListBtn).performClick();
        assertSnackbar(cart, "Please login to add to wishlist");

        cart.findViewById(R.id.proceedToCheckoutBtn).performClick();
        // A guest's checkout marks the login flow as one that should come back to the bag.
        assertTrue(HttpService.getInstance().getSharedPreferences().getBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", false));
        // Paused as Android would when the login screen comes to the front.
        controller.pause();
        Activity login = AppHost.next(cart);
        assertTrue(login instanceof PhoneLoginActivity);
        ((EditText) login.findViewById(R.id.emailOrMobile)).setText(mobile);
        click(login, "Continue");
        AppHost.settle();
        ((EditText) login.findViewById(R.id.otp)).setText(AppHost.storefront().lastOtp(mobile));
        click(login, "Continue");
        AppHost.settle();
        assertTrue(login.isFinishing());

        // Resuming reloads the bag, and after the login it holds the guest's product.
        controller.resume();
        AppHost.settle();
        assertEquals("Canvas Wallet", text(rows(cart).get(0), R.id.productName));
        cart.findViewById(R.id.proceedToCheckoutBtn).performClick();
        Intent next = started(cart, SelectAddressActivity.class);
        // Checkout now goes to address selection and carries the bag as a serializable extra.
        assertEquals(1, ((CartDetails) next.getSerializableExtra("CART")).getCount());
    }

    /**
     * The dialog's items start at quantity 1, so quantity "3" is list position 2.
     */
    private static void pickQuantity(CartActivity cart, int row, String quantity) {
        rows(cart).get(row).findViewById(R.id.quantityButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, Integer.parseInt(quantity) - 1, 0);
        AppHost.settle();
    }

    /**
     * Only direct children are returned, in layout order.
     */
    static List<View> children(Activity activity, int id) {
        ViewGroup group = activity.findViewById(id);
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            children.add(group.getChildAt(i));
        }
        return children;
    }

    static List<View> rows(Activity cart) {
        return children(cart, R.id.cartTableLayout);
    }

    /**
     * Each totals row becomes "label value", and rows are joined by single spaces, for example
     * "Subtotal ₹499 Discounts ₹50".
     */
    private static String totals(CartActivity cart) {
        StringBuilder out = new StringBuilder();
        for (View row : children(cart, R.id.cartTotalsTableLayout)) {
            out.append(out.length() == 0 ? "" : " ").append(text(row, R.id.totalLabel)).append(' ').append(text(row, R.id.totalValue));
        }
        return out.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Waits for the snackbar with this text. Every snackbar added to the screen meanwhile counts:
     * while a request runs, one looper step may move the clock on by more than a snackbar's time,
     * so a snackbar may come and go between two looks.
     */
    static void assertSnackbar(Activity activity, String expected) {
        // Snackbars already on screen are counted first. The listener then catches those added
        // between looper steps.
        final List<String> shown = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        snackbars(content, shown);
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                snackbars(child, shown);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // The looper advances in 10 ms steps for up to 20 seconds of real time until the text has
        // been seen.
        for (long end = System.currentTimeMillis() + 20000; !shown.contains(expected) && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            snackbars(content, shown);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The listener is removed so it does not outlive this wait or collect for later calls.
        content.setOnHierarchyChangeListener(null);
        assertTrue(shown + " has no " + expected, shown.contains(expected));
        AppHost.settle(); // the requests that follow it
        // Material's manager holds a snackbar queued behind a shown one only weakly, so the
        // collector may drop it unseen: the test's next step waits until this one has gone.
        for (int wait = 0; wait < 40 && shown.contains(expected); wait++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each round starts from an empty list, so the loop ends once the snackbar is no
            // longer on screen, or after 40 steps of 100 ms.
            shown.clear();
            snackbars(content, shown);
        }
    }

    private static void snackbars(View view, List<String> shown) {
        // Only views with Material's snackbar_text id are read, and the search walks down through
        // every ViewGroup.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            shown.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            snackbars(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    /** Clicks the shown button with this text (for buttons the layouts give no id). */
    static void click(Activity activity, String label) {
        // The first matching Button that is shown is clicked, and hidden buttons with the same
        // text are passed over.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("No button " + label);
    }

    /** The screen the activity started last, checked to be of this type. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // Each read takes the next started intent off the shadow's queue, so repeated calls walk
        // the starts in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Activity launch(Class<? extends Activity> type) {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Signs a fresh customer up through the app's HttpService, so a test's bag and orders are its own. */
    static String signUp() {
        // nextInt gives 0 to 899999998, so the number is 7 followed by nine digits, for example 0
        // gives "7100000000".
        final String mobile = "7" + (100000000 + new Random().nextInt(899999999));
        final HttpService service = HttpService.getInstance();
        service.setContext(RuntimeEnvironment.getApplication());
        CartTest.<GenericResponse>call(answer -> service.softRegister(mobile, answer));
        CartTest.<GenericResponse>call(answer -> service.verifyMobileAuth(AppHost.storefront().lastOtp(mobile), mobile, answer));
        CartTest.<GenericResponse>call(answer -> service.registerCustomerNew(mobile, "Neha Sharma", "", "neha@123", false, answer));
        return mobile;
    }

    static void addAddress(String pincode) {
        CartTest.<GenericResponse>call(answer -> HttpService.getInstance().addUpdateDeleteAddress(0, 0, "Neha Sharma", "7 MG Road",
                pincode, "", 0, "9812345678", "Home", 0, answer));
    }

    static void put(String mobile, int productId, int ipa, int qty) {
        Cart.Line line = new Cart.Line();
        line.productId = productId;
        line.ipa = ipa;
        line.qty = qty;
        AppHost.storefront().customer(mobile).cart.lines.add(line);
    }

    private static void addAsGuest(int productId, int ipa) {
        // Built as the app's add-to-bag request: add flag 1 and quantity 1.
        final RequestCartUpdate add = new RequestCartUpdate();
        add.setAdd(1);
        add.setProductId(productId);
        add.setCombinationId(ipa);
        add.setQuantity(1);
        HttpService.getInstance().setContext(RuntimeEnvironment.getApplication());
        CartTest.<CartDetails>call(answer -> HttpService.getInstance().updateCart(add, answer));
    }

    /**
     * Does a payment page's part: posts its first form to the stand-in with the session cookie the
     * web view holds, and returns the redirect the stand-in answers with.
     */
    static String submit(String html) throws IOException {
        // Only the first single-quoted action is used, and every name/value pair is URL-encoded
        // and joined with "&".
        Matcher action = Pattern.compile("action='([^']*)'").matcher(html);
        assertTrue(action.find());
        StringBuilder body = new StringBuilder();
        Matcher input = Pattern.compile("name='([^']*)' value='([^']*)'").matcher(html);
        while (input.find()) {
            body.append(body.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                    .append(URLEncoder.encode(input.group(2), "UTF-8"));
        }
        String cookie = CookieManager.getInstance().getCookie(action.group(1));
        // When the web view has no cookie for the action URL, the first cookie in HttpService's
        // stored set is used.
        if (cookie == null) {
            cookie = HttpService.getInstance().getSharedPreferences().getStringSet("PREFERENCE_COOKIES", null).iterator().next();
        }
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read here.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.setRequestProperty("Cookie", cookie);
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    /** Makes a request through the app's HttpService, as a screen would, and waits for its answer. */
    static <T> void call(Consumer<Callback<T>> request) {
        // An array is used because the anonymous callback cannot assign a local boolean.
        final boolean[] answered = {false};
        request.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                answered[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // Rethrowing makes a failed request end the test when settle runs this callback.
                throw error;
            }
        });
        // Settling repeats for up to 20 seconds. If no success arrives, the assertion below fails.
        for (long end = System.currentTimeMillis() + 20000; !answered[0] && System.currentTimeMillis() < end; ) {
            AppHost.settle();
        }
        assertTrue(answered[0]);
    }
}
