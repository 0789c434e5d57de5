/*
 * Gives the app's screens a shared shell: onCreate inflates the subclass layout, then sets up the
 * toolbar, the navigation drawer with its stored banner header, and an optional reload button for
 * a network-error view. Subclasses supply the layout, log tag and analytics screen name, and steer
 * the shell through the setupAsChild, showMenuIcons and showSearchBtn flags. Drawer taps are
 * mapped by list position to screens, dialogs or web pages, with one position table for guests and
 * another for signed-in customers. The HttpService singleton is the shared source of preferences,
 * the current customer and server configuration. The cart badge, progress indicators, snackbars
 * and Retrofit error reporting are helpers that subclasses call after onCreate has run.
 */
package in.soldadex.cilory;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.core.view.MenuItemCompat;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import in.soldadex.cilory.adapters.DrawerListAdapter;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.HomeImageData;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.CiloryProgressHUD;
import in.soldadex.cilory.util.GeneralUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Analytics and crash-report handles, assigned at the start of onCreate and read through their
     * getters by logout, contact actions and error reporting; they are null until onCreate runs.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected com.google.firebase.crashlytics.FirebaseCrashlytics mFirebaseCrashlytics;

    protected Toolbar toolbar;
    /**
     * The drawer's list; its first row is the banner header added in onCreate, so adapter rows
     * start at position 1.
     */
    private ListView drawerList;
    private DrawerLayout drawerLayout;
    /**
     * Created in onCreate and dereferenced without checks by onPostCreate, onConfigurationChanged
     * and onOptionsItemSelected, so those must not run before onCreate.
     */
    protected androidx.appcompat.app.ActionBarDrawerToggle mDrawerToggle;
    /* Used to store the last screen title. */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    private SmoothProgressBar smoothProgressBar;
    private CircularProgressBar circularProgressBar;
    /**
     * Created on the first showProgressHUD call and reused afterwards.
     */
    private CiloryProgressHUD ciloryProgressHUD;
    /**
     * Set by onCreateOptionsMenu; until then updateCartBadge returns at once, so early badge
     * refreshes do nothing.
     */
    public Menu menu;
    /**
     * Read only once, in onCreate, so a subclass must set it before that point, for example in a
     * field initializer, which runs during construction before any lifecycle call.
     */
    protected boolean setupAsChild;
    /**
     * Controls the cart and wishlist items and whether the cart badge is fetched, both in
     * onCreateOptionsMenu and onRestart.
     */
    protected boolean showMenuIcons = true;
    /**
     * The search item is shown only when this and showMenuIcons are both true.
     */
    protected boolean showSearchBtn = true;
    private boolean updateTitle = true;

    /**
     * Used as the Logcat tag for failures and HUD messages.
     */
    protected abstract String getTagName();

    /**
     * Sent to Firebase Analytics as the current screen name on every onResume.
     */
    protected abstract String getGAScreenName();

    /**
     * The layout must contain the toolbar, drawer_layout and drawer_listview ids, because onCreate
     * uses them without null checks; the progress bars and network-error view are optional.
     */
    protected abstract int getLayoutResource();

    protected int getProductId() {
        return 0;
    }

    protected String getText() {
        return "";
    }

    protected String getSubject() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseCrashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

        // Must come before createDrawerBannerAd below, which reads HttpService's shared
        // preferences.
        HttpService.getInstance().setContext(getApplicationContext());

        // Every findViewById call below depends on this layout having been set.
        setContentView(getLayoutResource());

        // Either bar may be missing from a layout; the start and stop helpers check for null.
        smoothProgressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar);
        circularProgressBar = (CircularProgressBar) findViewById(R.id.circularProgressBar);

        // Set up the toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Has to precede the getSupportActionBar calls further down, which would otherwise return
        // null.
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_menu_black);

        // Handles the cart, search and wishlist items and returns true for every item, so clicks
        // are consumed here. Search uses CLEAR_TOP, so an existing SearchActivity in the back
        // stack is brought back and the screens above it are closed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int id = item.getItemId();
                if (id == R.id.action_cart) {
                    showCart();
                } else if (id == R.id.action_search) {
                    Intent i = new Intent(getBaseContext(), SearchActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else if (id == R.id.action_wishlist) {
                    showWishlist();
                }

                return true;
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Both titles start from the activity's own title; only mTitle changes later, through
        // setTitle.
        mTitle = getTitle();
        mDrawerTitle = getTitle();

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,                /* Toolbar */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Left empty so opening or closing the drawer changes nothing beyond the toggle's
            // default behaviour.
            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
            }
        };
        drawerLayout.addDrawerListener(mDrawerToggle);
        // A child screen shows the back arrow instead of the drawer toggle. With the indicator
        // disabled, the Toolbar-bound toggle hands the arrow's tap to this listener, which goes back.
        if (setupAsChild) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        drawerLayout.setStatusBarBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));

        drawerList = (ListView) findViewById(R.id.drawer_listview);

        // The header is inflated without a parent and added to the ListView itself, so it stays in
        // place when updateDrawer swaps adapters and it takes position 0, which selectItem treats
        // as the banner.
        View drawerHeader = getLayoutInflater().inflate(R.layout.drawerlist_header, null);
        drawerList.addHeaderView(drawerHeader);
        // Must run after the header is added, because it looks up headerImageView inside
        // drawerList.
        createDrawerBannerAd();
        DrawerListAdapter drawerListAdapter = new DrawerListAdapter(this, getLayoutInflater());
        drawerList.setAdapter(drawerListAdapter);

        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        //eneble ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logob);
        // The logo icon stands in for the app name, so the title text is blank.
        getSupportActionBar().setTitle(""); // This prevents app name showing on top

        // Removing Toolbar start icon padding, so that Logo can be positioned as LEFT aligned
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleMarginStart(0);

        // Adding click listener to Logo
        toolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(drawerLayout.getContext(), HomePagerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        // Only layouts that include the network-error view get the reload button.
        View networkErrorLayout = findViewById(R.id.networkErrorLayout);
        if (networkErrorLayout != null) {
            Button refreshBtn = (Button) networkErrorLayout.findViewById(R.id.refreshButton);
            refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarts this screen with the intent that launched it. The finish-then-start
                    // order and the zero transitions on both sides make the reload show no exit or
                    // enter animation.
                    Intent intent = getIntent();
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Loads the stored banner into the drawer header, and leaves the header image untouched when
     * no banner JSON is stored. The URL first passes through GeneralUtils.getWebPImageUrl and is
     * then loaded with Glide.
     */
    protected void createDrawerBannerAd() {

        HomeImageData hid = getDrawerAd();

        if (hid != null) {
            ImageView topImageView = (ImageView) drawerList.findViewById(R.id.headerImageView);

            com.bumptech.glide.Glide.with(this).
                    load(GeneralUtils.getWebPImageUrl(hid.getImgUrl())).
                    into(topImageView);
        }

    }

    /**
     * Reads the banner JSON saved under DRAWER_AD_JSON. A missing key falls back to the empty
     * string, which returns null; any other value is parsed by Gson into a HomeImageData.
     */
    private HomeImageData getDrawerAd() {
        String sjson = HttpService.getInstance()
                .getSharedPreferences()
                .getString("DRAWER_AD_JSON", "");

        return !sjson.isEmpty()
                ? new Gson().fromJson(sjson, HomeImageData.class)
                : null;

    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Relies on mDrawerToggle from onCreate being non-null.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        if (this instanceof SearchActivity) {
            getMenuInflater().inflate(R.menu.menu_search_view, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu, menu);
        }

        MenuItem cartItem = menu.findItem(R.id.action_cart);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem wishlistItem = menu.findItem(R.id.action_wishlist);

        // The search visibility set here is overwritten at the end of the method by the combined
        // check, so that later line decides. With showSearchBtn true and showMenuIcons false, this
        // sets the item visible and the later line hides it.
        if (showSearchBtn) {
            searchItem.setVisible(true);
        } else {
            searchItem.setVisible(false);
        }

        if (this instanceof SearchActivity) {
            // The setupSearch hook runs only for SearchActivity, and only after its menu is
            // inflated, so the search items already exist.
            setupSearch();
        }

        // The custom action view replaces the item's default click handling, so the view gets its
        // own listener below that opens the cart.
        cartItem.setActionView(R.layout.menu_cart);
        View v = MenuItemCompat.getActionView(cartItem);
        // The badge update works here because the menu field was stored at the top of this method.
        if (showMenuIcons) updateCartBadge();
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCart();
            }
        });
        cartItem.setVisible(showMenuIcons);


        wishlistItem.setVisible(showMenuIcons);
        searchItem.setVisible(showMenuIcons && showSearchBtn);

        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle is consulted first, so the home button opens or closes the drawer
        // while the drawer indicator is enabled.
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item))
            return true;

        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        // Handle your other action bar items...
        int id = item.getItemId();

        switch (id) {
            // Cart and search are consumed here with no further action.
            case R.id.action_cart:
            case R.id.action_search:
                return true;
            // The home button goes back for screens that reach this branch.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the synchronization for the drawer state when it is changed.
     * Overrides onConfigurationChanged(Configuration) to pass the Configuration to mDrawerToggle
     * so it can respond to config change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The click listener for ListView in the navigation drawer
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position includes the header row, so 0 is the banner and the adapter's items
            // start at 1.
            selectItem(position);
        }
    }

    /**
     * Handles a tap on a navigation drawer item.
     */
    private void selectItem(final int position) {

        // Close the drawer
        drawerLayout.closeDrawer(findViewById(R.id.drawer_list));

        // Clears the checked state so the tapped row does not stay highlighted.
        drawerList.setItemChecked(position, false);

        // The action runs 250 ms later, after the drawer has begun to close, rather than during
        // the tap.
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stays null for items that act in place (calling, email, chat, logout), for a
                // missing banner, and for positions with no mapping, such as 3; in those cases
                // nothing is started at the end.
                Intent intent = null;

                // The customer is read when the tap runs, so the guest or customer table always
                // follows the current login state.
                CustomerProfile cp = HttpService.getInstance().getAppCustomer();

                boolean zopimChatConfig = false;
                String sZopimChatConfig = HttpService.getInstance().getConfiguration("ZOPIM_CHAT_CONFIG");
                // The chat row exists only when the configuration value parses to 1; empty or
                // missing leaves it off, and a non-numeric value makes parseInt throw.
                if (!TextUtils.isEmpty(sZopimChatConfig) && Integer.parseInt(sZopimChatConfig) == 1) {
                    zopimChatConfig = true;
                }

                // Guest table. Positions 0 to 7 are fixed; from position 8 on, the layout depends
                // on the chat flag.
                if (!GeneralUtils.isValidCustomer(cp)) { // Guest menu

                    // The banner row re-reads the stored banner and passes its category id and
                    // name on to the product list; with no banner stored, the tap does nothing.
                    if (position == 0) { // Drawer ad
                        HomeImageData hid = getDrawerAd();
                        if (hid == null) return;
                        intent = new Intent(getBaseContext(), ProductListActivity.class);
                        intent.putExtra("CATEGORY_ID", hid.getCategoryId());
                        intent.putExtra("TITLE", hid.getName());
                    } else if (position == 1) { // Home
                        // CLEAR_TOP returns to an existing home screen and closes every screen
                        // above it.
                        intent = new Intent(drawerLayout.getContext(), HomePagerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else if (position == 2) {// Browse by category
                        intent = new Intent(getBaseContext(), CategoriesActivity.class);
                        intent.putExtra("CATEGORY_ID", 1);
                    } else if (position == 4) {// Login
                        intent = new Intent(drawerLayout.getContext(), PhoneLoginActivity.class);
                    } else if (position == 6) {
                        callUs();
                    } else if (position == 7) {
                        writeToUs();
                    } else {

                        // With chat enabled, position 8 is chat and every web page moves down one
                        // row. For example, the FAQ page is 11 with chat and 10 without, and the
                        // privacy page is 14 with chat and 13 without.
                        if (zopimChatConfig) {
                            if (position == 8) {
                                chatWithUs();
                            } else if (position == 9) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/contact-us?mobile=1");
                            } else if (position == 11) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/11-faq?mobile=1");
                            } else if (position == 12) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/6-Cancellation-Returns?mobile=1");
                            } else if (position == 13) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/1-Delivery?mobile=1");
                            } else if (position == 14) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/3-Privacy?mobile=1");
                            }
                        } else {
                            if (position == 8) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/contact-us?mobile=1");
                            } else if (position == 10) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/11-faq?mobile=1");
                            } else if (position == 11) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/6-Cancellation-Returns?mobile=1");
                            } else if (position == 12) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/1-Delivery?mobile=1");
                            } else if (position == 13) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/3-Privacy?mobile=1");
                            }
                        }
                    }
                } else {
                    // Customer table: the first three rows match the guest table, and account
                    // screens then shift the contact rows down by five. For example, calling is at
                    // 6 for a guest and 11 for a customer.
                    if (position == 0) { // Drawer ad
                        HomeImageData hid = getDrawerAd();
                        if (hid == null) return;
                        intent = new Intent(getBaseContext(), ProductListActivity.class);
                        intent.putExtra("CATEGORY_ID", hid.getCategoryId());
                        intent.putExtra("TITLE", hid.getName());
                    } else if (position == 1) { // Home
                        intent = new Intent(drawerLayout.getContext(), HomePagerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else if (position == 2) {// Browse by category
                        intent = new Intent(getBaseContext(), CategoriesActivity.class);
                        intent.putExtra("CATEGORY_ID", 1);
                    } else if (position == 4) {// WalletDetails
                        // REORDER_TO_FRONT brings an existing instance of the account screen
                        // forward instead of stacking a new one.
                        intent = new Intent(drawerLayout.getContext(), WalletDetailsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } else if (position == 5) {// Wishlist
                        intent = new Intent(drawerLayout.getContext(), WishListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } else if (position == 6) {// My orders
                        intent = new Intent(drawerLayout.getContext(), MyOrdersActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } else if (position == 7) {// My Account
                        intent = new Intent(drawerLayout.getContext(), MyAccountActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } else if (position == 8) {// My Addresses
                        intent = new Intent(drawerLayout.getContext(), SelectAddressActivity.class);
                        // Asks the address screen to open in edit-only mode.
                        intent.putExtra("MODIFY_ADDRESSES_ONLY", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } else if (position == 9) { // Logout
                        doLogout();
                    } else if (position == 11) {
                        callUs();
                    } else if (position == 12) {
                        writeToUs();
                    } else {
                        // Same chat shift as the guest table: chat at 13 moves contact to 14 and
                        // FAQ to 16; without chat, contact is 13 and FAQ is 15.
                        if (zopimChatConfig) {
                            if (position == 13) {
                                chatWithUs();
                            } else if (position == 14) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/contact-us?mobile=1");
                            } else if (position == 16) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/11-faq?mobile=1");
                            } else if (position == 17) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/6-Cancellation-Returns?mobile=1");
                            } else if (position == 18) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/1-Delivery?mobile=1");
                            } else if (position == 19) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/3-Privacy?mobile=1");
                            }
                        } else {
                            if (position == 13) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/contact-us?mobile=1");
                            } else if (position == 15) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/11-faq?mobile=1");
                            } else if (position == 16) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/6-Cancellation-Returns?mobile=1");
                            } else if (position == 17) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/1-Delivery?mobile=1");
                            } else if (position == 18) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("URL", BuildConfig.SHOPFRONT_URL + "/content/3-Privacy?mobile=1");
                            }
                        }
                    }
                }

                // Every screen started from the drawer opens without an animation.
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
        }, 250);

    }

    /**
     * Asks for confirmation, then logs out on the server. Local state is cleared only in the
     * success callback; on failure nothing local changes, and handleRetrofitError shows a RETRY
     * snackbar that reloads the current screen, not the logout.
     */
    private void doLogout() {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setMessage("Are you sure, you want to logout?")
                .setTitle("Logout")
                .setPositiveButton("LOGOUT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        HttpService.getInstance().logout(new Callback<GenericResponse>() {
                            @Override
                            public void success(GenericResponse genericResponse, Response response) {
                                // Removes the stored customer, cookies, recent searches, recently
                                // viewed products, pincode and the visit keys in a single batch.
                                SharedPreferences.Editor editor = HttpService.getInstance().getSharedPreferences().edit();

                                editor.remove("AppCustomer");
                                editor.remove("PREFERENCE_COOKIES");
                                editor.remove("PREFERENCE_RECENT_SEARCH_TERMS");
                                editor.remove("RecentlyViewedProducts");
                                editor.remove("PREFERENCE_PINCODE");
                                editor.remove("visited");
                                editor.remove("vcnt3");
                                editor.remove("vcnt3_date");

                                // apply writes the removals to memory at once and persists them in
                                // the background.
                                editor.apply();

                                // CrashLytics
                                getFirebaseCrashlytics().setUserId("");

                                // Firebase
                                getFirebaseAnalytics().setUserId(null);

                                // Log Logout event.
                                getFirebaseAnalytics().logEvent("logout", null);

                                // Facebook
                                AppEventsLogger.clearUserData();

                                // This screen is finished before home is started; CLEAR_TOP then
                                // also closes any screens above an existing home instance.
                                finish();

                                Intent intent = new Intent(drawerLayout.getContext(), HomePagerActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                handleRetrofitError(error);
                            }
                        });
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // Create the AlertDialog object and return it
        androidx.appcompat.app.AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Confirms, then resolves the CALL_PHONE permission. If the permission is granted the call is
     * placed; otherwise the code picks between asking again and pointing to the system settings.
     * Request code 10 ties the request to onRequestPermissionsResult.
     */
    protected void callUs() {

        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setTitle("Call our customer support?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            // The rationale check returns true after an earlier denial, so
                            // permission is asked for again.
                            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this, Manifest.permission.CALL_PHONE)) {
                                androidx.core.app.ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 10);
                            } else {

                                // The rationale check is false both before the first request and
                                // after a permanent denial; this stored flag, true by default,
                                // tells the two apart.
                                SharedPreferences sharedPreferences = HttpService.getInstance().getSharedPreferences();
                                if (sharedPreferences.getBoolean("PREFERENCE_FIRST_TIME_ASK_CALL_PERM", true)) {
                                    // The flag is cleared before the request, so the next false
                                    // rationale is treated as a permanent denial and leads to the
                                    // settings snackbar.
                                    sharedPreferences.edit().putBoolean("PREFERENCE_FIRST_TIME_ASK_CALL_PERM", false).apply();
                                    androidx.core.app.ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 10);
                                } else {
                                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please allow permissions in settings", Snackbar.LENGTH_LONG)
                                            .setAction("Open", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Opens this app's detail page in system settings,
                                                    // where the user can grant the permission by hand.
                                                    Intent i = new Intent();
                                                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    i.setData(Uri.fromParts("package", getPackageName(), null));
                                                    startActivity(i);
                                                }
                                            });
                                    snackbar.show();
                                }
                            }
                        } else {
                            // The permission is already held, so the call starts at once.
                            makeCall();
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        androidx.appcompat.app.AlertDialog alert = dialog.create();
        alert.show();
    }

    private void makeCall() {
        // ACTION_CALL dials the configured shop number directly, without the dialer, so the
        // CALL_PHONE permission is needed. A SecurityException is only printed, and the analytics
        // event is still logged.
        String uri = "tel:" + HttpService.getInstance().getConfiguration("PS_SHOP_PHONE");
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            startActivity(phoneIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Log Call Us event.
        getFirebaseAnalytics().logEvent("call_us", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 10, from callUs, is handled; a grant places the call right away.
        switch (requestCode) {
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeCall();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "We need requested permissions to make a call", Snackbar.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI matches only email apps. If none is installed, a toast is
     * shown; the analytics event is logged either way.
     */
    private void writeToUs() {
        String email = HttpService.getInstance().getConfiguration("PS_SHOP_EMAIL");
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + email));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(BaseActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }

        // Log Write Us event.
        getFirebaseAnalytics().logEvent("write_us", null);
    }

    /**
     * Sends a plain-text share with a subject and a store link, then logs a share event tagged
     * with a content type.
     */
    private void shareApp() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey Checkout Shopfront App");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Shopfront App: https://play.google.com/store/apps/details?id=com.cilory.app");

        sendIntent.setType("text/plain");
        startActivity(sendIntent);

        // Log Share event.
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "Shopfront App");

        getFirebaseAnalytics().logEvent("share", bundle);
    }

    /**
     * Tries the store app's market scheme first and falls back to the web page when no app handles
     * it. The event is logged in both cases.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=com.cilory.app");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.cilory.app")));
        }

        // Log Rate App event.
        getFirebaseAnalytics().logEvent("rate_app", null);
    }

    /**
     * getPackageInfo throws when the Facebook app is missing; the exception is caught and the web
     * URL stays in use. When the app is installed, its version code picks which app URI form is
     * used.
     */
    private void openFacebook() {
        String Url = "https://www.facebook.com/shopfront";
        PackageManager packageManager = getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                Url = "fb://facewebmodal/f?href=" + Url;
            } else { //older versions of fb app
                Url = "fb://page/FACEBOOK_PAGE_ID";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Url)));

        // Log Follow Facebook event.
        getFirebaseAnalytics().logEvent("follow_facebook", null);
    }

    /**
     * Tries the Twitter app URI first; any exception, such as no app handling it, falls back to
     * the web profile.
     */
    private void openTwitter() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter:///user?screen_name=shopfront")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/shopfront")));
        }
        // Log Follow Twitter event.
        getFirebaseAnalytics().logEvent("follow_twitter", null);
    }

    protected void chatWithUs() {
        HttpService.getInstance().getAppCustomer();

        // Opens the chat screen from the application context.
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        startActivity(intent);
    }

    /**
     * A new adapter replaces the old one each time; the header view stays, because it belongs to
     * the ListView.
     */
    public void updateDrawer() {
        DrawerListAdapter drawerListAdapter = new DrawerListAdapter(this, getLayoutInflater());
        drawerList.setAdapter(drawerListAdapter);
    }

    protected void setupSearch() {
    }

    /**
     * Fetches the cart asynchronously and sets the badge in the callback. A count of 0 hides the
     * badge, and a count of 3 shows "3". Any exception while reading the result, such as a null
     * body, hides the badge and is logged to Crashlytics outside debug mode. A request failure is
     * only logged and leaves the badge as it was.
     */
    public void updateCartBadge() {
        if (menu == null) return;

        MenuItem cartItem = menu.findItem(R.id.action_cart);
        View v = MenuItemCompat.getActionView(cartItem);
        // The lookup works because onCreateOptionsMenu installed the menu_cart action view on this
        // item.
        TextView cartBadge = (TextView) v.findViewById(R.id.cartBadge);


        HttpService.getInstance().getCart(false, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails cartDetails, Response response) {
                try {
                    int itemCount = cartDetails.getCount();
                    if (itemCount == 0) {
                        cartBadge.setText("");
                        cartBadge.setVisibility(View.GONE);
                    } else {
                        cartBadge.setText(String.valueOf(itemCount));
                        cartBadge.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    if (!BuildConfig.DEBUG_MODE) {
                        getFirebaseCrashlytics().log("BaseActivity.updateCartBadge - " + ex.getMessage());
                    }

                    cartBadge.setText("");
                    cartBadge.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(getTagName(), "failure", error);
            }
        });
    }

    private void showCart() {
        // REORDER_TO_FRONT brings an existing cart screen forward, and NO_ANIMATION suppresses the
        // transition.
        Intent intent = new Intent(drawerLayout.getContext(), CartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void showWishlist() {
        // The wishlist opens only for a valid customer; guests get a snackbar whose Login action
        // opens phone login.
        CustomerProfile profile = HttpService.getInstance().getAppCustomer();
        if (GeneralUtils.isValidCustomer(profile)) {
            Intent intent = new Intent(drawerLayout.getContext(), WishListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please login to view wishlist", Snackbar.LENGTH_LONG)
                    .setAction("Login", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(drawerLayout.getContext(), PhoneLoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    });
            snackbar.show();

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // update cart items count
        if (showMenuIcons) updateCartBadge();
    }

    @Override
    protected void onResume() {
        // Logging current screen to Firebase Analytics
        sendFirebaseAnalyticsScreenView();
        super.onResume();
    }

    private void sendFirebaseAnalyticsScreenView() {

        // Reports this activity with the subclass's screen name; the null leaves the screen class
        // override unset.
        getFirebaseAnalytics().setCurrentScreen(this, getGAScreenName(), null);
    }

    /**
     * Does nothing while the activity is finishing. The first call creates the HUD; later calls
     * reuse it, updating its cancelable setting and listener before showing it. Exceptions are
     * printed and swallowed.
     */
    public void showProgressHUD(boolean cancelable) {
        try {
            if (isFinishing()) {
                Log.d(getTagName(), "Activity is Finishing.... NOT SHOWING HUD");
                return;
            }

            if (ciloryProgressHUD == null) {
                ciloryProgressHUD = CiloryProgressHUD.show(this, cancelable, cancelListener);
            } else {
                ciloryProgressHUD.setCancelable(cancelable);
                ciloryProgressHUD.setOnCancelListener(cancelListener);
                ciloryProgressHUD.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the HUD, which is possible only when it was shown as cancelable, finishes the
     * whole activity. The field is initialized at construction, so it is set before any
     * showProgressHUD call.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    public void hideProgressHUD() {
        try {
            // Safe to call when the HUD was never created or is already hidden.
            if (ciloryProgressHUD != null && ciloryProgressHUD.isShowing()) {
                ciloryProgressHUD.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startSmoothProgressBar() {
        // Both smooth-bar helpers do nothing when the layout has no smooth progress bar.
        if (smoothProgressBar != null) {
            smoothProgressBar.progressiveStart();
        }
    }

    public void stopSmoothProgressBar() {
        if (smoothProgressBar != null)
            smoothProgressBar.progressiveStop();
    }

    public void startCircularProgressBar() {
        // The indeterminate drawable is started before the bar is made visible; stopping reverses
        // this with a progressive stop and then hides the bar.
        if (circularProgressBar != null) {
            ((fr.castorflex.android.circularprogressbar.CircularProgressDrawable) circularProgressBar.getIndeterminateDrawable()).start();
            circularProgressBar.setVisibility(View.VISIBLE);
        }

    }

    public void stopCircularProgressBar() {
        if (circularProgressBar != null) {
            circularProgressBar.progressiveStop();
            circularProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stops both bars; each stop call checks for null, so layouts with either bar or neither are
     * fine.
     */
    public void stopAllProgressBars() {
        stopSmoothProgressBar();
        stopCircularProgressBar();
    }

    protected void lockDrawer() {
        if (drawerLayout != null) {
            // LOCKED_CLOSED keeps the drawer shut and ignores swipes until unlockDrawer is called.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public int getScreenHeight() {
        // Returns the content view's height, not the full display height, and gives 0 before the
        // first layout pass.
        return findViewById(android.R.id.content).getHeight();
    }

    public int getScreenWidth() {
        // Reads the full display width in pixels from the default display's metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public com.google.firebase.crashlytics.FirebaseCrashlytics getFirebaseCrashlytics() {
        return mFirebaseCrashlytics;
    }

    /**
     * Shows an indefinite snackbar whose RETRY action reloads the screen from its own intent, with
     * no transition, like the network-error refresh button.
     */
    public void buildAndShowSnackbarWithMessage(String message) {
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.snackbar_action))
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = getIntent();
                        overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });

        snackbar.show();
    }

    public void handleRetrofitError(RetrofitError error) {

        // NETWORK failures get the no-connection message; every other kind gets the generic one.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            buildAndShowSnackbarWithMessage("No internet connection.");
        } else {
            buildAndShowSnackbarWithMessage("Oops! an error has occurred.");
        }

        // Outside debug mode, the URL, response body, kind, success type and response details go
        // to a Crashlytics log before the exception is recorded. Without a response, the body
        // stays "NA" and the response fields show "-".
        if (!BuildConfig.DEBUG_MODE) {
            String url = error.getUrl();
            String respBody = "NA";
            try {
                if (error.getResponse() != null) {
                    TypedInput body = error.getResponse().getBody();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(body.in()));
                    StringBuilder out = new StringBuilder();
                    String line;
                    // Lines are joined without separators, so the line breaks in the logged body
                    // are lost; a read failure replaces the body with "EX: " and the exception
                    // message.
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }
                    respBody = out.toString();
                }
            } catch (Exception ex) {
                respBody = "EX: " + ex.getMessage();
            }

            getFirebaseCrashlytics().log("URL: " + url + "\n BODY: " + respBody +
                    "\n KIND: " + error.getKind() +   // enum NETWORK, ....
                    "\n TYPE: " + error.getSuccessType() +
                    "\n RESP URL: " + (error.getResponse() == null ? "-" : error.getResponse().getUrl()) +
                    "\n RESP REASON: " + (error.getResponse() == null ? "-" : error.getResponse().getReason()) +
                    "\n RESP HEADERS: " + (error.getResponse() == null ? "-" : error.getResponse().getHeaders()) +
                    "\n RESP STATUS: " + (error.getResponse() == null ? "-" : error.getResponse().getStatus()) +
                    "\n ERROR: " + error.getLocalizedMessage() + ""
            );

            getFirebaseCrashlytics().recordException(error);
        }

        // The error is written to Logcat in every build mode.
        Log.e(getTagName(), "failure", error);
    }

}
