/*
 * Serves as the entry screen: it builds a tabbed home page from server data, routes launch, new
 * and deferred links to the matching screens, and checks for newer app releases. onCreate starts
 * the configuration fetch, link handling, analytics user data and the first home-page request,
 * whose reply creates the pager adapter and tab strip. Each onResume fetches the page again but
 * only refreshes that adapter once it exists, then runs the version check when a stored next-check
 * time has passed. A forced upgrade holds a full-screen dialog in a field that onDestroy
 * dismisses.
 */
package in.soldadex.cilory;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import in.soldadex.cilory.adapters.HomeTabPagerAdapter;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.Filter;
import in.soldadex.cilory.model.json.FilterValue;
import in.soldadex.cilory.model.json.HomePageData;
import in.soldadex.cilory.model.json.ProductListResponse;
import in.soldadex.cilory.model.json.Version;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;
import in.soldadex.cilory.util.SlidingTabLayout;

import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomePagerActivity extends BaseActivity {

    /**
     * Last home-page reply, replaced on every successful fetch from onCreate or onResume.
     */
    private HomePageData homePageData;
    /**
     * Null until the onCreate reply succeeds; a resume reply that arrives earlier finds it null
     * and leaves the pager without an adapter until then.
     */
    private HomeTabPagerAdapter tabAdapter;
    // The forced-upgrade dialog on screen, so a later resume replaces it instead of adding another.
    private Dialog forceUpgradeDialog;
    // On a fresh install the drawer is built before the configuration fetch below answers, so
    // its rows are built again when the chat setting arrives (held here: preferences keep
    // listeners weakly).
    private final SharedPreferences.OnSharedPreferenceChangeListener configurationListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Other keys in the same preferences, including DRAWER_AD_JSON written below, pass
            // without rebuilding the drawer.
            if ("ZOPIM_CHAT_CONFIG".equals(key)) {
                updateDrawer();
            }
        }
    };

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onBackPressed() {
        ViewPager viewPager = (ViewPager)findViewById(R.id.homePager);
        // Back from any tab but the first returns to the first tab; only on the first tab does
        // back act normally.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app starts here: the drawer's icon font is registered before any drawer row is drawn.
        Iconify.with(new FontAwesomeModule());
        super.onCreate(savedInstanceState);
        // The configuration (shop phone and e-mail, chat, fees...) is fetched when the app starts.
        HttpService.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(configurationListener);
        // The listener is registered on the line before this call, so a chat setting saved from
        // its reply can reach updateDrawer.
        HttpService.getInstance().getConfigurations();
        // Deferred links use the same routing as VIEW intents, with the same exception handling
        // as the try/catch used below.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        // Null data or a null target URI is skipped.
                        if (appLinkData != null) {
                            Uri targetUri = appLinkData.getTargetUri();
                            if (targetUri != null) {
                                try {
                                    handleDeeplinkUri(targetUri);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    getFirebaseCrashlytics().recordException(ex);
                                }
                            }
                        }
                    }
                }
        );
        // Any exception while routing the launch link, such as a null path or an id too long for
        // an int, is printed and recorded so the home screen still opens.
        try {
            handleDeepLink(getIntent());
        } catch (Exception ex) {
            ex.printStackTrace();
            getFirebaseCrashlytics().recordException(ex);
        }

        // The instance ID token is only logged; a failed task logs a warning and returns.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w(getTagName(), "getInstanceId failed", task.getException());
                    return;
                }
                String token = task.getResult().getToken();
                Log.d(getTagName(), "getInstanceId() token: " + token);
            }
        });

        CustomerProfile customerProfile = HttpService.getInstance().getAppCustomer();
        if (GeneralUtils.isValidCustomer(customerProfile)) {
            String firstName = customerProfile.getFirstname();
            String lastName = customerProfile.getLastname();
            // With an empty or blank last name, the first name is split on spaces: "A B C" gives
            // first name "A" and last name "B C", while a single word leaves the last name empty,
            // later passed as null.
            if (TextUtils.isEmpty(lastName) || TextUtils.isEmpty(lastName.trim())) {
                String[] splitName = firstName.split(" ");
                firstName = splitName[0];
                lastName = TextUtils.join(" ", Arrays.copyOfRange(splitName, 1, splitName.length));
            } else {
                lastName = lastName.trim();
            }
            // Names are lowercased and a present mobile number gets "91" prepended; an empty last
            // name or mobile becomes null, and the trailing nulls leave the other user-data fields
            // unset.
            AppEventsLogger.setUserData(
                    customerProfile.getEmail(),
                    firstName.toLowerCase(),
                    (TextUtils.isEmpty(lastName)? null : lastName.toLowerCase()),
                    (TextUtils.isEmpty(customerProfile.getMobile())? null : "91" + customerProfile.getMobile()),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
        }

        // The only fetch that builds the adapter and tab strip; resume fetches just refresh them.
        HttpService.getInstance().getHomePageData(new Callback<HomePageData>() {
            @Override
            public void success(HomePageData homePageData, Response response) {
                stopAllProgressBars();
                findViewById(R.id.contentView).setVisibility(View.VISIBLE);
                HomePagerActivity.this.homePageData = homePageData;
                // A drawer ad, when present, is stored as JSON under DRAWER_AD_JSON and only then
                // is createDrawerBannerAd called; a reply without one leaves the stored JSON as it
                // was.
                if (HomePagerActivity.this.homePageData.getDrawerAd() != null) {
                    SharedPreferences.Editor editor = HttpService.getInstance().getSharedPreferences().edit();
                    editor.putString("DRAWER_AD_JSON", new Gson().toJson(HomePagerActivity.this.homePageData.getDrawerAd()));
                    editor.apply();
                    createDrawerBannerAd();
                }
                tabAdapter = new HomeTabPagerAdapter(getSupportFragmentManager(), HomePagerActivity.this.homePageData);
                ViewPager viewPager = (ViewPager)findViewById(R.id.homePager);
                // The current index is read before the adapter is set and restored after it, so
                // the user stays on the same tab index.
                int viewPos = viewPager.getCurrentItem();
                viewPager.setAdapter(tabAdapter);
                viewPager.setCurrentItem(viewPos);
                // The tab strip is attached only after the pager has its adapter.
                SlidingTabLayout tabLayout = (SlidingTabLayout)findViewById(R.id.tabs);
                tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
                tabLayout.setSelectedIndicatorColors(androidx.core.content.ContextCompat.getColor(HomePagerActivity.this, R.color.app_accent_color));
                tabLayout.setDistributeEvenly(true);
                tabLayout.setViewPager(viewPager);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed fetch stops the spinners without showing contentView or building the
                // tabs.
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
    }

    private void handleDeepLink(Intent intent) {
        // Only VIEW intents are routed; a plain launcher start (MAIN) does nothing here.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleDeeplinkUri(intent.getData());
        }
    }

    /**
     * Tries, in order: the app_prefix scheme, a category path, a product path, the quick-order
     * cart, then four account pages that need a valid customer; a path matching none of them opens
     * nothing.
     */
    private void handleDeeplinkUri(final Uri uri) {
        String fragmentStr = uri.getFragment();
        String pathToCheck = uri.getPath();
        String dpaids = uri.getQueryParameter("DPAIDS");
        Log.d(getTagName(), "INTENT ACTION VIEW " + uri.toString());
        Log.d(getTagName(), "INTENT ACTION VIEW FRAGMENT " + fragmentStr);
        Log.d(getTagName(), "INTENT ACTION VIEW PATH " + pathToCheck);
        Log.d(getTagName(), "INTENT ACTION VIEW dpaids " + dpaids);
        // A URI starting with the app_prefix string is re-sent as a VIEW intent through a
        // PendingIntent, so whichever activity handles that URI opens; a cancelled PendingIntent
        // is only printed.
        if (uri.toString().startsWith(getResources().getString(R.string.app_prefix))) {
            try {
                PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, uri), 0).send();
            }
            catch (PendingIntent.CanceledException ex) {
                ex.printStackTrace();
            }
        } else if (pathToCheck.matches("^\\/[0-9]*-[a-zA-Z0-9-]*$")) {
            Log.d(getTagName(), "URL MATCHED AS CATEGORY");
            String categoryId = pathToCheck.substring(1, pathToCheck.indexOf("-"));
            String categoryTitle = pathToCheck.substring(pathToCheck.indexOf("-") + 1).replaceAll("-", " ");
            if (TextUtils.isEmpty(fragmentStr)) {
                Intent intent = new Intent(getBaseContext(), ProductListActivity.class);
                intent.putExtra("CATEGORY_ID", Integer.parseInt(categoryId));
                intent.putExtra("TITLE", GeneralUtils.toTitleCase(categoryTitle));
                intent.putExtra("DPAIDS", dpaids);
                startActivity(intent);
            } else {
                setFiltersFromFragment(fragmentStr, categoryId, categoryTitle, dpaids);
            }
        } else if (pathToCheck.matches("\\/[a-zA-Z0-9-]*/[0-9]*-[a-zA-Z0-9-]*.html$") ||
                pathToCheck.matches("\\/[0-9]*-[a-zA-Z0-9-]*.html$")) {
            Log.d(getTagName(), "URL MATCHED AS PRODUCT");
            String[] splitPath = pathToCheck.split("/");
            String pathToUse = splitPath[splitPath.length - 1];
            Log.d(getTagName(), "pathToUse = " + pathToUse);
            String productId = pathToUse.substring(0, pathToUse.indexOf("-"));
            String productTitle = pathToUse.substring(pathToUse.indexOf("-") + 1).replaceAll("-", " ").replaceAll("\\.html", "");
            Intent intent = new Intent(getBaseContext(), ProductDetailsActivity.class);
            intent.putExtra("PRODUCT_ID", Integer.parseInt(productId));
            intent.putExtra("PRODUCT_NAME", GeneralUtils.toTitleCase(productTitle));
            startActivity(intent);
        } else if (pathToCheck.matches("\\/quick-order")) {
            Log.d(getTagName(), "URL MATCHED AS CART");
            Intent intent = new Intent(getBaseContext(), CartActivity.class);
            startActivity(intent);
        } else {
            // The customer is read once for the four account paths; each opens its screen with
            // REORDER_TO_FRONT, bringing an existing instance forward, or hands the link to login.
            CustomerProfile customer = HttpService.getInstance().getAppCustomer();
            if (pathToCheck.matches("\\/wallet")) {
                if (GeneralUtils.isValidCustomer(customer)) {
                    Intent intent = new Intent(getBaseContext(), WalletDetailsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    loginBeforeDeeplink(uri);
                }
            } else if (pathToCheck.matches("\\/order-history")) {
                if (GeneralUtils.isValidCustomer(customer)) {
                    Intent intent = new Intent(getBaseContext(), MyOrdersActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    loginBeforeDeeplink(uri);
                }
            } else if (pathToCheck.matches("\\/addresses")) {
                if (GeneralUtils.isValidCustomer(customer)) {
                    Intent intent = new Intent(getBaseContext(), SelectAddressActivity.class);
                    intent.putExtra("MODIFY_ADDRESSES_ONLY", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    loginBeforeDeeplink(uri);
                }
            } else if (pathToCheck.matches("\\/identity")) {
                if (GeneralUtils.isValidCustomer(customer)) {
                    Intent intent = new Intent(getBaseContext(), MyAccountActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    loginBeforeDeeplink(uri);
                }
            }
        }
    }

    /**
     * The login screen gets the original URI as its data with the VIEW action.
     */
    private void loginBeforeDeeplink(Uri uri) {
        Intent intent = new Intent(getBaseContext(), PhoneLoginActivity.class);
        intent.setData(uri);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }
    /**
     * Loads page 1 of the category with two empty string arguments just to read its filter
     * definitions, then turns the link fragment into a query string passed to ProductListActivity
     * as FILTERS_STR.
     */
    private void setFiltersFromFragment(final String fragment, final String categoryId, final String categoryTitle, final String dpaids) {
        HttpService.getInstance().getProductsByCategoryId(Integer.parseInt(categoryId), 1, "", "", new Callback<ProductListResponse>() {
            @Override
            public void success(ProductListResponse productListResponse, Response response) {
                List<Filter> filters = productListResponse.getFilters();
                // With no filters in the reply nothing opens, and a failed request does nothing
                // either, so the link then leads nowhere.
                if (filters != null && !filters.isEmpty()) {
                    // Each "/"-separated part is a filter name followed by hyphen-separated
                    // values, e.g. "color-red-blue/price-100-500".
                    String[] splitFrag = fragment.split("/");
                    //Now search on filters for specified values
                    String filterStr = "";
                    for (String str : splitFrag) {
                        String[] filterNameIter = str.split("-");
                        String filterName = filterNameIter[0];
                        if (!TextUtils.isEmpty(filterName)) {
                            // "manufacturer" in a link is looked up as the filter named "brands".
                            if ("manufacturer".equals(filterName.toLowerCase()))
                                filterName = "brands";
                            for (Filter filter : filters) {
                                // The link's name is compared as written against the lowercased
                                // filter name, so only a lowercase name can match.
                                if (filterName.equals(filter.getName().toLowerCase())) {
                                    // Price values are taken by position: "price-100-500" appends
                                    // "&layered_price_slider_1=100&layered_price_slider_2=500".
                                    if ("price".equals(filter.getType())) {
                                        for (int i = 1; i < filterNameIter.length; i++) {
                                            filterStr += "&layered_price_slider_" + i + "=" +filterNameIter[i];
                                        }
                                    } else {
                                        for (FilterValue filterValue : filter.getValues()) {
                                            // Values match by lowercased name with spaces as
                                            // underscores, so "Dark Blue" matches "dark_blue"; a
                                            // match with value id 7 appends "&layered_<type>_7=7",
                                            // plus "_<key>" when the filter key is above zero.
                                            String filterValueStr = filterValue.getName().toLowerCase().replaceAll(" ", "_");
                                            for (int i = 1; i < filterNameIter.length; i++) {
                                                if (filterValueStr.equals(filterNameIter[i])) {
                                                    filterStr += "&layered_" + filter.getType() + "_" + filterValue.getValueId() + "=" + filterValue.getValueId();
                                                    if (filter.getKey() > 0) {
                                                        filterStr += "_" + filter.getKey();
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                    Log.d(getTagName(), "filterStr " + filterStr);
                    Intent intent = new Intent(getBaseContext(), ProductListActivity.class);
                    intent.putExtra("CATEGORY_ID", Integer.parseInt(categoryId));
                    intent.putExtra("TITLE", GeneralUtils.toTitleCase(categoryTitle));
                    intent.putExtra("FILTERS_STR", filterStr);
                    intent.putExtra("DPAIDS", dpaids);
                    startActivity(intent);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * A link delivered to a running instance is routed like the launch intent, with the same
     * exception capture; getIntent() still returns the older intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            handleDeepLink(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            getFirebaseCrashlytics().recordException(ex);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A rating prompt is built and shown on every create, configured with a threshold of 4 and
        // a session count of 5; the form listener does nothing with submitted feedback.
        new RatingDialog.Builder(this)
                .icon(getResources().getDrawable(R.drawable.icon_rate_app))
                .threshold(4.0F)
                .session(5)
                .positiveButtonText("Maybe Later")
                .negativeButtonText("No Thanks")
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {

                    }
                })
                .build().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = HttpService.getInstance().getSharedPreferences();
        long currentTimeInMillis = System.currentTimeMillis();
        // A missing versionCheckTime defaults to now, so the first resume always checks; after
        // that a check runs once the stored time is reached, and only the optional-update snackbar
        // moves it forward.
        long expiryTime = sharedPreferences.getLong("versionCheckTime", currentTimeInMillis);
        if (expiryTime <= currentTimeInMillis) {
            final Context context = getApplicationContext();
            try {
                // If the app's own package info can't be read, the check is skipped silently; a
                // failed request is skipped the same way.
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                HttpService.getInstance().checkVersion(packageInfo.versionCode, new Callback<Version>() {
                    @Override
                    public void success(Version version, Response response) {
                        showNewVersionMessage(packageInfo.versionCode, version);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // Refetched on every resume; this reply only updates an existing adapter and never builds
        // the tabs.
        HttpService.getInstance().getHomePageData(new Callback<HomePageData>() {
            @Override
            public void success(HomePageData homePageData, Response response) {
                stopAllProgressBars();
                findViewById(R.id.contentView).setVisibility(View.VISIBLE);
                HomePagerActivity.this.homePageData = homePageData;
                if (HomePagerActivity.this.homePageData.getDrawerAd() != null) {
                    SharedPreferences.Editor editor = HttpService.getInstance().getSharedPreferences().edit();
                    editor.putString("DRAWER_AD_JSON", new Gson().toJson(HomePagerActivity.this.homePageData.getDrawerAd()));
                    editor.apply();
                    createDrawerBannerAd();
                }
                if (tabAdapter != null) {
                    tabAdapter.setHomePageData(HomePagerActivity.this.homePageData);
                    tabAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
        // Runs right away, without waiting for either request above.
        updateCartBadge();
    }

    /**
     * Only a strictly higher server version prompts. The forced dialog can't be dismissed by back
     * or by an outside touch. It never sets versionCheckTime, so it returns on every resume, in
     * place of the one shown before.
     */
    private void showNewVersionMessage(int currentVersionCode, Version version) {
        // The server version must be a numeric string; otherwise parseInt throws inside the
        // callback.
        int newVersionCode = Integer.parseInt(version.getVersion());
        if (newVersionCode > currentVersionCode) {
            if (version.isForceUpgrade()) {
                // A reply arriving after the activity started finishing shows nothing.
                if (isFinishing()) {
                    Log.d(getTagName(), "Activity is Finishing.... NOT SHOWING NEW VERSION DIALOG");
                    return;
                }
                // A dialog left from an earlier resume is dismissed before the field takes the new
                // one.
                if (forceUpgradeDialog != null) {
                    forceUpgradeDialog.dismiss();
                }
                final Dialog dialog = new android.app.Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                forceUpgradeDialog = dialog;
                dialog.setTitle("");
                dialog.setContentView(R.layout.dialog_force_upgrade);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
                dialog.show();
                final View updateButton = dialog.findViewById(R.id.updateApp);
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the listing in the store app, falling back to the web listing when
                        // no activity handles the market scheme.
                        Uri uri = Uri.parse("market://details?id=com.cilory.app");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.cilory.app")));
                        }
                    }
                });
            } else {
                // Shown until dismissed
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "New version available.", Snackbar.LENGTH_INDEFINITE)
                            .setActionTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.snackbar_action))
                            .setAction("UPDATE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri uri = Uri.parse("market://details?id=com.cilory.app");
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    try {
                                        startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=com.cilory.app")));
                                    }
                                }
                            });
                snackbar.addCallback(new Snackbar.Callback(){
                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                        // Next check is now plus 30 × 60 × 1000 = 1,800,000 ms, so the snackbar
                        // comes back no sooner than the first resume 30 minutes later.
                        long nextCheck = System.currentTimeMillis() + (30 * 60 * 1000);
                        SharedPreferences.Editor editor = HttpService.getInstance().getSharedPreferences().edit();
                        editor.putLong("versionCheckTime", nextCheck);
                        editor.apply();
                    }
                });
                snackbar.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the forced dialog's window does not outlive the activity.
        if (forceUpgradeDialog != null) {
            forceUpgradeDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_home_pager;
    }
}
