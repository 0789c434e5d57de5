/*
 * Feeds the home screen's tabs to a ViewPager: one page per tab in homePageData, titled by that
 * tab, with tab 0 showing HomeFragment and each other tab a HomeCategoryFragment given its tab
 * index.
 */
package in.soldadex.cilory.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import in.soldadex.cilory.fragments.HomeCategoryFragment;
import in.soldadex.cilory.fragments.HomeFragment;
import in.soldadex.cilory.model.json.HomePageData;

public class HomeTabPagerAdapter extends FragmentPagerAdapter {
    private HomePageData homePageData;

    public HomeTabPagerAdapter(FragmentManager fm, HomePageData homePageData) {
        super(fm);
        this.homePageData = homePageData;
    }

    @Override
    public int getCount() {
        return homePageData.getTabs().size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position.
        if (position == 0)
            return HomeFragment.newInstance(homePageData);
        return HomeCategoryFragment.newInstance(homePageData, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return homePageData.getTabs().get(position).getTitle();
    }

    public void setHomePageData(HomePageData homePageData) {
        // Later getCount, getItem and getPageTitle calls read the new data; fragments already
        // created keep what they were given.
        this.homePageData = homePageData;
    }
}
