/*
 * Loads the customer's wallet from the server when the screen opens and, only once it arrives,
 * builds a tabbed pager whose pages can read it through getWallet. The activity title follows the
 * selected tab: Balance, Details or Accounts. Until the success callback runs, both viewPager and
 * wallet are null, so refreshTransactions and refreshBalance may only be called after the wallet
 * has loaded. setWallet replaces the held wallet, and the refresh methods rebuild a page from
 * whatever wallet is held at that time.
 */
package in.soldadex.cilory;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import in.soldadex.cilory.adapters.WalletAdapter;
import in.soldadex.cilory.fragments.WalletBalanceFragment;
import in.soldadex.cilory.fragments.WalletTransactionsFragment;
import in.soldadex.cilory.model.json.Wallet;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.SlidingTabLayout;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WalletDetailsActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Null until getCustomerWallet succeeds. It is replaced by setWallet.
     */
    private Wallet wallet;

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    public Wallet getWallet() {
        return wallet;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wallet_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base setup runs.
        showMenuIcons = false;
        // No saved pages are restored: they need the wallet, which only the request below brings.
        super.onCreate(null);

        // Both callbacks below hide this HUD, so it never stays up after the request ends.
        showProgressHUD(true);

        HttpService.getInstance().getCustomerWallet(new Callback<Wallet>() {
            @Override
            public void success(Wallet wallet_, Response response) {
                hideProgressHUD();
                // Stored before the adapter is created, so any page the adapter builds can already
                // read it through getWallet.
                wallet = wallet_;

                viewPager = (ViewPager) findViewById(R.id.walletDetailsPager);
                // A limit of 2 keeps all three titled pages alive whichever tab is selected, so
                // the refresh methods can reach pages 0 and 1 at any time.
                viewPager.setOffscreenPageLimit(2);
                viewPager.setAdapter(new WalletAdapter(getSupportFragmentManager()));

                SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
                tabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
                tabs.setSelectedIndicatorColors(androidx.core.content.ContextCompat.getColor(WalletDetailsActivity.this, R.color.app_accent_color_transparent));
                tabs.setDistributeEvenly(true);
                tabs.setViewPager(viewPager);
                tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // A position outside 0 to 2 leaves the title unchanged. No title is set
                        // here until the first page change.
                        switch (position) {
                            case 0:
                                setTitle("Balance");
                                break;

                            case 1:
                                setTitle("Details");
                                break;

                            case 2:
                                setTitle("Accounts");
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                // No pager is built on failure, so viewPager stays null.
                handleRetrofitError(error);
            }
        });
    }

    /**
     * Asks the adapter for page 1, casts it to the transactions fragment and rebuilds it from the
     * current wallet. This needs the pager built by the success callback.
     */
    public void refreshTransactions() {
        WalletAdapter adapter = (WalletAdapter) viewPager.getAdapter();
        WalletTransactionsFragment frag = (WalletTransactionsFragment) adapter.getFragment(1);
        frag.buildLayout();
    }

    /**
     * Rebuilds the Balance page (index 0) from the current wallet, e.g. after an account is added.
     */
    public void refreshBalance() {
        WalletAdapter adapter = (WalletAdapter) viewPager.getAdapter();
        ((WalletBalanceFragment) adapter.getFragment(0)).buildLayout();
    }

    /**
     * The new wallet is not shown until refreshBalance or refreshTransactions rebuilds a page.
     */
    public void setWallet(Wallet wallet) {
        this.wallet = wallet;
    }
}
