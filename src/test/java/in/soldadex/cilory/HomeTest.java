package in.soldadex.cilory;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void boot() {
        AppHost.boot();
    }

    @Test
    public void launchShowsTheStorefrontsTabsBannersAndRows() {
        HomePagerActivity home = (HomePagerActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), HomePagerActivity.class));

        ViewPager tabs = home.findViewById(R.id.homePager);
        assertEquals(4, tabs.getAdapter().getCount());
        assertEquals("Home Men Women Kids", tabs.getAdapter().getPageTitle(0) + " " + tabs.getAdapter().getPageTitle(1)
                + " " + tabs.getAdapter().getPageTitle(2) + " " + tabs.getAdapter().getPageTitle(3));
        ViewPager banners = home.findViewById(R.id.viewPager);
        assertEquals(4, banners.getAdapter().getCount());
        RecyclerView bestsellers = home.findViewById(R.id.bestSellersRecyclerView);
        bestsellers.measure(0, 0);
        bestsellers.layout(0, 0, 1000, 1000);
        assertEquals("Men Crew Neck T-Shirt", ((TextView) bestsellers.getChildAt(0).findViewById(R.id.productName)).getText().toString());
        RecyclerView newProducts = home.findViewById(R.id.newProductsRecyclerView);
        assertEquals(true, newProducts.getAdapter().getItemCount() > 0);
    }
}
