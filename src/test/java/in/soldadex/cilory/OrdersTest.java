/*
 * Robolectric tests of order history, order details, cancellation, returns and the
 * purchases-to-review list, run against the storefront behind AppHost. Some tests log in as a
 * seeded customer and open seeded orders. Others sign up a new customer through `HttpService` and
 * place that customer's own orders: a bag line plus a payment form posted straight to the
 * storefront. Every service call is followed by `AppHost.settle()` before its result is read, and
 * `AppHost.failNext` makes the next request to a path fail so that retry paths can be checked.
 * Shared helpers capture callback results, lay lists out tall enough for every row to bind, and
 * simulate a pull-to-refresh gesture.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import in.soldadex.cilory.json.OrderReview;
import in.soldadex.cilory.json.OrderReviewsResponse;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Order;
import in.soldadex.cilory.model.json.PaymentOption;
import in.soldadex.cilory.model.json.PaymentOptionsResponse;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import storefront.Orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        AppHost.boot();
    }

    @Test
    public void historyLinkAsksAGuestToLogIn() {
        // A guest opening the history link gets the orders screen with its not-logged-in layout,
        // and the login button there starts phone login.
        Activity orders = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("comcilory://history")));
        assertEquals(MyOrdersActivity.class, orders.getClass());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.notLoggedInLayout).getVisibility());
        orders.findViewById(R.id.loginBtn).performClick();
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ordersShowStateDateAmountAndImagesAndOpenTheirDetails() {
        AppHost.login("9876543210");
        // `NEW_ORDER` marks the screen as opened after checkout. It is what makes Back at the end
        // start home.
        Activity orders = AppHost.launch(new Intent(app, MyOrdersActivity.class).putExtra("NEW_ORDER", true));
        RecyclerView list = orders.findViewById(R.id.ordersLayout);
        // The test finds the order's position from the adapter's data instead of assuming where
        // order 1002 sits.
        int position = positionOf(list, 1002);
        View card = layout(list).findViewHolderForAdapterPosition(position).itemView;
        Orders.Order seeded = AppHost.storefront().order(1002);
        assertEquals("Order No. 1002", text(card, R.id.orderNumber));
        assertEquals("SHIPPED", text(card, R.id.orderState));
        assertEquals("Shipped on", text(card, R.id.extraDateText));
        // The header's fill colour for a shipped order is read from its `GradientDrawable`.
        assertEquals(Color.parseColor("#1e88e5"), ((GradientDrawable) card.findViewById(R.id.cardOrderHeader).getBackground()).getColor().getDefaultColor());
        // The total is built from the storefront's own value for the order, followed by the item
        // count.
        assertEquals("\u20b9" + seeded.totalPaid + " / 2 items", text(card, R.id.orderTotal));
        assertTrue(text(card, R.id.orderDate).startsWith("Placed on "));
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.productImages)).getChildCount());
        // fewer than 10 orders: no "load more"
        View footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        assertEquals(View.GONE, footer.findViewById(R.id.loadMoreOrdersBtn).getVisibility());

        card.performClick();
        Intent details = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1002, ((Order) details.getSerializableExtra("ORDER")).getId());

        // opened after checkout, Back goes home
        orders.onBackPressed();
        Intent home = shadowOf(orders).getNextStartedActivity();
        assertEquals(HomePagerActivity.class.getName(), home.getComponent().getClassName());
        // Masking checks only the `CLEAR_TOP` bit, whatever other flags are set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aNewCustomerSeesTheEmptyStateThenOrdersPageByPage() {
        signUp();
        Activity empty = AppHost.launch(new Intent(app, MyOrdersActivity.class));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyOrdersLayout).getVisibility());
        empty.findViewById(R.id.continueShoppingBtn).performClick();
        assertEquals(HomePagerActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        int last = 0;
        // Eleven orders, each cancelled at once with an empty refund option. Eleven is one more
        // than the ten shown per page.
        for (int i = 0; i < 11; i++) {
            last = placeCodOrder(113, 0, 1);
            cancel(last, "");
        }
        Activity orders = AppHost.launch(new Intent(app, MyOrdersActivity.class));
        RecyclerView list = layout(orders.findViewById(R.id.ordersLayout));
        // 11 items are ten orders plus the footer. The newest order comes first.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("Order No. " + last, text(list.findViewHolderForAdapterPosition(0).itemView, R.id.orderNumber));
        assertEquals("CANCELLED", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.orderState));
        View more = list.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.loadMoreOrdersBtn);
        assertEquals(View.VISIBLE, more.getVisibility());
        // the network drops the next page; load more asks for it again
        AppHost.failNext("/w/orders");
        more.performClick();
        AppHost.settle();
        more.performClick();
        AppHost.settle();
        layout(list);
        // 12 items are eleven orders plus the footer. Position 10 holds the first order placed,
        // numbered `last - 10` because the test expects the eleven ids to be consecutive.
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("Order No. " + (last - 10), text(list.findViewHolderForAdapterPosition(10).itemView, R.id.orderNumber));
        // the last page is in: the footer hides its button
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.loadMoreOrdersBtn).getVisibility());
        assertEquals(View.GONE, orders.findViewById(R.id.emptyOrdersLayout).getVisibility());
    }

    @Test
    public void detailsShowRowsAddressPaymentTotalsStateAndTracking() {
        AppHost.login("9876543210");
        Activity details = openDetails(1001);
        Orders.Order o = AppHost.storefront().order(1001);
        assertTrue(text(details, R.id.orderDetailsHeading).startsWith("Your order #1001 was placed on "));
        assertEquals("DELIVERED", text(details, R.id.orderState));
        assertEquals("Cash on delivery (COD)", text(details, R.id.orderPaymentMode));
        assertEquals("Asha Verma", text(details, R.id.addressName));
        assertEquals("12 Janpath", text(details, R.id.addressLine));
        assertEquals("Phone: 9876543210", text(details, R.id.phone));
        LinearLayout rows = details.findViewById(R.id.orderProductsLayout);
        assertEquals(2, rows.getChildCount());
        assertEquals("\u20b9899 x 1 = \u20b9899", text(rows.getChildAt(0), R.id.productDetail));
        assertEquals("\u20b9" + o.products, text(details, R.id.orderSubtotal));
        assertEquals("\u20b9" + o.shipping, text(details, R.id.orderShipping));
        assertEquals("\u20b9" + o.totalPaid, text(details, R.id.orderTotal));
        assertEquals(View.GONE, details.findViewById(R.id.cancelOrderButton).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.returnSwitchLayout).getVisibility());
        details.findViewById(R.id.trackShipmentButton).performClick();
        Intent track = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, track.getAction());
        assertTrue(track.getDataString().endsWith("/track?order=1001"));
        // two products: the order-reviews list
        details.findViewById(R.id.writeReviewButton).performClick();
        assertEquals(OrderReviewsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // one product: write its review
        Activity shipped = openDetails(1002);
        assertEquals("FREE", text(shipped, R.id.orderShipping));
        shipped.findViewById(R.id.writeReviewButton).performClick();
        Intent write = shadowOf(shipped).getNextStartedActivity();
        assertEquals(WriteReviewActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(107, write.getIntExtra("PRODUCT_ID", 0));
        assertTrue(write.getStringExtra("PRODUCT_NAME").startsWith("Women Floral Top"));
        assertEquals(1, ((java.util.List<?>) write.getSerializableExtra("PRODUCT_IMAGES")).size());
    }

    @Test
    public void purchasesToReviewComePageByPageAndAStarTapRatesOne() {
        signUp();
        // an older order of one product, then one of ten: the newest order's products come first
        int older = placeCodOrder(114, 0, 1);
        int[] products = {101, 102, 103, 104, 105, 106, 107, 108, 109, 111};
        int id = 0;
        for (int p : products) {
            int ipa = 0;
            // The loop counts n down from 12 to 1 and keeps overwriting, so the smallest n whose
            // combination has more than one unit in stock wins. For p = 101, if 10103 and 10105
            // both qualify, ipa ends as 10103. If none qualify, ipa stays 0.
            for (int n = 12; n >= 1; n--) if (AppHost.storefront().stock(p, p * 100 + n) > 1) ipa = p * 100 + n;
            // Product 111 is added last and places the order. The other nine only go into the bag
            // first.
            if (p == 111) id = placeCodOrder(p, ipa, 1);
            else addToBag(p, ipa, 1);
        }
        // The `finally` block cancels the ten-product order whether the assertions pass or fail.
        try {
            Activity reviews = AppHost.launch(new Intent(app, OrderReviewsActivity.class));
            RecyclerView list = layout(reviews.findViewById(R.id.ordersLayout));
            // 12 items: the heading row, the first page of ten products from the newest order, and
            // the footer.
            assertEquals(12, list.getAdapter().getItemCount());
            assertEquals("Review Your Purchases", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.heading));
            View first = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("Men Slim Fit Oxford Shirt", text(first, R.id.productName));
            View more = list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.loadMoreOrdersBtn);
            assertEquals(View.VISIBLE, more.getVisibility());
            // the network drops the next page: pull-to-refresh stays usable and load more asks again
            AppHost.failNext("/order-reviews");
            more.performClick();
            AppHost.settle();
            SwipeRefreshLayout swipe = reviews.findViewById(R.id.swipeRefreshLayout);
            // After the failed load, pull-to-refresh must still be enabled.
            assertTrue(swipe.isEnabled());
            more.performClick();
            AppHost.settle();
            layout(list);
            // 13 items: the heading, eleven products and the footer. Position 11 is the older
            // order's product.
            assertEquals(13, list.getAdapter().getItemCount());
            assertEquals("Canvas Wallet", text(list.findViewHolderForAdapterPosition(11).itemView, R.id.productName));
            assertEquals(View.GONE, list.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.loadMoreOrdersBtn).getVisibility());

            ((ViewGroup) first.findViewById(R.id.reviewsRatingLayout)).getChildAt(3).performClick();
            AppHost.settle();
            assertEquals(View.VISIBLE, first.findViewById(R.id.ratingPosted).getVisibility());
            AtomicReference<OrderReviewsResponse> page = new AtomicReference<>();
            // Fetches page 1 straight from the service to confirm that the rating reached the
            // storefront, not only the screen.
            HttpService.getInstance().getOrdersReviews(1, result(page));
            AppHost.settle();
            OrderReview rated = page.get().getOrderReviews().get(0);
            assertEquals(101, rated.getProductId());
            assertEquals(4, rated.getRating());

            first.findViewById(R.id.writeReviewButton).performClick();
            Intent write = shadowOf(reviews).getNextStartedActivity();
            assertEquals(WriteReviewActivity.class.getName(), write.getComponent().getClassName());
            assertEquals(101, write.getIntExtra("PRODUCT_ID", 0));

            // ten left to review: a pull that fails can be pulled again, and the empty page after
            // ten only ends the list
            cancel(older, "");
            AppHost.failNext("/order-reviews");
            // This pull's request fails. The swipe view must be usable again and no longer
            // refreshing, otherwise the second pull could not start.
            pull(swipe);
            assertTrue(swipe.isEnabled());
            assertFalse(swipe.isRefreshing());
            pull(swipe);
            layout(list);
            // Heading, ten products and footer. Load more then gets an empty page, so the count
            // stays at 12 and only the footer's button hides.
            assertEquals(12, list.getAdapter().getItemCount());
            list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.loadMoreOrdersBtn).performClick();
            AppHost.settle();
            layout(list);
            assertEquals(12, list.getAdapter().getItemCount());
            assertEquals(View.GONE, list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.loadMoreOrdersBtn).getVisibility());
            assertEquals(View.GONE, reviews.findViewById(R.id.emptyOrdersLayout).getVisibility());
            assertTrue(swipe.isEnabled());
        } finally {
            cancel(id, "");
        }
    }

    @Test
    public void returnWindowClosedIsShown() {
        AppHost.login("9123456780");
        // Order 1003 belongs to this second seeded customer, and its return window is already
        // past.
        Activity details = openDetails(1003);
        assertEquals(View.GONE, details.findViewById(R.id.returnSwitchLayout).getVisibility());
        assertTrue(text(details, R.id.returnWindowClosed).startsWith("Return window closed on "));
    }

    @Test
    public void cashOnDeliveryOrderIsCancelledAfterConfirming() {
        signUp();
        int id = placeCodOrder(113, 0, 1);
        // The stock is read after the order is placed, so cancelling must return exactly one unit:
        // `stock + 1`.
        int stock = AppHost.storefront().stock(113, 0);
        Activity details = openDetails(id);
        // the question dismissed with Back, the button still cancels
        details.findViewById(R.id.cancelOrderButton).performClick();
        // Back dismisses the question, and the looper is run so the dismissal is handled. The
        // cancel button must stay enabled, so a dismissed question does not block a later cancel.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.findViewById(R.id.cancelOrderButton).isEnabled());
        details.findViewById(R.id.cancelOrderButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms, and the request goes out. The toast, the state shown on
        // screen and the storefront's order state are all checked after `settle`.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Order canceled", ShadowToast.getTextOfLatestToast());
        assertEquals("CANCELLED", text(details, R.id.orderState));
        assertEquals(View.GONE, details.findViewById(R.id.cancelOrderButton).getVisibility());
        assertEquals("Cancelled", AppHost.storefront().order(id).state);
        assertEquals(stock + 1, AppHost.storefront().stock(113, 0));
    }

    @Test
    public void prepaidOrderIsCancelledAfterChoosingTheRefund() throws IOException {
        String mobile = signUp();
        int id = placePrepaidOrder(113);
        Activity details = openDetails(id);
        details.findViewById(R.id.cancelOrderButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming a prepaid order opens a second dialog that asks how to refund. It offers
        // three options.
        AlertDialog refund = (AlertDialog) ShadowDialog.getLatestDialog();
        AppCompatSpinner options = refund.findViewById(R.id.refundOptions);
        assertEquals(3, options.getAdapter().getCount());
        // Pressing OK on the default first entry leaves the dialog open. Only after position 1 is
        // picked does the cancel go through.
        refund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(refund.isShowing());
        options.setSelection(1);
        refund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Order canceled", ShadowToast.getTextOfLatestToast());
        assertEquals("CANCELLED", text(details, R.id.orderState));
        Orders.Order o = AppHost.storefront().order(id);
        assertEquals("wallet", o.refund);
        // The refund at position 1 goes to the wallet, so the new customer's wallet must equal the
        // amount paid.
        assertEquals(o.totalPaid, AppHost.storefront().customer(mobile).wallet);
    }

    @Test
    public void chosenRowsAreReturnedWithTheReasonPicked() {
        signUp();
        // A single row with a quantity of 2. Setting the order to Delivered on the storefront
        // allows a return.
        int id = placeCodOrder(113, 0, 2);
        AppHost.storefront().setOrderState(id, "Delivered");
        OrderDetailsActivity details = (OrderDetailsActivity) openDetails(id);
        ((SwitchCompat) details.findViewById(R.id.returnSwitch)).setChecked(true);
        LinearLayout rows = details.findViewById(R.id.orderProductsLayout);
        // a row picked, then the switch turned off and on: nothing is picked any more
        rows.getChildAt(0).performClick();
        details.findViewById(R.id.returnSwitch).performClick();
        details.findViewById(R.id.returnSwitch).performClick();
        details.findViewById(R.id.returnItemsBtn).performClick();
        CartTest.assertSnackbar(details, "Please select an item for return");
        assertNull(shadowOf(details).getNextStartedActivity());
        View row = rows.getChildAt(0);
        row.performClick();
        // Picking a row selects its full quantity, 2. Choosing list item 0 in the quantity dialog
        // lowers it to 1.
        assertEquals("2 items would be returned. Change?", text(row, R.id.returnQtyBtn));
        row.findViewById(R.id.returnQtyBtn).performClick();
        AlertDialog quantities = (AlertDialog) ShadowDialog.getLatestDialog();
        quantities.getListView().performItemClick(null, 0, 0);
        assertEquals("1 item would be returned. Change?", text(row, R.id.returnQtyBtn));
        details.findViewById(R.id.returnItemsBtn).performClick();

        Intent started = shadowOf(details).getNextStartedActivity();
        Activity returns = AppHost.launch(started);
        assertEquals(View.VISIBLE, returns.findViewById(R.id.refundWallet).getVisibility());
        // The request button is clicked once before a reason is chosen, then again after a reason
        // and details are given.
        returns.findViewById(R.id.requestReturnBtn).performClick();
        AppCompatSpinner reasons = returns.findViewById(R.id.reasons);
        reasons.setSelection(1);
        ((EditText) returns.findViewById(R.id.additionalDetails)).setText("Too tight");
        returns.findViewById(R.id.requestReturnBtn).performClick();
        AppHost.settle();
        assertTrue(returns.isFinishing());
        // The return screen finishes with result code 2. That code is fed back to the details
        // screen below, where it brings up the success message.
        assertEquals(2, shadowOf(returns).getResultCode());
        Orders.Return ret = AppHost.storefront().order(id).returns.get(0);
        // The storefront stores the chosen reason's spinner position, 1, whose label is checked
        // just below.
        assertEquals(1, ret.reason);
        assertEquals("Size too small", reasons.getItemAtPosition(1).toString());
        assertEquals(Integer.valueOf(1), ret.rows.values().iterator().next());
        assertEquals("wallet", ret.refundOption);

        shadowOf(details).receiveResult(started, 2, null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Your return request has been registered successfully."));
        // `onResume` reloads the order, so the rebuilt first row shows the return and links its
        // pickup tracking to both the order id and the return id.
        details.onResume();
        AppHost.settle();
        row = ((LinearLayout) details.findViewById(R.id.orderProductsLayout)).getChildAt(0);
        assertEquals("Return requested", text(row, R.id.returnStatus));
        row.findViewById(R.id.pickupTrackingUrl).performClick();
        assertTrue(shadowOf(details).getNextStartedActivity().getDataString().endsWith("/track?order=" + id + "&return=" + ret.id));
    }

    // ---- helpers: a customer and orders of one's own, placed as the app does -------------------

    private static int serial;

    /** Signs a new customer up through the app's HttpService (OTP from the outbox) with an address. */
    static String signUp() {
        // Builds a ten-digit number from 6000000000 to 6999999999. Multiplying the clock by 10 and
        // adding the incrementing `serial` keeps two calls in the same millisecond apart. For
        // example, a remainder of 1,230 gives 6000001230.
        String mobile = String.valueOf(6000000000L + (System.currentTimeMillis() * 10 + serial++) % 1000000000L);
        HttpService service = HttpService.getInstance();
        // The service is given the application context before its first call.
        service.setContext(RuntimeEnvironment.getApplication());
        // Each step is settled before the next one, because verifying needs the one-time code that
        // registration issued, and adding an address needs the registered session.
        service.softRegister(mobile, OrdersTest.<GenericResponse>result());
        AppHost.settle();
        service.verifyMobileAuth(AppHost.storefront().lastOtp(mobile), mobile, OrdersTest.<GenericResponse>result());
        AppHost.settle();
        service.registerCustomerNew(mobile, "Test Buyer", "", "secret1", false, OrdersTest.<GenericResponse>result());
        AppHost.settle();
        service.addUpdateDeleteAddress(0, 0, "Test Buyer", "1 Mall Road", "110001", "", 0, mobile, "Home", 1, OrdersTest.<GenericResponse>result());
        AppHost.settle();
        return mobile;
    }

    /**
     * `setAdd(1)` adds the line to the bag instead of changing an existing one. An ipa of 0 is
     * passed where no specific combination is wanted.
     */
    static void addToBag(int productId, int ipa, int qty) {
        RequestCartUpdate line = new RequestCartUpdate();
        line.setAdd(1);
        line.setProductId(productId);
        line.setCombinationId(ipa);
        line.setQuantity(qty);
        HttpService.getInstance().updateCart(line, result());
        AppHost.settle();
    }

    /**
     * Turns the asynchronous call into a plain return: the callback fills the reference, and
     * `settle` lets it run before `get`.
     */
    static PaymentOptionsResponse paymentOptions() {
        AtomicReference<PaymentOptionsResponse> options = new AtomicReference<>();
        HttpService.getInstance().getPaymentOptions(result(options));
        AppHost.settle();
        return options.get();
    }

    /** A bag line, then the cash-on-delivery form posted as the payment web view does. */
    static int placeCodOrder(int productId, int ipa, int qty) {
        addToBag(productId, ipa, qty);
        String form = null;
        for (PaymentOption option : paymentOptions().getRazorpaypaymentOptions())
            if ("cashondelivery".equals(option.getName())) form = option.getForm();
        // The amount is taken from the HTML form of the cash-on-delivery option and posted back
        // unchanged, with channel 3.
        Matcher amount = Pattern.compile("name='amount' value='([0-9]+)'").matcher(form);
        assertTrue(amount.find());
        return post("/payment/cod", new FormEncodingBuilder().add("amount", amount.group(1)).add("channel", "3"));
    }

    /** A bag line, then the gateway's answer for the stand-in's gateway order posted to the callback. */
    static int placePrepaidOrder(int productId) {
        addToBag(productId, 0, 1);
        // The gateway order id comes from the payment options. `serial` gives each payment id its
        // own suffix.
        String gatewayOrder = paymentOptions().getRazorpayOrder().getId();
        return post("/payment/razorpay", new FormEncodingBuilder().add("razorpay_order_id", gatewayOrder)
                .add("razorpay_payment_id", "pay_test" + serial++).add("razorpay_signature", "signed"));
    }

    static int post(String path, FormEncodingBuilder form) {
        OkHttpClient client = new OkHttpClient();
        // Redirects are not followed, so the response's `Location` header, which carries the new
        // order id, can be read.
        client.setFollowRedirects(false);
        Request.Builder request = new Request.Builder().url(BuildConfig.STOREFRONT_URL + path).post(form.build());
        // The cookies that `HttpService` stored are sent along, so the post runs in the signed-up
        // customer's session.
        for (String cookie : HttpService.getInstance().getSharedPreferences().getStringSet("PREFERENCE_COOKIES", null))
            request.addHeader("Cookie", cookie);
        try {
            String location = client.newCall(request.build()).execute().header("Location");
            assertTrue(location, location.contains("/thank-you?id="));
            // The id is read from after `id=`. For a location ending `thank-you?id=1042`,
            // `indexOf` plus 3 lands on `1042`.
            return Integer.parseInt(location.substring(location.indexOf("id=") + 3));
        } catch (IOException e) {
            // Wraps the checked `IOException` so that callers need no `throws` clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Cash-on-delivery orders are cancelled with an empty refund option.
     */
    static void cancel(int orderId, String refundOption) {
        HttpService.getInstance().cancelOrder(orderId, refundOption, result());
        AppHost.settle();
    }

    private Activity openDetails(int orderId) {
        Order order = new Order();
        // Only the id is set. The address, rows and totals that the tests then read on screen come
        // from the activity's own loading.
        order.setId(orderId);
        return AppHost.launch(new Intent(app, OrderDetailsActivity.class).putExtra("ORDER", order));
    }

    static <T> Callback<T> result() {
        return result(new AtomicReference<T>());
    }

    /**
     * A `GenericResponse` whose errors are non-null must print as `[]`, so any error the server
     * reports fails the test. A failure rethrows the `RetrofitError`, which is unchecked.
     */
    static <T> Callback<T> result(final AtomicReference<T> into) {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                if (t instanceof GenericResponse && ((GenericResponse) t).getErrors() != null)
                    assertEquals("[]", ((GenericResponse) t).getErrors().toString());
                into.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        };
    }

    /**
     * At 20000 px tall, every row of these lists is laid out, so
     * `findViewHolderForAdapterPosition` returns a holder for each position the tests read.
     */
    private static <T extends View> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 20000);
        return view;
    }

    /**
     * Pulls the list down past the refresh distance with a finger. No frame is drawn here, so the
     * spinner's animation is ended as its last frame would end it.
     */
    private static void pull(SwipeRefreshLayout swipe) {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Starting from a press at y = 100, the finger moves in 20 px steps from 120 to 700 and
        // then lifts. All events share the timestamp `t`.
        for (int y = 120; y <= 700; y += 20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
        AppHost.settle();
    }

    private static int positionOf(RecyclerView list, int orderId) {
        java.util.List<Order> orders = ((in.soldadex.cilory.adapters.OrderListAdapter) list.getAdapter()).getOrders();
        for (int i = 0; i < orders.size(); i++) if (orders.get(i).getId() == orderId) return i;
        // An order that is not in the adapter's list fails the test with its id.
        throw new AssertionError("order " + orderId + " not listed");
    }

    private static String text(View parent, int id) {
        // Casts to `TextView`, so the id must name a `TextView` inside `parent`.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Does the same lookup across the activity's whole view hierarchy.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
