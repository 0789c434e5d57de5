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
        AppHost.boot();
    }

    private static HomePagerActivity home() {
        return (HomePagerActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), HomePagerActivity.class));
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 2000);
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void launchShowsTheStorefrontsTabsBannersAndRows() {
        HomePagerActivity home = home();

        ViewPager tabs = home.findViewById(R.id.homePager);
        assertEquals(4, tabs.getAdapter().getCount());
        assertEquals("Home Men Women Kids", tabs.getAdapter().getPageTitle(0) + " " + tabs.getAdapter().getPageTitle(1)
                + " " + tabs.getAdapter().getPageTitle(2) + " " + tabs.getAdapter().getPageTitle(3));
        // banner slider with one dot per banner; a banner opens its category
        ViewPager banners = home.findViewById(R.id.viewPager);
        assertEquals(4, banners.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.viewPagerCountDots)).getChildCount());
        banners.getChildAt(0).performClick();
        Intent banner = started(home);
        assertEquals(ProductListActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals(81, banner.getIntExtra("CATEGORY_ID", 0));
        assertEquals("Men", banner.getStringExtra("TITLE"));
        // a bestseller opens its product page, which then shows in the recently viewed row
        RecyclerView bestsellers = home.findViewById(R.id.bestSellersRecyclerView);
        layout(bestsellers);
        assertEquals("Men Crew Neck T-Shirt", ((TextView) bestsellers.getChildAt(0).findViewById(R.id.productName)).getText().toString());
        RecyclerView newProducts = home.findViewById(R.id.newProductsRecyclerView);
        assertTrue(newProducts.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, home.findViewById(R.id.recentlyViewedLayout).getVisibility());
        bestsellers.getChildAt(0).findViewById(R.id.productImage).performClick();
        Activity product = AppHost.next(home);
        assertEquals(ProductDetailsActivity.class, product.getClass());
        HomePagerActivity again = home();
        assertEquals(View.VISIBLE, again.findViewById(R.id.recentlyViewedLayout).getVisibility());
        RecyclerView recent = again.findViewById(R.id.recentlyViewedRecyclerView);
        layout(recent);
        recent.getChildAt(0).findViewById(R.id.productImage).performClick();
        assertEquals(product.getIntent().getIntExtra("PRODUCT_ID", 0), started(again).getIntExtra("PRODUCT_ID", -1));

        // a category tile switches to its tab, whose category images open their lists
        LinearLayout tiles = home.findViewById(R.id.categoryImages);
        assertEquals(3, tiles.getChildCount());
        tiles.getChildAt(1).performClick();
        assertEquals(2, tabs.getCurrentItem());
        tiles.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView men = (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.homePager + ":1").getView();
        layout(men);
        assertEquals(1 + 3, men.getAdapter().getItemCount());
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
}
