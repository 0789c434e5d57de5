package in.soldadex.cilory.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import in.soldadex.cilory.fragments.WalletAccountsFragment;
import in.soldadex.cilory.fragments.WalletBalanceFragment;
import in.soldadex.cilory.fragments.WalletTransactionsFragment;

/**
 * The wallet's three pages: 0 Balance, 1 Details (the transactions), 2 Accounts.
 */
public class WalletAdapter extends FragmentPagerAdapter {
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public WalletAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return WalletBalanceFragment.newInstance();
            case 1:
                return WalletTransactionsFragment.newInstance();
            default:
                return WalletAccountsFragment.newInstance();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Balance";
            case 1:
                return "Details";
            default:
                return "Accounts";
        }
    }

    /**
     * The pager may hand back a fragment the fragment manager already holds instead of a new one
     * from getItem, so the instance it gives is the one kept.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The live fragment at this position, or null when the pager has not made it.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
