/*
 * Robolectric tests that drive the product details page and the screens it opens through real
 * views, checking shown text, visibility, started intents, toasts, dialogs, and the bag and
 * wishlist as the server side reports them. Before each test, boot starts AppHost, clears
 * FileProvider's root cache, gives the HttpService singleton the application and waits for the
 * shop configuration. Tests launch activities, click views found by id or by their visible text,
 * and call AppHost.settle before asserting on anything a request produces. Several tests call
 * onNewIntent directly to stand for the page taking a new product in place. Two helpers lock the
 * storefront object's monitor to control which answer arrives first.
 */
package in.soldadex.cilory;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric so activities, dialogs, toasts and the main looper are simulated in the
 * JVM, and started activities are only recorded, not launched.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * Each test gets its own application from Robolectric, so this must be read anew rather than
     * cached in a static field.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The order matters: AppHost is booted before FileProvider's cache is cleared, and HttpService
     * needs the application before it can fetch the configuration.
     */
    @Before
    public void boot() throws Exception {
        AppHost.boot();
        freshFileRoots();
        HttpService.getInstance().setContext(app());
        // the shop's settings (phone, return days, WhatsApp, chat) as the app stores them once fetched
        HttpService.getInstance().getConfigurations();
        // Settles at most 50 times, stopping as soon as the shop phone is no longer empty; tests
        // that read the call button or return days depend on these values.
        for (int i = 0; i < 50 && HttpService.getInstance().getConfiguration("PS_SHOP_PHONE").isEmpty(); i++) {
            AppHost.settle();
        }
    }

    @Test
    public void productPageFromALinkShowsItsDetailsImagesAndTexts() {
        // A deep link with id_product opens the details page directly, so the launched activity
        // can be cast without going through the launcher.
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("comcilory://product?id_product=101")));
        assertEquals("Men Slim Fit Oxford Shirt", text(a, R.id.productName));
        // The prices fit a 40% discount: (1499 - 899) / 1499 is about 0.4003, shown as 40.
        assertEquals("\u20B9899", text(a, R.id.productPrice));
        assertEquals("\u20B91499", text(a, R.id.productPriceWithoutReduction));
        assertEquals("(40% OFF)", text(a, R.id.discPercent));
        assertTrue(shown(a, R.id.bestSeller));
        assertEquals("15 Days Returns", text(a, R.id.returnableText));
        assertEquals("Free shipping above \u20B9999", text(a, R.id.freeShipText));
        assertEquals("100% Money back guarantee", text(a, R.id.moneyBackText));
        // The description goes into a WebView, so the text is read back from Robolectric's record
        // of the last data loaded rather than from a TextView.
        assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.descWebView)).getLastLoadData().data.contains("crisp oxford shirt"));

        LinearLayout features = a.findViewById(R.id.featuresLayout);
        assertEquals("Product code 101", rowText(features.getChildAt(0)));
        assertEquals("Fabric 100% Cotton", rowText(features.getChildAt(1)));
        // The manufacturer row is taken as the last child, whatever the number of feature rows
        // between it and the first two.
        View manufacturer = features.getChildAt(features.getChildCount() - 1);
        assertEquals("Manufacturer Show details", rowText(manufacturer));
        // Clicking the row opens an AlertDialog, which ShadowDialog exposes as the latest dialog.
        manufacturer.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Northwind Apparel Pvt Ltd, Plot 12, Okhla Phase II, New Delhi 110020",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        ViewPager pager = a.findViewById(R.id.productDetailsViewPager);
        // One count dot per image, so three dots means three images in the pager.
        assertEquals(3, ((LinearLayout) a.findViewById(R.id.productDetailsViewPagerCountDots)).getChildCount());
        // From item 0 the left button wraps to the last item (2 of 3), and right from item 2 wraps
        // back to 0.
        a.findViewById(R.id.leftImageButton).performClick();
        assertEquals(2, pager.getCurrentItem());
        a.findViewById(R.id.rightImageButton).performClick();
        assertEquals(0, pager.getCurrentItem());

        // the shop's own product link reaches the same page through the launcher
        Activity home = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storefront.example/men/103-men-crew-neck-t-shirt.html")));
        // The web link lands on the launcher, which starts the details page; AppHost.next returns
        // that page.
        Activity page = AppHost.next(home);
        assertEquals("Men Crew Neck T-Shirt", text(page, R.id.productName));
        assertEquals("(33% OFF)", text(page, R.id.discPercent));

        // a link without the product's id: the page stays and says that no product came
        Activity none = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("comcilory://product?id_product=")));
        // An empty id_product still opens the page, which reports the failure in a snackbar
        // through CartTest's shared assertion.
        CartTest.assertSnackbar(none, "Oops! an error has occurred.");
    }

    @Test
    public void stockHintsOutOfStockAndNotReturnable() {
        // Product 112 has no stock, so buying is disabled and the bag and quantity controls are
        // hidden.
        Activity frock = AppHost.launch(product(112));
        assertEquals("Out of Stock", text(frock, R.id.buyNowButton));
        assertFalse(frock.findViewById(R.id.buyNowButton).isEnabled());
        assertFalse(shown(frock, R.id.addToBagButton));
        assertFalse(shown(frock, R.id.qtyLayout));

        Activity wallet = AppHost.launch(product(114));
        assertEquals("2 left", text(wallet, R.id.leftQty));
        assertTrue(shown(wallet, R.id.leftQty));
        assertFalse(shown(wallet, R.id.bestSeller));
        // The quantity spinner offers one entry per unit left, so two units give two entries.
        assertEquals(2, ((Spinner) wallet.findViewById(R.id.quantityDropDown)).getAdapter().getCount());

        Activity bras = AppHost.launch(product(110));
        assertEquals("Not Returnable", text(bras, R.id.returnableText));
        assertEquals("This product is not returnable", text(bras, R.id.moneyBackText));
    }

    @Test
    public void optionsFollowTheirOwnStockAndTheSizeChart() {
        // jeans, one size group: 30 sold out, 32 six, 34 five, 36 one left
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(106));
        // Attribute ids stand for sizes here, and the left hint is read next to the option's view
        // in its own row.
        assertEquals("1 left", leftQty(a, 8));
        // Choosing waist 32 shows its measurements from the size chart and limits the spinner to
        // its six units.
        option(a, 6).performClick();
        assertEquals("Waist: 32,  Inseam: 32", ((TextView) a.findViewById(R.id.productAttributesContainer1).findViewById(R.id.sizeDetails)).getText().toString());
        assertEquals(6, ((Spinner) a.findViewById(R.id.quantityDropDown)).getAdapter().getCount());
        // the sold-out size stays disabled after another is chosen, and the hint stays
        option(a, 5).performClick();
        assertEquals("Waist: 32,  Inseam: 32", ((TextView) a.findViewById(R.id.productAttributesContainer1).findViewById(R.id.sizeDetails)).getText().toString());
        assertEquals("1 left", leftQty(a, 8));

        // The size chart link starts SizeChartActivity rather than opening a web page in place.
        a.findViewById(R.id.productAttributesContainer1).findViewById(R.id.sizeChartLink).performClick();
        Intent chart = shadowOf(a).getNextStartedActivity();
        assertEquals(SizeChartActivity.class.getName(), chart.getComponent().getClassName());
        // The chart URL carries the product id as its fragment, here 106.
        assertEquals("https://assets.store.example/extras/SizeChart.html#106", chart.getStringExtra("URL"));
        assertTrue(chart.getBooleanExtra("CHILD", false));

        // the next product's chart does not come: none of the shirt's measurements for the dress's S
        a.onNewIntent(product(101));
        AppHost.settle();
        AppHost.failNext("sizeChart");
        a.onNewIntent(product(109));
        AppHost.settle();
        // Option 1 is the dress's S; with no chart for 109, its measurement line must stay hidden.
        option(a, 1).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.productAttributesContainer1).findViewById(R.id.sizeDetails).getVisibility());
    }

    @Test
    public void addToBagAsksForAMissingChoiceThenAddsAndBuyNowOpensTheCart() {
        // Product 101 needs a size and a colour, so Add to bag without them opens the sheet titled
        // after the missing one.
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(101));
        a.findViewById(R.id.addToBagButton).performClick();
        assertTrue(shown(a, R.id.productAttributesSheet));
        assertEquals("Select size", text(a, R.id.productAttributesSheetTitle));

        // in the sheet: Sky Blue (no M in stock), then S (3 left)
        View sheet = a.findViewById(R.id.productAttributesContainer2);
        // Ids 21 and 1 are the colour and size options inside the sheet's own container, not the
        // page's first container.
        sheet.findViewById(21).performClick();
        a.findViewById(R.id.productAttributesContainer2).findViewById(1).performClick();
        // Picking the colour moves the image pager to that colour's image, here item 1.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.productDetailsViewPager)).getCurrentItem());
        assertEquals(3, ((Spinner) a.findViewById(R.id.quantityDropDown)).getAdapter().getCount());
        assertEquals("\u20B9899", text(a, R.id.productPrice));
        clickText(a.findViewById(R.id.productAttributesSheet), "CONTINUE");
        AppHost.settle();
        assertEquals("Product added to bag", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(a, R.id.productAttributesSheet));
        assertEquals("1", ((TextView) a.findViewById(R.id.cartBadge)).getText().toString());
        // The bag holds combination 10102 once; cart() reads it from the server rather than from
        // the page.
        assertEquals("[101/10102x1]", cart());

        // With colour 20 and size 3 chosen on the page itself, Buy now adds a second combination
        // without opening the sheet and then starts CartActivity.
        option(a, 20).performClick();
        option(a, 3).performClick();
        a.findViewById(R.id.buyNowButton).performClick();
        AppHost.settle();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("[101/10102x1, 101/10105x1]", cart());
    }

    @Test
    public void addToBagAfterSwitchingProductsAsksInsteadOfAddingTheOldChoice() {
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(101));
        // a strip opens the checked shirt; before it answers, a size and colour of the first are tapped
        a.onNewIntent(product(102));
        option(a, 1).performClick();
        option(a, 20).performClick();
        AppHost.settle();
        assertEquals("Men Checked Casual Shirt", text(a, R.id.productName));
        // its one colour is a line of text, chosen already
        assertEquals("Color: Red", ((TextView) a.findViewById(R.id.productAttributesContainer1).findViewById(R.id.singleAttributeValue)).getText().toString());

        // Add to bag must ask for a size because the taps made for 101 do not count as choices for
        // 102.
        a.findViewById(R.id.addToBagButton).performClick();
        AppHost.settle();
        assertEquals("Select size", text(a, R.id.productAttributesSheetTitle));
        assertTrue(shown(a, R.id.productAttributesSheet));
        // Null means no toast at all in this test, so neither an added nor a failed message was
        // shown.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("[]", cart());
    }

    @Test
    public void lateAnswerForAnEarlierProductIsDropped() {
        // Belt 113 first, then the wallet 114; the test checks that the wallet's answer, arriving
        // after Back returned to the belt, does not overwrite the belt.
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(113));
        // The wallet's request is sent while the storefront monitor is held, so it waits there
        // until held returns and releases the lock.
        held(() -> a.onNewIntent(product(114)));
        // Once the wallet's answer is back, its callback stays queued on the paused main looper
        // and has not run yet.
        awaitAnswers();
        // Holding the monitor again makes the belt's new request wait, so the only answer the
        // looper can deliver is the wallet's late one.
        synchronized (AppHost.storefront()) {
            // Back to the belt; its answer waits at the stand-in while the wallet's late one arrives
            a.onBackPressed();
            // Runs the queued wallet callback while the page already shows the belt again.
            shadowOf(getMainLooper()).idle();
            a.findViewById(R.id.whatsappOrderBtn).performClick();
        }
        // After the lock is released, the belt's own answer is delivered.
        AppHost.settle();
        // The chat link's text parameter carries the product URL, so it shows which product the
        // page kept.
        String link = Uri.parse(shadowOf(a).getNextStartedActivity().getDataString()).getQueryParameter("text");
        assertEquals("https://www.store.example/Accessories/113-leather-belt.html\r\nI am interested in this.", link);
        assertEquals("Leather Belt", text(a, R.id.productName));
    }

    @Test
    public void wishlistNeedsALoginThenAddsShowsOpensAndRemoves() {
        // As a guest, adding to the wishlist only shows a toast asking for a login.
        ProductDetailsActivity guest = (ProductDetailsActivity) AppHost.launch(product(109));
        clickText(guest.findViewById(R.id.contentView), "ADD TO WISHLIST");
        assertEquals("Please login to add to wishlist", ShadowToast.getTextOfLatestToast());

        // signUp creates a customer with a random mobile, so the server-side wishlist starts empty
        // in every run.
        String mobile = signUp();
        WishListActivity list = (WishListActivity) AppHost.launch(new Intent(app(), WishListActivity.class));
        assertTrue(shown(list, R.id.emptyWishlistLayout));

        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(109));
        clickText(a.findViewById(R.id.contentView), "ADD TO WISHLIST");
        AppHost.settle();
        assertEquals("Product has been added to your wishlist", ShadowToast.getTextOfLatestToast());
        // The wishlist is checked on the server side, keyed by the customer's mobile.
        assertEquals("[109]", AppHost.storefront().customer(mobile).wishlist.toString());

        list = (WishListActivity) AppHost.launch(new Intent(app(), WishListActivity.class));
        assertFalse(shown(list, R.id.emptyWishlistLayout));
        RecyclerView grid = list.findViewById(R.id.wishListRecyclerView);
        // The grid is measured and laid out first; without a layout pass a RecyclerView has no
        // child views to read.
        View cell = layout(grid).getChildAt(0);
        assertEquals("Women Maxi Dress", ((TextView) cell.findViewById(R.id.productName)).getText().toString());
        assertEquals("\u20B91499", ((TextView) cell.findViewById(R.id.productPrice)).getText().toString());
        // Opening a wishlist cell passes the product id and a flag that the product came from the
        // wishlist.
        cell.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(109, open.getIntExtra("PRODUCT_ID", 0));
        assertTrue(open.getBooleanExtra("WISHLIST_PRODUCT", false));

        // Delete asks for confirmation first; only the positive button removes the product, here
        // both from the list and on the server.
        cell.findViewById(R.id.deleteBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove Product", ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(shown(list, R.id.emptyWishlistLayout));
        assertTrue(AppHost.storefront().customer(mobile).wishlist.isEmpty());
    }

    @Test
    public void deliveryDateByPincodeAndTheLocationSheet() {
        // Without a stored pincode, the page only invites the user to pick a location.
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(103));
        assertEquals("Select a location to check delivery date", text(a, R.id.deliverToText));

        a.findViewById(R.id.checkDeliveryDateHeading).performClick();
        EditText pin = a.findViewById(R.id.deliveryPincode);
        // Six zeros are rejected and the error is set on the field itself, while a four-digit
        // pincode in the sheet later gets a toast instead.
        pin.setText("000000");
        a.findViewById(R.id.checkDeliveryDateBtn).performClick();
        assertEquals("Please enter valid pincode", pin.getError().toString());
        pin.setText("560001");
        a.findViewById(R.id.checkDeliveryDateBtn).performClick();
        AppHost.settle();
        // The date is matched by shape only, such as "Mon, 05 Jan", because it depends on the day
        // the test runs.
        assertTrue(text(a, R.id.deliveryDateText).matches("Estimated delivery to 560001 is \\w{3}, \\d{2} \\w{3}"));
        assertTrue(shown(a, R.id.changePincodeBtn));

        // the sheet: a guest may log in, or type a pincode, which is stored
        clickText(a.findViewById(R.id.contentView), "SELECT LOCATION");
        assertTrue(shown(a, R.id.loginBtn));
        // A guest's login button starts PhoneLoginActivity, and the sheet is opened again for the
        // pincode path.
        a.findViewById(R.id.loginBtn).performClick();
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clickText(a.findViewById(R.id.contentView), "SELECT LOCATION");
        a.findViewById(R.id.enterPincodeBtn).performClick();
        ((EditText) a.findViewById(R.id.pincode)).setText("1100");
        // APPLY is found by its text inside the pincode layout, since other views may carry the
        // same text.
        clickText(a.findViewById(R.id.enterPincodeLayout), "APPLY");
        assertEquals("Please enter valid pincode", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.pincode)).setText("700001");
        clickText(a.findViewById(R.id.enterPincodeLayout), "APPLY");
        AppHost.settle();
        assertFalse(shown(a, R.id.pincodeSheet));
        // A valid pincode closes the sheet and shows its city together with a delivery date and an
        // order-within countdown.
        assertEquals("Deliver to Kolkata 700001", text(a, R.id.deliverToText));
        assertTrue(text(a, R.id.deliverByText).matches("Delivery by: \\w{3}, \\d{2} \\w{3}"));
        assertTrue(text(a, R.id.deliverWithinText).matches("If you order within \\d+ hrs \\d+ mins"));

        // a customer picks one of their addresses, and the next product page uses its pincode
        AppHost.login("9876543210");
        clickText(a.findViewById(R.id.contentView), "SELECT LOCATION");
        AppHost.settle();
        assertFalse(shown(a, R.id.loginBtn));
        // The first saved address is used; its city and pincode replace the typed pincode.
        View address = ((ViewGroup) a.findViewById(R.id.addressesLayout)).getChildAt(0);
        assertEquals("Asha Verma", ((TextView) address.findViewById(R.id.addressName)).getText().toString());
        assertEquals("New Delhi, Delhi - 110001", ((TextView) address.findViewById(R.id.addressState)).getText().toString());
        address.performClick();
        AppHost.settle();
        assertEquals("Deliver to New Delhi 110001", text(a, R.id.deliverToText));
        // A freshly launched page for product 104 shows the same location, so the chosen pincode
        // is stored beyond this page.
        assertEquals("Deliver to New Delhi 110001", text(AppHost.launch(product(104)), R.id.deliverToText));
    }

    @Test
    public void fullScreenImagesWrapAroundAndClose() {
        // fromList supplies the extras a list row passes on, so the page can show images before
        // the details answer.
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(fromList(101, "men-slim-fit-oxford-shirt", 10101, 10102, 10103));
        // another list product arrives; its first image is tapped before its details answer
        a.onNewIntent(fromList(103, "men-crew-neck-t-shirt", 10301, 10302, 10303));
        ViewPager pager = a.findViewById(R.id.productDetailsViewPager);
        // The pager is given a fixed 480 by 640 size so it creates its pages and the first page
        // can be found by tag 0.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 640);
        // The tap happens before 103's details answer, so it must already use the new product's
        // list extras.
        pager.findViewWithTag(0).findViewById(R.id.productImageView).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The image viewer receives 103's link rewrite and image index 0, not those of the first
        // product.
        assertEquals("men-crew-neck-t-shirt", started.getStringExtra("LINK_REWRITE"));
        assertEquals(0, started.getIntExtra("PRODUCT_IMAGE_INDEX", -1));
        AppHost.settle();

        // The recorded intent is launched by hand because Robolectric only records started
        // activities.
        Activity images = AppHost.launch(started);
        ViewPager full = images.findViewById(R.id.productImagesViewPager);
        assertEquals(3, full.getAdapter().getCount());
        // The full-screen pager wraps like the page: left from 0 goes to 2, right from 2 to 0,
        // then right again to 1.
        images.findViewById(R.id.leftImageButton).performClick();
        assertEquals(2, full.getCurrentItem());
        images.findViewById(R.id.rightImageButton).performClick();
        assertEquals(0, full.getCurrentItem());
        images.findViewById(R.id.rightImageButton).performClick();
        assertEquals(1, full.getCurrentItem());
        // Close finishes the viewer activity.
        images.findViewById(R.id.closeBtn).performClick();
        assertTrue(images.isFinishing());
    }

    @Test
    public void relatedStripsOpenInPlaceAndBackReturns() {
        // Each strip tap replaces the product in place; Back restores the previous product until
        // none is left, and then finishes.
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(104));
        // Position 0 of the similar-colour strip is the maroon polo.
        assertEquals("Men Polo T-Shirt Maroon", tapStrip(a, R.id.similarColorProductsRecyclerView, 0));
        a.onBackPressed();
        AppHost.settle();
        assertEquals("Men Polo T-Shirt Navy", text(a, R.id.productName));
        assertEquals("Men Crew Neck T-Shirt", tapStrip(a, R.id.similarProductsRecyclerView, 0));
        a.onBackPressed();
        AppHost.settle();
        assertEquals("Men Polo T-Shirt Navy", text(a, R.id.productName));

        // recently viewed: the crew neck, the maroon polo, then this one
        assertEquals("Men Polo T-Shirt Maroon", tapStrip(a, R.id.recentlyViewedRecyclerView, 1));
        // The accessories strip is checked on a separately launched page for 106; the following
        // Back still acts on the first page, which leaves the maroon polo for the navy one.
        assertEquals("Leather Belt", tapStrip(AppHost.launch(product(106)), R.id.accessoriesRecyclerView, 0));
        a.onBackPressed();
        AppHost.settle();
        assertEquals("Men Polo T-Shirt Navy", text(a, R.id.productName));
        // With no earlier product left, Back finishes the page.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareFromAListSendsThePicture() {
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(fromList(101, "men-slim-fit-oxford-shirt", 10101, 10102, 10103));
        android.widget.ImageView placeHolder = a.findViewById(R.id.placeHolderImageView);
        // Waits at most 20 seconds for the placeholder to hold a bitmap, since sharing sends that
        // picture.
        for (long end = System.currentTimeMillis() + 20000; !(placeHolder.getDrawable() instanceof BitmapDrawable)
                && System.currentTimeMillis() < end; ) {
            AppHost.settle(); // Glide fetches the picture from the stand-in on its own threads
        }
        // Share starts a chooser; the ACTION_SEND intent is inside it as EXTRA_INTENT.
        clickText(a.findViewById(R.id.contentView), "SHARE");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Men Slim Fit Oxford Shirt", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Men Slim Fit Oxford Shirt\nhttps://www.store.example/101-men-slim-fit-oxford-shirt.html?utm_source=PDP-APP&utm_medium=share",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The picture is shared through the app's FileProvider, which relies on the roots cleared
        // in boot.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.cilory.app.fileprovider/pictures/share_image_"));
    }

    @Test
    public void whatsappChatCallAndTheSecureTransactionSheet() throws Exception {
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(101));
        // The shop number comes from the configuration fetched in boot, and the text is
        // URL-encoded as UTF-8.
        a.findViewById(R.id.whatsappOrderBtn).performClick();
        assertEquals("https://wa.me/919800000000?text=" + URLEncoder.encode(
                "https://www.store.example/Shirts/101-men-slim-fit-oxford-shirt.html\r\nI am interested in this.", "UTF-8"),
                shadowOf(a).getNextStartedActivity().getDataString());

        assertTrue(shown(a, R.id.chatWithUsButton));
        a.findViewById(R.id.chatWithUsButton).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        assertEquals("Call to buy \u2014 18001234567", text(a, R.id.callToBuyButtonText));
        // The permission is granted before the click so that confirming leads to ACTION_CALL and
        // not to a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        a.findViewById(R.id.callToBuyButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the posted click on the dialog button run before the started
        // intent is read.
        shadowOf(getMainLooper()).idle();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:18001234567", call.getDataString());

        clickText(a.findViewById(R.id.contentView), "Secure transaction");
        assertTrue(shown(a, R.id.secureTransactionSheet));
        // Back closes the open sheet first and leaves the page running.
        a.onBackPressed();
        assertFalse(shown(a, R.id.secureTransactionSheet));
        assertFalse(a.isFinishing());
    }

    @Test
    public void toolbarOpacityFollowsTheScroll() {
        ProductDetailsActivity a = (ProductDetailsActivity) AppHost.launch(product(101));
        // Idling 100 ms lets posted layout work run, so the pager's height is known before
        // scrolling.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        int imageHeight = a.findViewById(R.id.productDetailsViewPager).getLayoutParams().height;
        View scroll = a.findViewById(R.id.productDetailScrollView);
        scroll.scrollTo(0, imageHeight / 4);
        // The top byte of the ARGB colour is its alpha; >>> 24 shifts without sign extension, so
        // the result is 0 to 255.
        int alpha = ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor() >>> 24;
        // Alpha follows the scroll as a fraction of the image height; for a height of 800, a
        // scroll of 200 gives 200 / 800 * 255 = 63.75, cast to 63.
        assertEquals((int) ((float) (imageHeight / 4) / imageHeight * 255), alpha);
        // Scrolling past the image height clamps alpha at 255 rather than letting it grow beyond.
        scroll.scrollTo(0, imageHeight * 2);
        assertEquals(255, ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor() >>> 24);
    }

    // --- helpers

    /** FileProvider caches the file roots of the first test's app; each test here has its own directories. */
    static void freshFileRoots() throws ReflectiveOperationException {
        // sCache is private and static in FileProvider, so it is reached by reflection and cleared
        // for all providers at once.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Opens the page by id only, without list extras.
     */
    static Intent product(int id) {
        return new Intent(app(), ProductDetailsActivity.class).putExtra("PRODUCT_ID", id);
    }

    /** The extras a product list row passes on. */
    private static Intent fromList(int id, String linkRewrite, int... imageIds) {
        // Only image ids are set on each Image; the list is put as Serializable so the page reads
        // it from the intent.
        ArrayList<Image> images = new ArrayList<>();
        for (int imageId : imageIds) {
            Image image = new Image();
            image.setImageId(imageId);
            images.add(image);
        }
        return product(id).putExtra("LINK_REWRITE", linkRewrite).putExtra("PRODUCT_IMAGES", (Serializable) images);
    }

    /**
     * Throws if the view with this id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A feature row reads as its name and value joined by one space, for example "Fabric 100%
     * Cotton".
     */
    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.featureName)).getText() + " " + ((TextView) row.findViewById(R.id.featureValue)).getText();
    }

    /**
     * Looks only inside the page's first attribute container, so options in the bottom sheet are
     * not found here.
     */
    private static View option(Activity a, int attributeId) {
        return a.findViewById(R.id.productAttributesContainer1).findViewById(attributeId);
    }

    /**
     * The hint is the option's sibling, found through its parent row.
     */
    private static String leftQty(Activity a, int attributeId) {
        TextView left = ((View) option(a, attributeId).getParent()).findViewById(R.id.leftQty);
        // A hidden hint reads as empty, so a test can tell "no hint" apart from a shown one.
        return left.getVisibility() == View.VISIBLE ? left.getText().toString() : "";
    }

    /** Clicks the shown view under root whose text is this. */
    static void clickText(View root, String text) {
        // Fails the test with the missing text rather than returning quietly.
        View found = find(root, text);
        if (found == null) throw new AssertionError("no \"" + text + "\" shown");
        found.performClick();
    }

    /**
     * Depth-first search; a view that is not VISIBLE hides its whole subtree, and the first match
     * in child order wins.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The text must equal exactly, case included; if the TextView itself has no listener,
            // the nearest ancestor that has one is clicked instead.
            return view.hasOnClickListeners() || !(view.getParent() instanceof View) ? view : clickable(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks up the View parents; if none has a click listener, the text view itself is returned
     * and clicked.
     */
    private static View clickable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) return v;
        }
        return view;
    }

    /**
     * A RecyclerView creates its children only during layout, so tests measure and lay it out
     * before reading cells.
     */
    static RecyclerView layout(RecyclerView rv) {
        // Width is exact at 1000 and height at most 2000, which leaves room for the first cells of
        // a strip or grid.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /** Taps a strip's cell; the page (singleTop) takes the product in place. Returns the name shown then. */
    private static String tapStrip(Activity from, int strip, int position) {
        // The cell's image is the view that takes the click.
        RecyclerView rv = layout((RecyclerView) from.findViewById(strip));
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.productImage).performClick();
        // The started intent is only recorded, so it is handed to onNewIntent as the singleTop
        // page would receive it.
        Intent next = shadowOf(from).getNextStartedActivity();
        ((ProductDetailsActivity) from).onNewIntent(next);
        AppHost.settle();
        return text(from, R.id.productName);
    }

    /** The session's bag as product/combination x quantity. */
    static String cart() {
        // Lines are filled by the callback and read after settle.
        final List<String> lines = new ArrayList<>();
        // Passing true asks HttpService for the cart of the current session.
        HttpService.getInstance().getCart(true, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails details, Response response) {
                for (in.soldadex.cilory.model.json.CartProduct p : details.getCartSummary().getProducts()) {
                    lines.add(p.getProductId() + "/" + p.getCombinationId() + "x" + p.getQuantity());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request rethrows, so a broken cart read fails the test rather than
                // comparing an empty list.
                throw error;
            }
        });
        AppHost.settle();
        // List.toString gives "[]" for an empty bag and "[a, b]" otherwise, the format the tests
        // compare against.
        return lines.toString();
    }

    /** Signs a new customer up through the app's HttpService (mobile, OTP from the outbox, name). */
    static String signUp() {
        // nextInt(900000000) gives 0 to 899999999, so the number after 7 always has nine digits; 0
        // gives "7100000000".
        String mobile = "7" + (100000000 + new Random().nextInt(900000000));
        HttpService s = HttpService.getInstance();
        // Each step is settled before the next, because verifying needs the OTP sent in the first
        // step.
        s.softRegister(mobile, ok());
        AppHost.settle();
        // The OTP is read from the storefront's outbox for this mobile.
        s.verifyMobileAuth(AppHost.storefront().lastOtp(mobile), mobile, ok());
        AppHost.settle();
        s.registerCustomerNew(mobile, "Test Buyer", "", "secret1", false, ok());
        AppHost.settle();
        return mobile;
    }

    /**
     * A callback that fails the test if the response lists any error or the request fails.
     */
    private static Callback<GenericResponse> ok() {
        return new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse r, Response response) {
                // The errors list must print as "[]", that is, be empty.
                assertEquals("[]", r.getErrors().toString());
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        };
    }

    /** Runs the step with the stand-in held, and returns once the step's request waits there. */
    private static void held(Runnable step) {
        // Locking the storefront object blocks its threads that try to enter the same monitor,
        // which keeps the request from being answered.
        synchronized (AppHost.storefront()) {
            step.run();
            // Polls at most 500 times at 20 ms, about 10 seconds, and releases the lock either way
            // when the block ends.
            for (int i = 0; i < 500 && !waitingAtTheStandIn(); i++) pause();
        }
    }

    /**
     * True when a thread named with the storefront- prefix is BLOCKED, which is how a waiting
     * request is recognised.
     */
    private static boolean waitingAtTheStandIn() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only BLOCKED counts; a running or sleeping storefront thread does not.
            if (t.getName().startsWith("storefront-") && t.getState() == Thread.State.BLOCKED) return true;
        }
        return false;
    }

    /** Waits until Retrofit's requests have answered, leaving their callbacks queued on the main looper. */
    private static void awaitAnswers() {
        // Needs five quiet checks in a row, at least about 100 ms; any busy check resets the count
        // to zero.
        for (int quiet = 0; quiet < 5; ) {
            pause();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Retrofit's idle thread is left out, so only threads still handling a request
                // count as busy.
                busy |= t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle");
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * A short 20 ms sleep shared by the polling loops.
     */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception so the loops need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
