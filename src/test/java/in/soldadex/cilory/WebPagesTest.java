/*
 * Robolectric tests of the screens that show a web page, and of the feedback screen. Each screen
 * is launched with extras such as URL, TITLE and CHILD. loaded() then checks that JavaScript is
 * enabled and returns the URL the WebView was last told to load. child() tells a screen with a
 * back-style navigation icon from a top screen that shows the drawer toggle. Because the WebView
 * fetches nothing, page() reads the same path directly from BuildConfig.STOREFRONT_URL to check
 * the content.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages: WebViewActivity and its screens (size chart, more info, chat) and the feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void boot() {
        AppHost.boot();
    }

    private static String loaded(Activity a) {
        WebView web = a.findViewById(R.id.webView);
        // JavaScript being enabled is asserted on every call, so every screen read through
        // loaded() must enable it.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        return shadowOf(web).getLastLoadedUrl();
    }

    private static boolean child(Activity a) {
        // Any navigation icon that is not a DrawerArrowDrawable counts as a child screen, and so
        // does a missing icon, since null fails instanceof.
        return !(((Toolbar) a.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable);
    }

    /** The page at the stand-in (a WebView here loads nothing itself). */
    private static String page(String path) throws Exception {
        // The delimiter "\\A" matches only at the start of input, so next() returns the whole body
        // as one token; an empty body throws NoSuchElementException.
        return new Scanner(new URL(BuildConfig.STOREFRONT_URL + path).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void aWebViewShowsItsUrlAsATopOrChildScreen() throws Exception {
        String terms = BuildConfig.STOREFRONT_URL + "/content/2-Legal?mobile=1";
        // CHILD true must give a child screen with the cart action hidden.
        Activity a = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("URL", terms).putExtra("TITLE", " ").putExtra("CHILD", true));
        assertEquals(terms, loaded(a));
        assertTrue(child(a));
        assertTrue(page("/content/2-Legal?mobile=1").contains("These terms govern your use"));
        assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart).isVisible());
        // a new intent loads its page in the same screen
        String privacy = BuildConfig.STOREFRONT_URL + "/content/3-Privacy?mobile=1";
        ((WebViewActivity) a).onNewIntent(new Intent(a, WebViewActivity.class).putExtra("URL", privacy));
        // Calling onNewIntent directly must replace the loaded URL in the same activity instead of
        // starting a new one.
        assertEquals(privacy, loaded(a));

        Activity more = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MoreInfoActivity.class).putExtra("URL", terms));
        assertEquals(terms, loaded(more));
        // MoreInfoActivity loads the same URL but is shown as a top screen.
        assertFalse(child(more));
    }

    @Test
    public void theSizeChartOpensFromTheProductPage() throws Exception {
        Activity product = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("PRODUCT_ID", 101));
        product.findViewById(R.id.sizeChartLink).performClick();
        Activity chart = AppHost.next(product);
        assertEquals(SizeChartActivity.class, chart.getClass());
        // The expected URL is on the assets host, and its fragment is the product id 101 passed as
        // PRODUCT_ID.
        assertEquals("https://assets.store.example/extras/SizeChart.html#101", loaded(chart));
        assertTrue(child(chart));
        assertTrue(page("/extras/SizeChart.html").contains("<section id='101'><h2>Men Slim Fit Oxford Shirt</h2>"));
    }

    @Test
    public void chatAndFeedbackOpenTheirScreens() throws Exception {
        Activity chat = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        assertEquals(BuildConfig.STOREFRONT_URL + "/chat?mobile=1", loaded(chat));
        assertTrue(child(chat));
        assertTrue(page("/chat?mobile=1").contains("Our team answers chats"));
        ((Toolbar) chat.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        assertTrue(chat.isFinishing());

        Activity feedback = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
        assertFalse(child(feedback));
        // Unlike the child web screens, the feedback screen keeps the cart action visible.
        assertTrue(((Toolbar) feedback.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart).isVisible());
    }
}
