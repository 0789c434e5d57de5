/*
 * Drives checkout end to end under Robolectric. Each test signs up through CartTest's helpers,
 * fills the bag and address book, then clicks through the address, gift-wrap and payment screens.
 * It checks both the views and the storefront records read through AppHost.storefront(). Screens
 * are reached by taking the intent an activity started and launching it with AppHost, so the order
 * of clicks, settles and queue reads matters. PayingGateway replaces two Razorpay methods, and its
 * two static flags, reset before each test, choose between a forced success, a forced
 * method-listing error and the real behaviour.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.razorpay.PaymentData;
import com.razorpay.PaymentMethodsCallback;
import com.razorpay.PaymentResultWithDataListener;
import com.razorpay.Razorpay;

import in.soldadex.cilory.model.json.Address;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.PaymentOption;
import in.soldadex.cilory.service.HttpService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import storefront.Cart;
import storefront.Orders;
import storefront.Storefront;

import static in.soldadex.cilory.CartTest.addAddress;
import static in.soldadex.cilory.CartTest.children;
import static in.soldadex.cilory.CartTest.click;
import static in.soldadex.cilory.CartTest.launch;
import static in.soldadex.cilory.CartTest.put;
import static in.soldadex.cilory.CartTest.signUp;
import static in.soldadex.cilory.CartTest.started;
import static in.soldadex.cilory.CartTest.assertSnackbar;
import static in.soldadex.cilory.CartTest.submit;
import static in.soldadex.cilory.CartTest.text;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Addresses, gift wrap, payment and the thank-you screen: from the bag to a placed order. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Runs before every test. The gateway flags are static, so without this reset a test that sets
     * pays or methodsFail would carry that setting into the tests after it.
     */
    @Before
    public void boot() {
        AppHost.boot();
        PayingGateway.pays = false;
        PayingGateway.methodsFail = false;
    }

    @Test
    public void addressesAreAddedEditedAndDeleted() {
        String mobile = signUp();
        // me is read again after each save, so the assertions below see what the screens changed
        // in the storefront's customer record.
        Storefront.Customer me = AppHost.storefront().customer(mobile);
        SelectAddressActivity addresses = (SelectAddressActivity) launch(SelectAddressActivity.class);
        // A freshly signed-up customer has no addresses, so the empty layout is the one shown.
        assertTrue(addresses.findViewById(R.id.emptyAddressesLayout).isShown());

        addresses.findViewById(R.id.addAddressBtn2).performClick();
        // The add button starts its screen for a result. Popping that start from the shadow's
        // queue gives the intent that is later handed back to receiveResult.
        Intent addIntent = shadowOf(addresses).getNextStartedActivityForResult().intent;
        Activity add = AppHost.launch(addIntent);
        // Saving with every field blank does not finish the screen; the name field is marked with
        // the first error.
        add.findViewById(R.id.saveAddressBtn).performClick();
        assertEquals("Please enter your name", ((EditText) add.findViewById(R.id.addressFullName)).getError().toString());
        type(add, R.id.addressFullName, "Neha Sharma");
        type(add, R.id.addressLine1, "7 Janpath");
        type(add, R.id.addressPincode, "110001");
        // Pincode 110001 fills city and state by itself. type settles after each entry, so the
        // lookup has answered before this read.
        assertEquals("New Delhi Delhi", text(add, R.id.addressCity) + " " + text(add, R.id.addressState));
        type(add, R.id.addressPhone, "9812345678");
        add.findViewById(R.id.saveAddressBtn).performClick();
        AppHost.settle();
        // A valid save finishes the add screen with RESULT_OK and stores the address under the
        // customer, state Delhi.
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("Delhi", me.addresses.get(0).state);
        // The result is delivered by hand so that the list screen reloads. settle lets that reload
        // finish before the first card is read.
        shadowOf(addresses).receiveResult(addIntent, Activity.RESULT_OK, null);
        AppHost.settle();
        View card = children(addresses, R.id.addressesLayout).get(0);
        // The card shows the name, the first line, then city, state and pincode joined as "New
        // Delhi, Delhi, 110001", then the phone number.
        assertEquals("Neha Sharma | 7 Janpath | New Delhi, Delhi, 110001 | Phone: 9812345678", text(card, R.id.addressName) + " | "
                + text(card, R.id.addressLine) + " | " + text(card, R.id.addressLine2) + " | " + text(card, R.id.phone));

        card.findViewById(R.id.editIcon).performClick();
        // The edit icon starts the edit screen with the saved address already filled in, as the
        // next assertion checks.
        Activity edit = AppHost.next(addresses);
        assertEquals("7 Janpath", text(edit, R.id.addressLine1));
        type(edit, R.id.addressLine1, "9 MG Road");
        type(edit, R.id.addressPincode, "560001");
        edit.findViewById(R.id.saveAddressBtn).performClick();
        AppHost.settle();
        // Editing replaces the one stored address rather than adding a second. Pincode 560001
        // refills the city and state as Bengaluru and Karnataka.
        assertEquals(1, me.addresses.size());
        assertEquals("9 MG Road Bengaluru Karnataka", me.addresses.get(0).address1 + " " + me.addresses.get(0).city + " " + me.addresses.get(0).state);

        // The MODIFY_ADDRESSES_ONLY extra opens the same screen in manage mode, with no Deliver
        // here button and no radio buttons on the cards.
        Intent mine = new Intent(RuntimeEnvironment.getApplication(), SelectAddressActivity.class).putExtra("MODIFY_ADDRESSES_ONLY", true);
        SelectAddressActivity myAddresses = (SelectAddressActivity) AppHost.launch(mine);
        card = children(myAddresses, R.id.addressesLayout).get(0);
        assertEquals("Bengaluru, Karnataka, 560001", text(card, R.id.addressLine2));
        assertFalse(myAddresses.findViewById(R.id.deliverHereButtonWrapper).isShown());
        assertFalse(card.findViewById(R.id.radioBtn).isShown());
        card.findViewById(R.id.deleteAddressButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(me.addresses.isEmpty());
        assertTrue(myAddresses.findViewById(R.id.emptyAddressesLayout).isShown());

        ((ListView) myAddresses.findViewById(R.id.drawer_listview)).performItemClick(null, 8, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(started(myAddresses, SelectAddressActivity.class).getBooleanExtra("MODIFY_ADDRESSES_ONLY", false));
        // A link to /addresses opens the home screen, which passes it on to the address list in
        // manage mode.
        Activity home = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storefront.example/addresses")));
        assertTrue(started(home, SelectAddressActivity.class).getBooleanExtra("MODIFY_ADDRESSES_ONLY", false));
    }

    @Test
    public void deliverHereThenGiftWrapThenPayment() {
        String mobile = signUp();
        Storefront.Customer me = AppHost.storefront().customer(mobile);
        // Two addresses with different pincodes, and product 113 in this customer's bag.
        addAddress("110001");
        addAddress("560001");
        put(mobile, 113, 0, 1);
        SelectAddressActivity addresses = (SelectAddressActivity) launch(SelectAddressActivity.class);
        Button deliver = addresses.findViewById(R.id.deliverHereButton);
        // The first address is removed from the storefront after the screen has loaded. Deliver
        // here then reports it as not found and must leave the button enabled for another try.
        me.addresses.remove(0);
        deliver.performClick();
        assertSnackbar(addresses, "This address was not found");
        assertTrue(deliver.isEnabled());
        // failNext makes the next cart request fail. The button must come back enabled after the
        // error.
        AppHost.failNext("/app/w/cart");
        deliver.performClick();
        AppHost.settle();
        assertTrue(deliver.isEnabled());

        // Picks the second card (pincode 560001). After the removal above, that address is the
        // customer's only one, index 0, and the cart records its id.
        children(addresses, R.id.addressesLayout).get(1).performClick();
        deliver.performClick();
        AppHost.settle();
        Intent toGift = started(addresses, GiftWrapActivity.class);
        assertEquals("560001 Bengaluru", toGift.getStringExtra("PINCODE") + " " + ((Address) toGift.getSerializableExtra("ADDRESS")).getCity());
        assertEquals(me.addresses.get(0).id, me.cart.addressId);

        GiftWrapActivity gift = (GiftWrapActivity) AppHost.launch(toGift);
        SwitchCompat wrap = gift.findViewById(R.id.giftWrapSwitch);
        EditText message = gift.findViewById(R.id.editText);
        // 578 is the bag total: 499 subtotal plus 79 shipping, as the payment screen's breakdown
        // in the cash-on-delivery test shows.
        assertEquals("₹578", text(gift, R.id.cartTotal));
        assertFalse(message.isEnabled());
        // Turning gift wrap on is saved to the cart at once and adds 50, so 578 + 50 = 628. The
        // message box is enabled only after wrap is on.
        wrap.performClick();
        AppHost.settle();
        assertTrue(me.cart.gift);
        assertTrue(message.isEnabled());
        assertEquals("₹628", text(gift, R.id.cartTotal));
        message.setText("Happy birthday!");
        // The first Continue fails on the cart request and must leave the button enabled. The
        // second Continue saves the message and moves on to payment.
        AppHost.failNext("/app/w/cart");
        gift.findViewById(R.id.continueBtn).performClick();
        AppHost.settle();
        assertTrue(gift.findViewById(R.id.continueBtn).isEnabled());
        gift.findViewById(R.id.continueBtn).performClick();
        AppHost.settle();
        assertEquals("Happy birthday!", me.cart.giftMessage);
        Intent toPayment = started(gift, CustomPaymentOptionsActivity.class);
        // The payment screen gets the cart as a serialized extra carrying the gift-wrapped total,
        // 628.
        assertEquals(628, ((CartDetails) toPayment.getSerializableExtra("CART")).getCartSummary().getTotalPrice());
    }

    @Test
    public void cashOnDeliveryPlacesTheOrderThroughItsForm() throws IOException {
        String mobile = signUp();
        addAddress("560001");
        put(mobile, 113, 0, 1);
        CustomPaymentOptionsActivity payment = toPayment();
        // One item in the bag, followed by an estimated delivery date whose text varies, so only
        // the prefix is compared.
        assertTrue(text(payment, R.id.dispatchInfo).startsWith("1 item | ETA: "));
        assertEquals("Neha Sharma | 7 MG Road, Bengaluru, Karnataka - 560001", text(payment, R.id.addressName) + " | " + text(payment, R.id.address));
        assertFalse(payment.findViewById(R.id.totalDetailsContainer).isShown());
        ((View) payment.findViewById(R.id.cartTotal).getParent()).performClick();
        assertTrue(payment.findViewById(R.id.totalDetailsContainer).isShown());
        // Subtotal 499 plus shipping 79 gives the total 578. replace strips the ₹ sign from the
        // shipping text only.
        assertEquals("₹499 79 ₹578", text(payment, R.id.subtotal) + " " + text(payment, R.id.shipping).replace("₹", "") + " " + text(payment, R.id.total));
        assertEquals("Credit / Debit Card, Net Banking, UPI, Cash on Delivery", titles(payment));

        View cod = option(payment, "Cash on Delivery");
        cod.findViewById(R.id.paymentOptionHeader).performClick();
        // Opening Cash on Delivery adds its 49 fee, so 578 + 49 = 627. Both the cart total and the
        // total show 627.
        assertTrue(text(cod, R.id.codMessage).contains("(add ₹49 as COD charges)"));
        assertEquals("₹627 ₹49 ₹627", text(payment, R.id.cartTotal) + " " + text(payment, R.id.codCharges) + " " + text(payment, R.id.total));
        cod.findViewById(R.id.payViaCashBtn).performClick();
        // Cash on delivery goes through the payment web page with the option named cashondelivery,
        // not through the gateway request 999.
        Intent toPage = started(payment, OnlinePaymentWebViewActivity.class);
        assertEquals("cashondelivery", ((PaymentOption) toPage.getSerializableExtra("PAYMENT_OPTION")).getName());

        // placeThroughPage submits the page's form and returns the thank-you screen. Its ORDERID
        // extra is the id of the placed order.
        CreateOrderActivity thanks = placeThroughPage(AppHost.launch(toPage));
        int id = thanks.getIntent().getIntExtra("ORDERID", 0);
        assertEquals("Your order has been placed with reference #" + id, text(thanks, R.id.orderLabel));
        Orders.Order order = AppHost.storefront().order(id);
        assertEquals("cod Processing 627", order.method + " " + order.state + " " + order.totalPaid);
    }

    @Test
    public void zeroTotalPaysByWallet() throws IOException {
        String mobile = signUp();
        Storefront.Customer me = AppHost.storefront().customer(mobile);
        // A wallet of 1000 covers the 578 bag, so the amount left to pay is 0 and Wallet is the
        // only option listed.
        me.wallet = 1000;
        addAddress("560001");
        put(mobile, 113, 0, 1);
        CustomPaymentOptionsActivity payment = toPayment();
        assertEquals("₹0", text(payment, R.id.cartTotal));
        assertEquals("Wallet", titles(payment));
        payment.findViewById(R.id.payViaWalletBtn).performClick();
        Intent toPage = started(payment, OnlinePaymentWebViewActivity.class);

        AppHost.failNext("order-dp"); // the placed order's screen opens all the same
        CreateOrderActivity thanks = placeThroughPage(AppHost.launch(toPage));
        Orders.Order order = AppHost.storefront().order(thanks.getIntent().getIntExtra("ORDERID", 0));
        // The wallet pays all of the 578, leaving 1000 − 578 = 422.
        assertEquals("wallet 578", order.method + " " + order.walletPaid);
        assertEquals(422, me.wallet);
    }

    @Test
    public void gatewayAnswersUnpaidAndTheRetrySheetFollows() throws Exception {
        String mobile = signUp();
        // For pincode 700001 cash on delivery is refused. The option shows a warning and a
        // disabled button.
        addAddress("700001");
        put(mobile, 113, 0, 1);
        CustomPaymentOptionsActivity payment = toPayment();
        assertEquals("Cash on delivery is not available at pincode 700001", text(payment, R.id.warningMessage));
        View cod = option(payment, "Cash on Delivery");
        cod.findViewById(R.id.paymentOptionHeader).performClick();
        assertTrue(cod.findViewById(R.id.codNotAvailable).isShown());
        assertFalse(cod.findViewById(R.id.payViaCashBtn).isEnabled());

        View netbanking = option(payment, "Net Banking");
        netbanking.findViewById(R.id.paymentOptionHeader).performClick();
        // Paying by net banking with no bank chosen is refused with a snackbar, before any gateway
        // start.
        netbanking.findViewById(R.id.payViaNetbankingBtn).performClick();
        assertSnackbar(payment, "Please select a valid bank");
        netbanking.findViewById(R.id.hdfc).performClick();
        netbanking.findViewById(R.id.payViaNetbankingBtn).performClick();
        // Choosing HDFC and paying starts the gateway for request 999. paymentJson pops that start
        // and parses its JSON.
        JSONObject data = paymentJson(payment);
        assertEquals("netbanking HDFC", data.getString("method") + " " + data.getString("bank"));
        // UPI starts the gateway as soon as its header is opened, with the intent flow set in the
        // payload.
        option(payment, "UPI").findViewById(R.id.paymentOptionHeader).performClick();
        data = paymentJson(payment);
        assertEquals("upi intent", data.getString("method") + " " + data.getString("_[flow]"));

        // A number that fails the screen's card check starts nothing, so payByCard returns null.
        Intent toGateway = payByCard(payment, "4111 1111 1111 1112");
        assertNull(toGateway);
        assertSnackbar(payment, "Please enter valid Card number");
        toGateway = payByCard(payment, "4111111111111111");
        data = new JSONObject(toGateway.getStringExtra("PAYMENT_JSON_DATA"));
        // The amount goes to the gateway in paise: 578 × 100 = 57800. With no e-mail on file, the
        // payload's e-mail is the mobile number at the domain shown.
        assertEquals("card 4111111111111111 57800 " + mobile + "@emaildoesnotexist.com", data.getString("method") + " "
                + data.getString("card[number]") + " " + data.getString("amount") + " " + data.getString("email"));
        // Counting orders before the failed payment shows that a failed gateway answer places no
        // order.
        int orders = AppHost.storefront().orders(mobile).size();
        // With pays false, answer runs Razorpay's own code. The gateway screen toasts the failure
        // and finishes as cancelled.
        Activity gateway = AppHost.launch(toGateway);
        assertEquals("Payment against your order has been failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(gateway.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gateway).getResultCode());
        assertEquals(orders, AppHost.storefront().orders(mobile).size());

        // The cancelled result is handed back by hand. This makes the payment screen show the
        // retry sheet with the same total and item count.
        shadowOf(payment).receiveResult(toGateway, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) payment.getSupportFragmentManager().findFragmentByTag("retryPaymentBottomSheet");
        assertEquals("Total: ₹578 | 1 item", text(sheet.getView(), R.id.retryTotal));
        // From here on, listing payment methods reports an error.
        PayingGateway.methodsFail = true;
        payment.recreate(); // as on a rotation: the sheet comes back, the screen asks the gateway again
        shadowOf(getMainLooper()).idle();
        // recreate replaces the activity. The new instance is taken from the shadow's controller
        // field, because the old reference points at the destroyed one.
        payment = (CustomPaymentOptionsActivity) ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(payment), "controller")).get();
        sheet = (DialogFragment) payment.getSupportFragmentManager().findFragmentByTag("retryPaymentBottomSheet");
        assertEquals("Total: ₹578 | 1 item", text(sheet.getView(), R.id.retryTotal));
        // The retry sheet comes back after the recreation, while the failed method listing shows
        // the generic error snackbar.
        assertSnackbar(payment, "Oops! an error has occurred.");
        // Retry dismisses the sheet, so the fragment with that tag is gone.
        sheet.getView().findViewById(R.id.retryBtn).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(payment.getSupportFragmentManager().findFragmentByTag("retryPaymentBottomSheet"));
    }

    @Test
    public void cardPaidAtTheGatewayReachesTheThankYouScreen() throws IOException {
        // With pays set, answer skips the real gateway and reports success with payment id
        // pay_standin1 and the payload's order_id.
        PayingGateway.pays = true;
        String mobile = signUp();
        addAddress("560001");
        put(mobile, 113, 0, 1);
        CustomPaymentOptionsActivity payment = toPayment();
        Activity gateway = AppHost.launch(payByCard(payment, "5555555555554444"));
        CreateOrderActivity thanks = placeThroughPage(gateway);
        Orders.Order order = AppHost.storefront().order(thanks.getIntent().getIntExtra("ORDERID", 0));
        // The order records the gateway's payment id and the full 578 paid.
        assertEquals("razorpay pay_standin1 578", order.method + " " + order.paymentRef + " " + order.totalPaid);
    }

    @Test
    public void olderPaymentScreenPlacesCashOnDelivery() throws IOException {
        String mobile = signUp();
        addAddress("560001");
        put(mobile, 113, 0, 1);
        // The older screen gets the same CART extra the newer one received, taken from a fresh
        // walk to the payment screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentOptionsActivity.class)
                .putExtra("CART", toPayment().getIntent().getSerializableExtra("CART"));
        // setup takes the activity through create, start and resume; the settle that follows lets
        // its requests answer.
        ActivityController<PaymentOptionsActivity> controller = Robolectric.buildActivity(PaymentOptionsActivity.class, intent).setup();
        AppHost.settle();
        PaymentOptionsActivity options = controller.get();
        ArrayList<View> cod = new ArrayList<>();
        // Finds the Cash on Delivery view by its text anywhere in the window.
        options.getWindow().getDecorView().findViewsWithText(cod, "Cash on Delivery", View.FIND_VIEWS_WITH_TEXT);
        cod.get(0).performClick();
        // The 49 cash-on-delivery fee is added here too: 578 + 49 = 627.
        assertEquals("₹627", text(options, R.id.cartTotal));
        Button place = options.findViewById(R.id.placeOrderBtn);
        place.performClick();
        Intent toPage = started(options, OnlinePaymentActivity.class);
        assertEquals("cashondelivery", toPage.getStringExtra("PAYMENT_TYPE"));
        // After a pause and resume, as on coming back from the page, Place order must be enabled
        // again.
        controller.pause().resume(); // back from the payment page
        assertTrue(place.isEnabled());

        AppHost.failNext("order-dp");
        CreateOrderActivity thanks = placeThroughPage(AppHost.launch(toPage));
        Orders.Order order = AppHost.storefront().order(thanks.getIntent().getIntExtra("ORDERID", 0));
        assertEquals("cod 627", order.method + " " + order.totalPaid);
    }

    @Test
    public void savedCardDropsTheCodFeeAndCanBeRemoved() {
        String mobile = signUp();
        Storefront.Customer me = AppHost.storefront().customer(mobile);
        // A card saved on the customer's account is listed as a saved-card row titled with its
        // masked number.
        Cart.Card saved = new Cart.Card();
        saved.token = "token_neha";
        saved.icon = "visa.png";
        saved.cardNumber = "XXXX XXXX XXXX 1111";
        me.cards.add(saved);
        addAddress("560001");
        put(mobile, 113, 0, 1);
        CustomPaymentOptionsActivity payment = toPayment();
        View card = children(payment, R.id.savedCardsContainer).get(0);
        assertEquals("XXXX XXXX XXXX 1111", text(card, R.id.paymentOptionTitle));
        option(payment, "Cash on Delivery").findViewById(R.id.paymentOptionHeader).performClick();
        assertEquals(View.VISIBLE, payment.findViewById(R.id.codContainer).getVisibility());
        assertEquals("₹627", text(payment, R.id.total));
        // Choosing the saved card hides cash on delivery and removes its fee, so the total goes
        // from 627 back to 578.
        card.findViewById(R.id.paymentOptionHeader).performClick();
        assertEquals(View.GONE, payment.findViewById(R.id.codContainer).getVisibility());
        assertEquals("₹578", text(payment, R.id.total));

        // Paying with the saved card while no CVV is typed is refused.
        card.findViewById(R.id.payViaSavedCardBtn).performClick();
        assertSnackbar(payment, "Please enter valid CVV number");
        card.findViewById(R.id.removeCardBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSnackbar(payment, "Card removed");
        assertTrue(me.cards.isEmpty());
        assertFalse(payment.findViewById(R.id.savedCardsContainer).isShown());

        // Replaces the stored customer with one whose JSON has no mobile number. Opening UPI then
        // asks for a mobile number first.
        HttpService.getInstance().getSharedPreferences().edit()
                .putString("AppCustomer", "{\"id\":\"" + me.id + "\",\"email\":\"neha@example.com\",\"firstname\":\"Neha\"}").commit();
        option(payment, "UPI").findViewById(R.id.paymentOptionHeader).performClick();
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please update mobile number to your account.", ((TextView) missing.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button leads to the account screen.
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        started(payment, MyAccountActivity.class);
    }

    @Test
    public void thankYouScreenRowsReferralSharingHomeAndHistory() throws Exception {
        signUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOrderActivity.class).putExtra("ORDERID", 1234);
        // Before the configuration has been fetched, the refer-and-earn row stays hidden.
        CreateOrderActivity thanks = (CreateOrderActivity) AppHost.launch(intent);
        assertFalse(thanks.findViewById(R.id.referAndEarnLayout).isShown());
        HttpService.getInstance().getConfigurations();
        // Polls for up to 20 seconds, settling each round, until the fetched configuration holds
        // SHOW_REFER_AND_EARN. The screen is then launched again so that a new launch reads the
        // value.
        for (long end = System.currentTimeMillis() + 20000; HttpService.getInstance().getConfiguration("SHOW_REFER_AND_EARN").isEmpty()
                && System.currentTimeMillis() < end; ) {
            AppHost.settle();
        }
        thanks = (CreateOrderActivity) AppHost.launch(intent);
        assertEquals("Your order has been placed with reference #1234", text(thanks, R.id.orderLabel));
        // Both product rows load at least one item.
        assertTrue(((RecyclerView) thanks.findViewById(R.id.bestSellersRecyclerView)).getAdapter().getItemCount() > 0);
        assertTrue(((RecyclerView) thanks.findViewById(R.id.newProductsRecyclerView)).getAdapter().getItemCount() > 0);

        thanks.findViewById(R.id.referAndEarnBtn).performClick();
        AppHost.settle();
        // The refer button opens a dialog that holds the referral link.
        TextView url = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.referralUrl);
        assertTrue(url.getText().toString().startsWith("http"));
        // Tapping the link copies its text to the clipboard as the first item of the primary clip.
        url.performClick();
        assertEquals(url.getText().toString(), ((ClipboardManager) thanks.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        thanks.findViewById(R.id.howItWorksBtn).performClick();
        started(thanks, WebViewActivity.class);

        // Registers an activity in package com.whatsapp for plain-text ACTION_SEND. With
        // checkActivities on, a start fails unless some activity resolves it.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        shadowOf(thanks.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(thanks.getPackageManager()).addIntentFilterForActivity(whatsapp, send);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(thanks, "WhatsApp");
        Intent shared = shadowOf(thanks).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        // The shared text carries the storefront link and a second link tagged with the thank-you
        // share source.
        assertEquals("Shop the latest fashion at Storefront: https://www.storefront.example\nhttps://www.shop.example?utm_source=ThankYouApp&utm_medium=share",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        click(thanks, "Facebook");
        shared = shadowOf(thanks).getNextStartedActivity();
        // This row sends a plain ACTION_SEND with no package set, which leaves the choice of app
        // to the system.
        assertEquals(Intent.ACTION_SEND + " null", shared.getAction() + " " + shared.getPackage());

        click(thanks, "Continue shopping");
        Intent home = started(thanks, HomePagerActivity.class);
        // Continue shopping goes home with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        click(thanks, "My orders");
        Intent history = started(thanks, MyOrdersActivity.class);
        // My orders opens the history with NEW_ORDER and finishes the thank-you screen.
        assertTrue(history.getBooleanExtra("NEW_ORDER", false));
        assertTrue(thanks.isFinishing());
    }

    /**
     * The gateway stand-in made to pay when a test sets {@link #pays}, and to fail listing its methods (as
     * on a lost network) when a test sets {@link #methodsFail}; otherwise the stand-in answers. Declared
     * for all tests in robolectric.properties: one sandbox for all, so one storefront stand-in.
     */
    @Implements(Razorpay.class)
    public static class PayingGateway {
        /**
         * When true, answer reports success without calling Razorpay's own method.
         */
        static boolean pays;
        /**
         * When true, getPaymentMethods reports an error instead of listing methods.
         */
        static boolean methodsFail;

        /**
         * The Razorpay instance this shadow is attached to. reflector needs it to call the
         * original methods.
         */
        @RealObject
        private Razorpay gateway;

        /**
         * Replaces Razorpay's answer: it either reports success directly or passes the call on to
         * the real method.
         */
        @Implementation
        protected void answer(JSONObject payload, PaymentResultWithDataListener listener) {
            if (pays) {
                listener.onPaymentSuccess("pay_standin1", new PaymentData(payload.optString("order_id"), "pay_standin1", "signature1"));
            } else {
                // Through reflector, the @Direct method runs Razorpay's own answer on the real
                // object and skips this shadow.
                reflector(Answer.class, gateway).answer(payload, listener);
            }
        }

        /**
         * Posting the error to the main looper, instead of calling it inline, delivers it after
         * the caller returns, like a network reply. Tests idle the looper to receive it.
         */
        @Implementation
        protected void getPaymentMethods(final PaymentMethodsCallback callback) {
            if (methodsFail) {
                new Handler(getMainLooper()).post(() -> callback.onError("network lost (test)"));
            } else {
                reflector(Answer.class, gateway).getPaymentMethods(callback);
            }
        }

        @ForType(Razorpay.class)
        interface Answer {
            @Direct
            void answer(JSONObject payload, PaymentResultWithDataListener listener);

            @Direct
            void getPaymentMethods(PaymentMethodsCallback callback);
        }
    }

    /** From the bag through Deliver here and gift wrap to the payment screen. */
    private static CustomPaymentOptionsActivity toPayment() {
        // Each screen is taken from the intent the previous one started, so the clicks and settles
        // must run in this order.
        CartActivity cart = (CartActivity) launch(CartActivity.class);
        cart.findViewById(R.id.proceedToCheckoutBtn).performClick();
        Activity addresses = AppHost.next(cart);
        addresses.findViewById(R.id.deliverHereButton).performClick();
        AppHost.settle();
        Activity gift = AppHost.next(addresses);
        gift.findViewById(R.id.continueBtn).performClick();
        AppHost.settle();
        CustomPaymentOptionsActivity payment = (CustomPaymentOptionsActivity) AppHost.next(gift);
        // Each call pops one recorded start-for-result. Looping until null empties the queue, so a
        // later read in payByCard or paymentJson sees only starts made after this.
        while (shadowOf(payment).getNextStartedActivityForResult() != null) {
            // the screens on the way were started without a result; the payment screen's starts come next
        }
        return payment;
    }

    /**
     * Opens the card option, fills in a complete form and pays. Returns the gateway intent, or
     * null if the screen's checks stopped the start. The spinner positions are fixed indexes into
     * the screen's month and year lists.
     */
    private static Intent payByCard(CustomPaymentOptionsActivity payment, String number) {
        View card = option(payment, "Credit / Debit Card");
        card.findViewById(R.id.paymentOptionHeader).performClick();
        type(card, R.id.cardNumber, number);
        type(card, R.id.cardName, "Neha Sharma");
        ((Spinner) card.findViewById(R.id.expiryMonth)).setSelection(3);
        ((Spinner) card.findViewById(R.id.expiryYear)).setSelection(4);
        type(card, R.id.cardCvv, "123");
        card.findViewById(R.id.payViaCardBtn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(payment).getNextStartedActivityForResult();
        if (started != null) {
            // Gateway starts use request code 999, the same code paymentJson expects.
            assertEquals(999, started.requestCode);
        }
        return started == null ? null : started.intent;
    }

    /** The payment data of the gateway payment the screen started last (for request 999). */
    private static JSONObject paymentJson(CustomPaymentOptionsActivity payment) throws org.json.JSONException {
        // Fails with a NullPointerException if the screen started nothing for a result.
        ShadowActivity.IntentForResult started = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(999, started.requestCode);
        return new JSONObject(started.intent.getStringExtra("PAYMENT_JSON_DATA"));
    }

    /**
     * The payment page's part: the page loads and the app submits its form; the form goes to the
     * stand-in, whose redirect to the thank-you page is handed to the web view's client.
     */
    private static CreateOrderActivity placeThroughPage(Activity page) throws IOException {
        AppHost.settle();
        // The older OnlinePaymentActivity keeps its WebView under R.id.webView. Any other page
        // screen is expected to set the WebView itself as the content view's first child.
        WebView view = page instanceof OnlinePaymentActivity ? (WebView) page.findViewById(R.id.webView)
                : (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowWebView.LoadData loaded = shadowOf(view).getLastLoadData();
        // loadData may carry the page base64-encoded, so the HTML is decoded before it is
        // submitted.
        String html = "base64".equals(loaded.encoding) ? new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8) : loaded.data;
        // Robolectric's WebView renders nothing, so the client's onPageFinished is called by hand.
        // The app answers by loading a javascript: URL that submits the first form.
        client.onPageFinished(view, "data:");
        assertEquals("javascript:document.forms[0].submit();", shadowOf(view).getLastLoadedUrl());
        // submit posts the decoded form and returns where it redirects, which must be the
        // storefront's thank-you page with an id.
        String thankYou = submit(html);
        assertTrue(thankYou, thankYou.startsWith(BuildConfig.STOREFRONT_URL + "/thank-you?id="));
        // The client must take over that URL (return true) and start the thank-you screen itself.
        assertTrue(client.shouldOverrideUrlLoading(view, thankYou));
        AppHost.settle();
        return (CreateOrderActivity) AppHost.next(page);
    }

    /**
     * Matches an option row by its exact title and throws AssertionError if no row has it.
     */
    private static View option(Activity payment, String title) {
        for (View option : children(payment, R.id.paymentOptionsContainer)) {
            if (title.equals(text(option, R.id.paymentOptionTitle))) {
                return option;
            }
        }
        throw new AssertionError("No option " + title);
    }

    /**
     * Joins the option titles in screen order with ", " and no leading separator, for example
     * "Wallet" when only one option is listed.
     */
    private static String titles(Activity payment) {
        StringBuilder out = new StringBuilder();
        for (View option : children(payment, R.id.paymentOptionsContainer)) {
            out.append(out.length() == 0 ? "" : ", ").append(text(option, R.id.paymentOptionTitle));
        }
        return out.toString();
    }

    private static void type(Activity activity, int id, String value) {
        type(activity.getWindow().getDecorView(), id, value);
    }

    /**
     * Settling after setText lets text watchers and the requests they start, such as the pincode
     * lookup, finish before the next step.
     */
    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
        AppHost.settle();
    }
}
