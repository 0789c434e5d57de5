/*
 * Wraps the app's calls to the storefront server behind one eagerly created singleton and keeps
 * the app's small persistent state in one private SharedPreferences file. Three Retrofit adapters
 * share one OkHttp client. Its interceptors replay the stored cookies and app headers on each
 * request and save any Set-Cookie headers from each response, so a session opened by a login call
 * is carried by later calls. Most public methods forward to the CiloryServices interface, while
 * the login-style methods chain a profile fetch, store the profile and link the push registration
 * before answering. setContext has to run before any request or preference access.
 */
package in.soldadex.cilory.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.soldadex.cilory.BuildConfig;
import in.soldadex.cilory.json.OrderReviewsResponse;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CustomerAddresses;
import in.soldadex.cilory.model.json.CustomerOrders;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.DeliveryProbability;
import in.soldadex.cilory.model.json.ExpectedDeliveryDateResponse;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.HomePageData;
import in.soldadex.cilory.model.json.LoginStatus;
import in.soldadex.cilory.model.json.OrderDetails;
import in.soldadex.cilory.model.json.PaymentOptionsResponse;
import in.soldadex.cilory.model.json.PincodeResponse;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.model.json.ProductCrossSellDetails;
import in.soldadex.cilory.model.json.ProductDetailResponse;
import in.soldadex.cilory.model.json.ProductListResponse;
import in.soldadex.cilory.model.json.ProductReviews;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.model.json.RequestOrderReturn;
import in.soldadex.cilory.model.json.SizeChart;
import in.soldadex.cilory.model.json.Suggestions;
import in.soldadex.cilory.model.json.Version;
import in.soldadex.cilory.model.json.Wallet;
import in.soldadex.cilory.model.json.Wishlist;
import in.soldadex.cilory.model.xml.Prestashop;
import in.soldadex.cilory.util.AppConstants;
import in.soldadex.cilory.util.GeneralUtils;
import in.soldadex.cilory.util.StringResponseConverter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.SimpleXMLConverter;

/**
 * Only one instance exists, and it is built during class initialization, before any Context is
 * available. The Context arrives later through setContext. From then on it is used by each
 * preference access, including the ones made inside the request interceptors.
 */
public class HttpService {

    /**
     * Set through setContext and null until then. getSharedPreferences and both interceptors
     * dereference it, so nothing here can run before it is set.
     */
    private Context context;
    private static HttpService instance = new HttpService();

    /**
     * The LruCache has no sizeOf override, so each entry counts as one and the limit is a number
     * of entries, not bytes. Only the category tree is stored, under the key Categories, for the
     * life of the process.
     */
    private LruCache<String,Object> cache = new LruCache<>(4*1024*1024);

    /**
     * Uses Retrofit's default converter, which turns JSON bodies into the model classes; most
     * calls go through this adapter.
     */
    private CiloryServices ciloryJsonServices;
    /**
     * Parses XML bodies with SimpleXMLConverter; used here only for the category tree.
     */
    private CiloryServices ciloryXmlServices;
    /**
     * Uses StringResponseConverter; used for the captcha call, whose body reaches the callback as
     * a String.
     */
    private CiloryServices ciloryStrServices;

    private HttpService() {
        OkHttpClient client = new OkHttpClient();

        // Restricts the client to HTTP/1.1, so no other protocol is negotiated with the server.
        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        // Interceptors run in the order added. This one runs first on the way out, adding the
        // stored cookies and the app identity headers before the request passes through the
        // cookie-saving interceptor below.
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();

                // Reads the cookie set that the second interceptor last stored. When none is
                // stored, the empty default set adds no Cookie header.
                HashSet<String> cookies = (HashSet<String>) (HttpService.getInstance()
                        .getSharedPreferences().getStringSet("PREFERENCE_COOKIES", new HashSet<String>()));
                for (String cookie : cookies) {
                    // Each stored cookie string goes out as its own Cookie header rather than
                    // being joined into one.
                    requestBuilder.addHeader("Cookie", cookie);
                    if (BuildConfig.DEBUG_MODE) Log.d(HttpService.class.getSimpleName(), "Adding Cookie Header: " + cookie);
                }

                // These three headers go on every request made through this client, with the
                // version fixed in the string literal.
                requestBuilder.addHeader("X-App", "StorefrontApp");
                requestBuilder.addHeader("X-App-Type", "Android");
                requestBuilder.addHeader("X-App-Version", "118");

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // Sees the response first on the way back. It replaces the stored cookie set only when the
        // response carries at least one Set-Cookie header, so responses without cookies leave the
        // stored session alone.
        client.interceptors().add(new Interceptor() {
            @Override
            @SuppressLint("ApplySharedPref")
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());

                if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                    // The new set replaces the old one entirely, so a cookie not repeated in this
                    // response is not sent again. Each raw Set-Cookie value is stored as received
                    // and later sent back in a Cookie header unchanged.
                    HashSet<String> cookies = new HashSet<>(originalResponse.headers("Set-Cookie"));
                    if (BuildConfig.DEBUG_MODE) Log.d(HttpService.class.getSimpleName(), "Recieved cookies: " + cookies);
                    // commit writes before returning, so a request started after this response has
                    // been handed back reads the new cookies.
                    HttpService.getInstance().getSharedPreferences().edit()
                            .putStringSet("PREFERENCE_COOKIES", cookies)
                            .commit();    // written synchronously
                }

                return originalResponse;
            }
        });

        // One OkClient backs all three adapters, so they share the interceptors and therefore the
        // cookie state.
        OkClient okClient = new OkClient(client);

        // Rest Adapter for Json Responses
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(BuildConfig.DEBUG_MODE ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setEndpoint(BuildConfig.STOREFRONT_URL)
                .setClient(okClient)
                .build();
        ciloryJsonServices = restAdapter.create(CiloryServices.class);

        // Rest Adapter fro XML Responses
        restAdapter = new RestAdapter.Builder()
                .setLogLevel(BuildConfig.DEBUG_MODE ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setClient(okClient)
                .setEndpoint(BuildConfig.STOREFRONT_URL)
                .setConverter(new SimpleXMLConverter())
                .build();
        ciloryXmlServices = restAdapter.create(CiloryServices.class);

        // Rest Adapter fro Responses that need custom parsing
        restAdapter = new RestAdapter.Builder()
                .setLogLevel(BuildConfig.DEBUG_MODE ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setClient(okClient)
                .setEndpoint(BuildConfig.STOREFRONT_URL)
                .setConverter(new StringResponseConverter())
                .build();
        ciloryStrServices = restAdapter.create(CiloryServices.class);
    }

    /**
     * Builds an adapter with full logging but without the shared OkHttp client. Requests made
     * through it skip the cookie and header interceptors.
     */
    private CiloryServices getCiloryJsonServicesWithLoggingEnabled() {
        // Rest Adapter for Json Responses
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(BuildConfig.STOREFRONT_URL)
                .build();
        return restAdapter.create(CiloryServices.class);
    }

    /**
     * Same as the JSON variant but with the XML converter. It also leaves out the shared client
     * and its interceptors.
     */
    private CiloryServices getCiloryXmlServicesWithLoggingEnabled() {
        // Rest Adapter fro XML Responses
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(BuildConfig.STOREFRONT_URL)
                .setConverter(new SimpleXMLConverter())
                .build();
        return restAdapter.create(CiloryServices.class);
    }

    public static HttpService getInstance() {
        return instance;
    }

    /**
     * Every value this class stores lives in this one private preferences file, which is reached
     * through the Context set by setContext.
     */
    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("in.soldadex.cilory.preferences", Context.MODE_PRIVATE);
    }

    /**
     * Stores the profile as JSON under AppCustomer and tags Crashlytics with the customer
     * identifier. A profile with neither email nor mobile counts as logged out and removes the
     * stored copy instead.
     */
    private void saveCustomerProfile(CustomerProfile customerProfile) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        if (customerProfile.getEmail() == null && customerProfile.getMobile() == null) {
            // Only the profile is removed. The session cookies stay, so later requests still carry
            // them.
            editor.remove("AppCustomer").apply();
            // DONT remove cookies here!
        } else {
            editor.putString("AppCustomer", gson.toJson(customerProfile)).apply();
            // Reads the profile back from preferences rather than using the argument. apply has
            // already updated the in-memory preferences, so this read sees the value just written.
            setCrashlyticsUserData(getAppCustomer());
        }
    }

    /**
     * Sets the Crashlytics user id only for a customer GeneralUtils accepts as valid; otherwise
     * the previously set id stays.
     */
    private void setCrashlyticsUserData(CustomerProfile customer) {
        if(GeneralUtils.isValidCustomer(customer)) {
            FirebaseCrashlytics.getInstance().setUserId(customer.getIdentifier());
        }
    }

    /**
     * Links the stored push registration id to the logged-in customer. It does nothing without a
     * valid stored customer or a registration id. Its result is ignored apart from printing the
     * stack trace of a failure.
     */
    private void syncDeviceWithCustomer() {
        final CustomerProfile customerProfile = getAppCustomer();
        if (GeneralUtils.isValidCustomer(customerProfile)) {
            // A missing registration_id reads as an empty string, which skips the call below.
            String registrationId = getSharedPreferences().getString("registration_id","");
            if(!registrationId.isEmpty()) {
                String clientId = customerProfile.getIdentifier();
                ciloryJsonServices.updateDeviceWithClientId(registrationId,
                        clientId,
                        System.currentTimeMillis(),
                        new Callback<retrofit.client.Response>() {
                            @Override
                            public void success(retrofit.client.Response response, retrofit.client.Response response2) {
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                error.printStackTrace();
                            }
                        });
            }
        }
    }

    /**
     * Returns the stored customer, or null when none is stored or the stored JSON cannot be read.
     */
    public CustomerProfile getAppCustomer() {

        try {
            SharedPreferences preferences = getSharedPreferences();
            String customerJson = preferences.getString("AppCustomer", "");
            // An empty value means no customer is stored. This log line is written regardless of
            // DEBUG_MODE.
            if (customerJson.isEmpty()) {
                Log.d(HttpService.class.getSimpleName(), "customer NOT found");
                return null;
            }
            Gson gson = new Gson();
            CustomerProfile customerProfile = gson.fromJson(customerJson, CustomerProfile.class);
            return customerProfile;
        } catch (Exception ignore) {
            // A stored value that cannot be parsed resets the session state. The profile, cookies,
            // recent searches, recently viewed products and visit counters are all removed, and
            // the Crashlytics user id is cleared. The method then returns null as if no one were
            // logged in.
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.remove("AppCustomer");
            editor.remove("PREFERENCE_COOKIES");
            editor.remove("PREFERENCE_RECENT_SEARCH_TERMS");
            editor.remove("RecentlyViewedProducts");
            editor.remove("visited");
            editor.remove("vcnt3");
            editor.remove("vcnt3_date");
            editor.apply();
            FirebaseCrashlytics.getInstance().setUserId("");
            return null;
        }
    }

    /**
     * Fetches the listed store settings in one call and copies each returned key and value into
     * preferences, where getConfiguration reads them.
     */
    public void getConfigurations() {
        // The keys are joined with a vertical bar into one parameter. A new setting needs its key
        // added here before getConfiguration can return anything for it.
        String httpParams = "PS_SHOP_ENABLE|"+
                "PS_GIFT_WRAPPING|"+
                "PS_GIFT_WRAPPING_PRICE|"+
                "PS_SHIPPING_FREE_PRICE|"+
                "PS_SHIPPING_FEE|"+
                "PS_SHOP_EMAIL|"+
                "PS_SHOP_PHONE|"+
                "ZOPIM_CHAT_CONFIG|"+
                "REPEAT_VISITS_COUNT|"+
                "REPEAT_VISITS_MONTHS|"+
                "SHOW_REFER_AND_EARN|"+
                "PS_ORDER_RETURN_NB_DAYS|"+
                "SITE_SHARE_MSG|"+
                "RAZORPAY_KEY_ID|"+
                "WHATSAPP_CHAT|"+
                "WHATSAPP_PHONE|"+
                "COD_FEE";

        // A failure is ignored, so values saved by an earlier successful call stay in use.
        ciloryJsonServices.getConfigurations(httpParams, new Callback<Map<String, String>>() {
            @Override
            public void success(Map<String, String> stringStringMap, retrofit.client.Response response) {
                SharedPreferences.Editor editor = getSharedPreferences().edit();

                // Each returned entry is saved under the same key the server used, so
                // getConfiguration looks settings up by those names.
                Iterator it = stringStringMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
                    editor.putString(pair.getKey(), pair.getValue());
                    editor.apply();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Returns the value saved by getConfigurations, or an empty string when that key has never
     * been fetched.
     */
    public String getConfiguration(String configuration) {
        return getSharedPreferences().getString(configuration, "");
    }

    public void migrate(String email,String mobile,String password,String fbId,Callback<GenericResponse> callback) {
        ciloryJsonServices.migrate(email, mobile, password, fbId, callback);
    }

    public void checkVersion(int versionCode, Callback<Version> callback) {
        ciloryJsonServices.checkVersion(versionCode, callback);
    }

    public void registerDevice(String appName,
                               String appVersion,
                               String deviceUid,
                               String deviceToken,
                               String deviceModel,
                               String deviceVersion,
                               Callback<retrofit.client.Response> callback) {
        // Passes the device details through and appends the current time as the last argument.
        ciloryJsonServices.registerDevice(appName,
                appVersion,
                deviceUid,
                deviceToken,
                deviceModel,
                deviceVersion,
                System.currentTimeMillis(),
                callback);
    }

    /**
     * Answers from the stored copy first, then refreshes it from the network. With a stored copy,
     * the callback gets success at once with a null Response, and the fresh data only replaces the
     * stored JSON for the next call. Without one, the callback gets the network result. A network
     * failure reaches the callback in both cases, so a caller can see success followed by failure.
     */
    public void getHomePageData(final Callback<HomePageData> callback) {
        // The null default, checked with TextUtils.isEmpty, treats a missing key and an empty
        // string alike.
        final String jsonData = getInstance().getSharedPreferences().getString("PREFERENCE_HOMEPAGE_DATA", null);
        if(!TextUtils.isEmpty(jsonData)) {
            callback.success(new Gson().fromJson(jsonData,HomePageData.class),null);
        }
        ciloryJsonServices.getHomePageData(new Callback<HomePageData>() {
            @Override
            public void success(HomePageData homePageData, retrofit.client.Response response) {
                Gson gson = new Gson();
                String newJsonData = gson.toJson(homePageData);
                // Saved on every successful fetch, so the next call starts from this result.
                getInstance().getSharedPreferences().edit().putString("PREFERENCE_HOMEPAGE_DATA",newJsonData).apply();
                // only answer here when no cached data was delivered before
                if(TextUtils.isEmpty(jsonData)) {
                    callback.success(homePageData,response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Counts visits that start more than a day after the last recorded one and reports whether
     * that count exceeds REPEAT_VISITS_COUNT. Calling it has side effects: a counted visit
     * increments vcnt3 and resets both stored times.
     */
    public boolean isReturningVisitor() {
        long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences preferences = HttpService.getInstance().getSharedPreferences();

        long visitedTimeMillis = preferences.getLong("visited",0);
        // TimeUnit.convert truncates toward zero, so 47 hours since the last visit gives 1 day and
        // 49 hours gives 2.
        long timeInterval = TimeUnit.DAYS.convert((currentTimeMillis - visitedTimeMillis), TimeUnit.MILLISECONDS);
        // A visit counts when no visit is recorded or the truncated interval is 2 days or more.
        // For example, 36 hours later gives 1 and is not counted, while 50 hours later gives 2 and
        // is.
        boolean isReturningVisit = (!(visitedTimeMillis > 0) || !(timeInterval <= 1));

        long visitCount = 0;
        if (isReturningVisit) {
            // A missing or non-positive stored count restarts at 1, so the first counted visit
            // stores 1.
            visitCount = preferences.getLong("vcnt3",0);
            if(visitCount > 0) {
                visitCount += 1;
            } else {
                visitCount = 1;
            }
            // Three separate editors each apply one key. vcnt3_date marks when the count last
            // moved and drives its expiry in expireKeysIfNeeded.
            preferences.edit().putLong("vcnt3",visitCount).apply();
            preferences.edit().putLong("vcnt3_date",System.currentTimeMillis()).apply();
            preferences.edit().putLong("visited",System.currentTimeMillis()).apply();
        } else {
            // A visit within the window changes nothing stored, but the reported count is still at
            // least 1.
            visitCount = preferences.getLong("vcnt3",0);
            if(visitCount <= 0) {
                visitCount = 1;
            }
        }
        // the configuration values are stored as strings
        long repeatVisitsCount = 10;
        try {
            repeatVisitsCount = Long.parseLong(preferences.getString("REPEAT_VISITS_COUNT", "10").trim());
        } catch (Exception ignore) {
            // keep the default when the value is missing or not a number
        }
        // Example: with the default threshold of 10, a stored count of 10 becomes 11 on the next
        // counted visit and the method returns true.
        return (visitCount > repeatVisitsCount);
    }

    /**
     * Clears the visit-tracking keys once they are old. visited goes after more than one whole
     * day, and the counter with its date goes after REPEAT_VISITS_MONTHS times thirty days.
     */
    public void expireKeysIfNeeded() {
        long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences preferences = HttpService.getInstance().getSharedPreferences();

        long lastVisited = preferences.getLong("visited",0);
        // With no visited key, lastVisited is 0, so the interval is huge and the removal below
        // runs on a key that is already absent.
        long timeInterval = TimeUnit.DAYS.convert((currentTimeMillis - lastVisited), TimeUnit.MILLISECONDS);

        //Clean visit count preferences if we are into a new day
        if(timeInterval > 1) {
            // Once visited is removed, isReturningVisitor counts the next call as a new visit.
            preferences.edit().remove("visited").apply();
        }

        long vcnt3Date = preferences.getLong("vcnt3_date",0);
        timeInterval = TimeUnit.DAYS.convert((currentTimeMillis - vcnt3Date), TimeUnit.MILLISECONDS);
        // the configuration values are stored as strings
        long repeat_visits_months = 6;
        try {
            repeat_visits_months = Long.parseLong(preferences.getString("REPEAT_VISITS_MONTHS", "6").trim());
        } catch (Exception ignore) {
            // keep the default when the value is missing or not a number
        }
        // Months are taken as 30 days. The default of 6 allows 180 whole days, so the count is
        // dropped once 181 whole days have passed since it last changed.
        if(timeInterval > (repeat_visits_months * 30)) {
            preferences.edit().remove("vcnt3").apply();
            preferences.edit().remove("vcnt3_date").apply();
        }
    }

    // **************************** CUSTOMER *****************************

    public void softRegister(String mobile,Callback<GenericResponse> callback) {
        ciloryJsonServices.softRegister(mobile, callback);
    }

    public void verifyMobileAuth(String token, String mobile_number, final Callback<GenericResponse> callback) {
        // For a server answer without errors, a new customer gets the answer straight away with no
        // profile fetched. An existing customer gets it only after the profile is fetched, stored
        // and linked to the push registration.
        ciloryJsonServices.verifyMobileAuth(token, mobile_number, new Callback<GenericResponse>() {
            @Override
            public void success(final GenericResponse genericResponse, final retrofit.client.Response response) {
                // Save Customer After register/login
                if (genericResponse.getErrors().isEmpty()) {
                    if (genericResponse.isNewCustomer()) {
                        callback.success(genericResponse, response);
                    } else {
                        // The callback then receives this profile call's Response rather than the
                        // verification one, because the inner parameter hides the outer name.
                        ciloryJsonServices.getCustomerProfile(System.currentTimeMillis(),new Callback<CustomerProfile>() {
                            @Override
                            public void success(CustomerProfile customerProfile, retrofit.client.Response response) {
                                saveCustomerProfile(customerProfile);
                                syncDeviceWithCustomer();
                                callback.success(genericResponse, response);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // When only the profile fetch fails, the caller sees a failure
                                // even though the verification answer had no errors. Any cookie
                                // that answer set has already been stored by the interceptor.
                                callback.failure(error);
                            }
                        });
                    }
                } else {
                    callback.success(genericResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void verifyMobile(String mobile,String token,String password,final Callback<GenericResponse> callback) {
        // An error-free answer triggers the profile fetch, storage and device sync, and only then
        // the callback with the profile call's Response. An answer with errors goes back
        // unchanged.
        ciloryJsonServices.verifyMobile(mobile, token, password, new Callback<GenericResponse>() {
            @Override
            public void success(final GenericResponse genericResponse, final retrofit.client.Response response) {

                // Save Customer After register/login
                if (genericResponse.getErrors().isEmpty()) {
                    ciloryJsonServices.getCustomerProfile(System.currentTimeMillis(),new Callback<CustomerProfile>() {
                        @Override
                        public void success(CustomerProfile customerProfile, retrofit.client.Response response2) {
                            saveCustomerProfile(customerProfile);
                            syncDeviceWithCustomer();
                            callback.success(genericResponse, response2);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            callback.failure(error);
                        }
                    });
                } else {
                    callback.success(genericResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void loginNew(String username,String password,String captcha,String otp,int otpLogin,final Callback<GenericResponse> callback) {
        // Same chain as the mobile verification. The captcha, OTP and otpLogin flag are passed
        // through unchanged, and an error-free answer is followed by the profile fetch, storage
        // and device sync before the callback runs.
        ciloryJsonServices.loginNew(username, password, captcha, otp, otpLogin, new Callback<GenericResponse>() {
            @Override
            public void success(final GenericResponse genericResponse, final retrofit.client.Response response) {
                // Save Customer After register/login
                if (genericResponse.getErrors().isEmpty()) {
                    ciloryJsonServices.getCustomerProfile(System.currentTimeMillis(), new Callback<CustomerProfile>() {
                        @Override
                        public void success(CustomerProfile customerProfile, retrofit.client.Response response1) {
                            saveCustomerProfile(customerProfile);
                            syncDeviceWithCustomer();
                            callback.success(genericResponse, response1);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            callback.failure(error);
                        }
                    });
                } else {
                    callback.success(genericResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });

    }

    public void logout(Callback<GenericResponse> callback) {
        // Only forwards the call. The stored profile is left in preferences, and any cookies the
        // response sets replace the stored set through the interceptor.
        ciloryJsonServices.logout(System.currentTimeMillis(),callback);
    }

    public void changeMobile(String mobile,Callback<GenericResponse> callback) {
        ciloryJsonServices.changeMobile(mobile, callback);
    }

    public void updateCustomer(CustomerProfile profile,final Callback<GenericResponse> callback) {
        // After an error-free update, the profile is fetched again, so the stored copy and the
        // Crashlytics id follow what the server now returns.
        ciloryJsonServices.updateCustomer(profile, new Callback<GenericResponse>() {
            @Override
            public void success(final GenericResponse genericResponse, final retrofit.client.Response response) {
                // Save Customer After register/login
                if (genericResponse.getErrors().isEmpty()) {
                    ciloryJsonServices.getCustomerProfile(System.currentTimeMillis(),new Callback<CustomerProfile>() {
                        @Override
                        public void success(CustomerProfile customerProfile, retrofit.client.Response response2) {
                            saveCustomerProfile(customerProfile);
                            syncDeviceWithCustomer();
                            callback.success(genericResponse, response2);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            callback.failure(error);
                        }
                    });
                } else {
                    callback.success(genericResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void changePassword(String currentPasswd,String newPasswd,String confirmationPasswd,Callback<GenericResponse> callback) {
        ciloryJsonServices.changePassword(currentPasswd, newPasswd, confirmationPasswd, callback);
    }

    public void forgotPassword(String email,Callback<GenericResponse> callback) {
        ciloryJsonServices.forgotPassword(email, callback);
    }

    public void verifyForgotOtp(String email,String otp,Callback<GenericResponse> callback) {
        ciloryJsonServices.verifyForgotOtp(email, otp, callback);
    }

    public void resetPassword(String emailOrMobile,String password,String token,final Callback<GenericResponse> callback) {
        // An error-free reset is handled like a login: the profile is fetched, stored and linked
        // to the device before the callback runs.
        ciloryJsonServices.resetPassword(emailOrMobile, password, token, new Callback<GenericResponse>() {
            @Override
            public void success(final GenericResponse genericResponse, final retrofit.client.Response response) {
                // Save Customer After register/login
                if (genericResponse.getErrors().isEmpty()) {
                    ciloryJsonServices.getCustomerProfile(System.currentTimeMillis(),new Callback<CustomerProfile>() {
                        @Override
                        public void success(CustomerProfile customerProfile, retrofit.client.Response response2) {
                            saveCustomerProfile(customerProfile);
                            syncDeviceWithCustomer();
                            callback.success(genericResponse, response2);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            callback.failure(error);
                        }
                    });
                } else {
                    callback.success(genericResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void loginStatus(String email, Callback<LoginStatus> callback) {
        ciloryJsonServices.loginStatus(email,1,callback);
    }

    public void registerCustomerNew(String mobile, String name, String email, String password, boolean receiveUpdates, final Callback<GenericResponse> callback) {

        // Sends the fields as a raw map whose keys are the server's parameter names. The password
        // goes under passwd, and the opt-in flag is a Boolean under subscribe. An error-free
        // answer then runs the same profile fetch and device sync as a login.
        Map options = new HashMap();
        options.put("mobile",mobile);
        options.put("name",name);
        options.put("email",email);
        options.put("passwd",password);
        options.put("subscribe",receiveUpdates);

        ciloryJsonServices.registerCustomerNew(options, new Callback<GenericResponse>() {
            @Override
            public void success(final GenericResponse genericResponse, final retrofit.client.Response response) {
                // Save Customer After register/login
                if (genericResponse.getErrors().isEmpty()) {
                    ciloryJsonServices.getCustomerProfile(System.currentTimeMillis(),new Callback<CustomerProfile>() {
                        @Override
                        public void success(CustomerProfile customerProfile, retrofit.client.Response response2) {
                            saveCustomerProfile(customerProfile);
                            syncDeviceWithCustomer();
                            callback.success(genericResponse, response2);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            callback.failure(error);
                        }
                    });
                } else {
                    callback.success(genericResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void verifyTransferOTP(int accountId,String otp,Callback<GenericResponse> callback) {
        ciloryJsonServices.verifyTransferOTP(accountId, otp, callback);
    }

    public void getWishListProducts(Callback<Wishlist> callback) {
        ciloryJsonServices.getWishlistProducts(1,callback);
    }

    public void addRemoveFromWishList(int productId, int delete,Callback<GenericResponse> callback) {

        // Sends the product id and the delete flag exactly as given, in one map, for both adding
        // and removing.
        Map options = new HashMap();
        options.put("id_product",productId);
        options.put("delete",delete);

        ciloryJsonServices.addRemoveFromWishList(options,callback);
    }

    public void getReferralUrl(Callback<GenericResponse> genericResponseCallback) {
        ciloryJsonServices.getReferralUrl(genericResponseCallback);
    }

    public void getCustomerWallet(Callback<Wallet> callback) {
        ciloryJsonServices.getCustomerWallet(0, 1, callback);
    }

    public void updateCustomerWallet(int accountId,boolean submitTransfer,boolean submitAccount,
                                     String accountName,String accountNumber, String bankName,
                                     String ifscCode,String bankCity,Callback<GenericResponse> callback) {

        // The account fields and both submit flags go in one map. The flags are sent as Booleans
        // alongside the account fields.
        Map options = new HashMap();
        options.put("id_account",accountId);
        options.put("submitTransfer",submitTransfer);
        options.put("submitAccount",submitAccount);
        options.put("account_name",accountName);
        options.put("account_number",accountNumber);
        options.put("bank_name",bankName);
        options.put("ifsc_code",ifscCode);
        options.put("bank_city",bankCity);

        ciloryJsonServices.updateCustomerWallet(options,callback);
    }

    // **************************** ADDRESS *****************************

    public void getAllAddressesOfCustomer(int addressId,Callback<CustomerAddresses> callback) {
        ciloryJsonServices.getAllAddressesOfCustomer(addressId, callback);
    }

    public void addUpdateDeleteAddress(int addressId, int deleteFlagOfAddress,
                                       String firstName, String addressLine1,
                                       String pinCode, String city,
                                       int stateId, String phone,
                                       String alias, int isDefaultAddress,
                                       Callback<GenericResponse> callback) {

        // Every field goes in one map keyed by the server's names. That is why alias is sent as
        // type and isDefaultAddress as confirmed.
        Map options = new HashMap();
        options.put("id_address",addressId);
        options.put("delete",deleteFlagOfAddress);
        options.put("firstname",firstName);
        options.put("address1",addressLine1);
        options.put("postcode",pinCode);
        options.put("city",city);
        options.put("id_state",stateId);
        options.put("phone",phone);
        options.put("type",alias);
        options.put("confirmed",isDefaultAddress);

        ciloryJsonServices.addUpdateDeleteAddress(options, callback);
    }

    public void getCityByPincode(String pincode,Callback<PincodeResponse> callback) {
        ciloryJsonServices.getCityByPincode(pincode, callback);
    }

    // **************************** ORDERS *****************************

    public void getAllOrdersOfCustomer(int page,Callback<CustomerOrders> callback) {
        ciloryJsonServices.getAllOrdersOfCustomer(page, callback);
    }

    public void getOrderDetails(int orderId,Callback<OrderDetails> callback) {
        ciloryJsonServices.getOrderDetails(orderId, callback);
    }

    public void getOrderDeliveryProbability(int orderId,Callback<DeliveryProbability> callback) {
        ciloryJsonServices.getOrderDeliveryProbability(orderId, callback);
    }

    public void cancelOrder(int orderId,String refundOption,Callback<GenericResponse> callback) {
        ciloryJsonServices.cancelOrder(orderId, refundOption, callback);
    }

    public void requestReturnForItemsInOrder(RequestOrderReturn orderReturn,Callback<GenericResponse> callback) {
        ciloryJsonServices.requestReturnForItemsInOrder(orderReturn, callback);
    }

    // **************************** CAPTCHA *****************************

    public void getCaptcha(Callback<String> callback) {
        // Uses the string adapter, so the captcha body reaches the callback as a String. The
        // current time is sent with each request, so consecutive requests never carry the same
        // argument.
        ciloryStrServices.getCaptcha(System.currentTimeMillis(), callback);
    }

    // **************************** PRODUCTS *****************************

    public void addToRecentlyViewedProducts(Product product) {
        // Puts a product at the front of the stored list unless a product with the same id is
        // already present. In that case nothing is written and the existing entry keeps its place.
        Gson gson = new Gson();
        List<Product> products = getRecentlyViewedProducts();
        boolean found = false;
        if(!products.isEmpty()) {
            for(Product viewed : products) {
                if(viewed.getId() == product.getId()) {
                    found = true;
                    break;
                }
            }
        }
        if(!found){
            if(products.size() >= AppConstants.RECENTLY_VIEWED_PRODUCTS_LIST_SIZE) {
                // The cut keeps the first nine entries whatever the constant holds, so the list
                // has at most ten after the new product is added. For example, a stored list of
                // ten becomes nine plus the new one.
                products = products.subList(0,9);
            }
            // Adding through the subList view writes into the backing list, but Gson serializes
            // the view, so only the kept entries and the new product are saved.
            products.add(0,product); //add recently viewed product to the 0th position;
            String json = gson.toJson(products);
            // Opens the same preferences file as getSharedPreferences, through the stored Context.
            SharedPreferences preferences = context.getSharedPreferences("in.soldadex.cilory.preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("RecentlyViewedProducts",json);
            editor.apply();
        }
    }

    /**
     * Returns an empty list when nothing is stored. Unreadable JSON removes the key and also
     * yields a new empty list.
     */
    public List<Product> getRecentlyViewedProducts() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("in.soldadex.cilory.preferences", Context.MODE_PRIVATE);
            String jsonStr = prefs.getString("RecentlyViewedProducts","");
            Gson gson = new Gson();
            List<Product> recentlyViewedProducts = new ArrayList<>();

            if(!jsonStr.isEmpty()) {
                Type listType = new TypeToken<List<Product>>(){}.getType();
                recentlyViewedProducts = gson.fromJson(jsonStr, listType);
            }

            return recentlyViewedProducts;

        } catch (Exception ignore) {
            getSharedPreferences().edit().remove("RecentlyViewedProducts").apply();
            return new ArrayList<>();
        }
    }

    /**
     * page is treated as an item offset except for the first call. A value of 1 stays page 1, and
     * any other value becomes 1 plus page divided by the page size. With a size of 60, offsets 60
     * and 120 map to pages 2 and 3.
     */
    public void getSearchResults(String searchString,String searchType,String searchValue,int page,Callback<ProductListResponse> callback) {
        int searchPageNumber = 1;
        if(page != 1) {
            searchPageNumber = 1 + (page / AppConstants.PRODUCT_LIST_PAGESIZE);
        }
        ciloryJsonServices.getSearchResults(searchString, searchType, searchValue, searchPageNumber, callback);
    }

    public void searchProductsByText(String searchText,Callback<Suggestions> callback) {
        ciloryJsonServices.searchProductsByText(searchText, callback);
    }

    public void getProductDetails(int productId,Callback<ProductDetailResponse> callback) {
        ciloryJsonServices.getProductDetails(productId, callback);
    }

    public void getAccessories(int productId,Callback<ProductCrossSellDetails> callback) {
        ciloryJsonServices.getAccessories(productId, callback);
    }

    public void getSimilarProducts(int productId,Callback<ProductCrossSellDetails> callback) {
        ciloryJsonServices.getSimilarProducts(productId, callback);
    }

    public void getSimilarColorProducts(int productId,Callback<ProductCrossSellDetails> callback) {
        ciloryJsonServices.getSimilarColorProducts(productId, callback);
    }

    public void getProductReviews(int productId,int page,Callback<ProductReviews> callback) {
        ciloryJsonServices.getProductReviews(productId, page, callback);
    }

    public void getSizeChart(int productId,Callback<SizeChart> callback) {
        ciloryJsonServices.getSizeChart(productId, callback);
    }

    public void getCustomerProductReview(int productId,Callback<GenericResponse> callback) {
        ciloryJsonServices.getCustomerProductReview(productId, callback);
    }

    public void submitProductRating(int productId,int rating,Callback<GenericResponse> callback) {
        ciloryJsonServices.submitProductRating(productId, rating, callback);
    }

    public void submitProductReview(int productId,String review,String title,String reviewImage,Callback<GenericResponse> callback) {
        ciloryJsonServices.submitProductReview(productId, review, title, reviewImage, callback);
    }

    public void getOrdersReviews(int page,Callback<OrderReviewsResponse> callback) {
        ciloryJsonServices.getOrdersReviews(page, callback);
    }

    public void getProductsByCategoryId(int categoryId,int page,String searchTag,String dpaids,Callback<ProductListResponse> callback) {

        // A non-empty tag is prefixed with an ampersand so it can be appended directly to the
        // query.
        String searchTags = TextUtils.isEmpty(searchTag) ? "" : "&"+searchTag;

        // Integer division maps the offset to a server page. An offset of 1 gives page 1 whenever
        // the page size is above 1.
        int pageNumber = 1+(page/AppConstants.PRODUCT_LIST_PAGESIZE); // We get 60 products in each subsequent page

        String httpParams;
        // The first request uses the full list endpoint, and only that request carries DPAIDS.
        // Later pages use the products-only endpoint.
        if(page == 1) {
            httpParams = "app/w/product-list?n=60&id_category="+categoryId+"&id_category_layered="+categoryId+"&p="+pageNumber+searchTags;
            if(!TextUtils.isEmpty(dpaids)) {
                httpParams = httpParams+"&DPAIDS="+dpaids;
            }
        } else {
            httpParams = "app/w/product-list-only-products?n=60&id_category="+categoryId+"&id_category_layered="+categoryId+"&p="+pageNumber+searchTags;
        }

        // Collapses runs of ampersands, so a tag that already starts with one leaves no empty
        // parameter. For example, &&color=red becomes &color=red.
        httpParams = httpParams.replaceAll("&+","&");

        // The whole relative path with its query string is passed as a single argument.
        ciloryJsonServices.getProductsByCategoryId(httpParams, callback);
    }

    // **************************** CART *****************************

    public void getCart(boolean isNew,final Callback<CartDetails> callback) {
        // Stores the customer type from each returned cart before handing the cart on, so other
        // code can read it from preferences without another fetch.
        ciloryJsonServices.getCart(isNew, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails cartDetails, retrofit.client.Response response) {
                getInstance().getSharedPreferences().edit()
                        .putInt("PREFERENCE_CUSTOMER_TYPE", cartDetails.getCustomerType()).apply();
                callback.success(cartDetails, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void updateCart(RequestCartUpdate requestCartUpdate,Callback<CartDetails> callback) {
        ciloryJsonServices.updateCart(requestCartUpdate, callback);
    }

    public void getPaymentOptions(Callback<PaymentOptionsResponse> callback) {
        ciloryJsonServices.getPaymentOptions(System.currentTimeMillis(), callback);
    }

    public void removeSavedCard(String token, String razorpayCustomerId, Callback<GenericResponse> callback) {
        ciloryJsonServices.removeSavedCard(token, razorpayCustomerId, callback);
    }

    // **************************** CATEGORIES *****************************

    public void getAllCategories(final Callback<Prestashop> callback) {

        // Serves the category tree from memory after the first successful fetch, with a null
        // Response on a cache hit. Failures are not cached, and calls made before the first answer
        // arrives each go to the network.
        Object categoryList = cache.get("Categories");
        if(categoryList == null) {
            ciloryXmlServices.getAllCategories(new Callback<Prestashop>() {
                @Override
                public void success(Prestashop prestashop, retrofit.client.Response response) {
                    cache.put("Categories", prestashop);
                    callback.success(prestashop, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(error);
                }
            });
        } else {
            callback.success((Prestashop) categoryList,null);
        }
    }

    // **************************** RECENT SEARCHES *****************************

    public List<String> getRecentSearchTerms() {
        // Reads the stored JSON list of recent terms. A missing or empty value gives a new empty
        // list.
        SharedPreferences prefs = getSharedPreferences();
        String jsonStr = prefs.getString("PREFERENCE_RECENT_SEARCH_TERMS", null);
        Gson gson = new Gson();
        List<String> recentlySearchedTerms = new ArrayList<>();
        if(!TextUtils.isEmpty(jsonStr)) {
            Type listType = new TypeToken<List<String>>(){}.getType();
            recentlySearchedTerms = gson.fromJson(jsonStr, listType);
        }
        return recentlySearchedTerms;
    }

    public void addRecentSearchTerm(String searchTerm) {
        // Null, empty and whitespace-only terms are ignored.
        if(!TextUtils.isEmpty(searchTerm) && !TextUtils.isEmpty(searchTerm.trim())) {
            Gson gson = new Gson();
            boolean wasSearched = false;
            List<String> recentSearchedTerms = getRecentSearchTerms();

            if(!recentSearchedTerms.isEmpty()) {
                for(String term : recentSearchedTerms) {
                    // Duplicates are matched ignoring case, so a term already in the list keeps
                    // its place and its original casing.
                    if(term.equalsIgnoreCase(searchTerm)) {
                        wasSearched = true;
                        break;
                    }
                }
            }

            if(!wasSearched){
                if(recentSearchedTerms.size() >= AppConstants.RECENT_SEARCH_TERMS_LIST_SIZE) {
                    // As with recently viewed products, the cut keeps nine terms, so the list
                    // holds at most ten once the new term is added at the front.
                    recentSearchedTerms = recentSearchedTerms.subList(0,9);
                }
                // The term is stored as given, without trimming.
                recentSearchedTerms.add(0,searchTerm); //add recently searched term to the 0th position;
                String json = gson.toJson(recentSearchedTerms);
                SharedPreferences preferences = getSharedPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PREFERENCE_RECENT_SEARCH_TERMS",json);
                editor.apply();
            }
        }
    }

    public void removeSearchTerm(int posToRemove) {
        List<String> recentlySearchedTerms = getRecentSearchTerms();
        // An empty list or a position at or past the end leaves the stored terms unchanged.
        if(recentlySearchedTerms.isEmpty() || posToRemove >= recentlySearchedTerms.size()) {
            return;
        }
        recentlySearchedTerms.remove(posToRemove);
        Gson gson = new Gson();
        String jsonList = gson.toJson(recentlySearchedTerms);
        getSharedPreferences().edit().putString("PREFERENCE_RECENT_SEARCH_TERMS", jsonList).apply();
    }

    // **************************** LOCATION *****************************

    public void getExpectedDeliveryDateByPincode(String pincode,boolean isCod,Callback<ExpectedDeliveryDateResponse> callback) {
        ciloryJsonServices.getExpectedDeliveryDateByPincode(pincode, isCod, callback);
    }

    /**
     * Must run before any other use of the instance. The stored Context then serves every
     * preference read until it is replaced.
     */
    public void setContext(Context context) {
        this.context = context;
    }

}
