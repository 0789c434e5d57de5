/*
 * Robolectric tests that drive the login, sign-up, password reset and account screens against the
 * test storefront server that AppHost boots. Each test types into views, clicks on visible text,
 * then checks screens, toasts, snackbars and the server's records of customers, OTPs, captchas and
 * sent messages. click performs the tap and lets AppHost settle pending work. AppHost.next gives
 * the screen an activity opened next. ShadowAnalytics stands in for FirebaseAnalytics and records
 * logged events by name; its static map is cleared in boot.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.soldadex.cilory.model.DrawerItem;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import storefront.Storefront;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The test server, used to read OTPs, captchas, the outbox and customer records.
     */
    private Storefront sf;

    @Before
    public void boot() {
        AppHost.boot();
        sf = AppHost.storefront();
        // events is static and shared by every test, so it is emptied before each one.
        ShadowAnalytics.events.clear();
    }

    @Test
    public void otpLoginStoresTheCustomerAndOpensTheLinkThatAskedForIt() {
        // As HomePagerActivity.loginBeforeDeeplink starts it for a guest's account link
        Intent link = new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class);
        // Started with a VIEW action and a link, the login screen carries that link on after
        // login; the home activity's intent is checked for it below.
        PhoneLoginActivity login = (PhoneLoginActivity) AppHost.launch(link.setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://www.storefront.example/identity")));
        type(login, R.id.emailOrMobile, "9876543210");
        click(login, "Continue");
        assertEquals(View.VISIBLE, login.findViewById(R.id.otpContainer).getVisibility());
        TextView resend = login.findViewById(R.id.resendOTPBtn);
        // The countdown starts at 30 s and may already read 29 after a tick, so either value is
        // accepted.
        assertTrue(resend.getText().toString().matches("Resend OTP in (29|30)s"));
        int sent = sf.outbox().size();
        // Clicking the running countdown must send nothing, so the outbox size stays unchanged.
        click(login, resend.getText().toString());
        assertEquals(sent, sf.outbox().size());
        // 31 s outlasts the 30 s countdown, so the button reads "Resend OTP" again and sends one
        // more message.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Resend OTP", resend.getText().toString());
        click(login, "Resend OTP");
        assertEquals(sent + 1, sf.outbox().size());

        // lastOtp reads the code the server last sent to that number.
        type(login, R.id.otp, sf.lastOtp("9876543210"));
        click(login, "Continue");
        // The customer is stored in HttpService before the next screen is checked.
        assertEquals("9876543210", HttpService.getInstance().getAppCustomer().getMobile());
        Activity home = AppHost.next(login);
        assertEquals("https://www.storefront.example/identity", home.getIntent().getDataString());
        Activity account = AppHost.next(home);
        assertEquals("Asha Verma", text(account, R.id.infoName));
        // Drawer items after the header views; subList(3, 9) takes items 3 to 8 (the end index is
        // excluded): wallet, wishlist, orders, the customer's name, addresses and logout.
        assertEquals(Arrays.asList("My Wallet", "My Wishlist", "My Orders", "Asha Verma", "My Addresses", "Logout"),
                drawerRows(account).subList(3, 9));
        // the session cookie every request now carries stays out of the device log
        for (String cookie : prefs().getStringSet("PREFERENCE_COOKIES", null))
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(cookie));
    }

    @Test
    public void passwordLoginWithCaptchaShowsTheServersErrorAndANewCaptcha() {
        PhoneLoginActivity login = launchLogin();
        click(login, "Use email instead");
        // The hint follows the email/mobile toggle, and toggling back restores the mobile hint.
        assertEquals("Enter email id", hint(login));
        click(login, "Use mobile number instead");
        assertEquals("Enter mobile number (10 digits)", hint(login));
        click(login, "Use email instead");
        type(login, R.id.emailOrMobile, "asha@example.com");
        click(login, "Continue");
        click(login, "Login with password");
        // Password mode hides the OTP container.
        assertEquals(View.GONE, login.findViewById(R.id.otpContainer).getVisibility());
        WebView captchaView = login.findViewById(R.id.captchaImageWebView);
        String first = sf.lastCaptcha();
        // The captcha is shown by loading HTML into a WebView, and that HTML must contain the
        // value the server issued.
        assertTrue(shadowOf(captchaView).getLastLoadDataWithBaseURL().data.contains(first));
        click(login, "New captcha");
        String second = sf.lastCaptcha();
        // New captcha fetches a different value and replaces the WebView content with it.
        assertNotEquals(first, second);
        assertTrue(shadowOf(captchaView).getLastLoadDataWithBaseURL().data.contains(second));

        type(login, R.id.txtPassword, "wrong");
        click(login, "Show");
        EditText password = login.findViewById(R.id.txtPassword);
        // Show removes the password mask and Hide puts it back.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, "Hide");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        type(login, R.id.captcha, second);
        click(login, "Continue");
        assertEquals("Wrong password", snackbar(login));
        // A failed attempt gets a fresh captcha from the server, and that new one is loaded.
        assertNotEquals(second, sf.lastCaptcha());
        assertTrue(shadowOf(captchaView).getLastLoadDataWithBaseURL().data.contains(sf.lastCaptcha()));
        // A failed login stores no customer.
        assertNull(HttpService.getInstance().getAppCustomer());

        // Switching to OTP and back shows the mode toggle works both ways before the right
        // password is tried.
        click(login, "Login with OTP");
        assertEquals(View.VISIBLE, login.findViewById(R.id.otpContainer).getVisibility());
        click(login, "Login with password");
        type(login, R.id.txtPassword, "asha@123");
        type(login, R.id.captcha, sf.lastCaptcha());
        click(login, "Continue");
        assertEquals("asha@example.com", HttpService.getInstance().getAppCustomer().getEmail());
        // A successful login finishes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void invalidIdsAreRefused() {
        PhoneLoginActivity login = launchLogin();
        type(login, R.id.emailOrMobile, "12345");
        click(login, "Continue");
        // "12345" is neither ten digits nor an email, so Continue is refused with this snackbar.
        CartTest.assertSnackbar(login, "Enter valid mobile number (10 digits) or email");
        // A random email is most likely unknown to the server, so the sign-up path opens with a
        // mobile field.
        type(login, R.id.emailOrMobile, "new" + new Random().nextInt(1000000) + "@example.com");
        click(login, "Continue");
        type(login, R.id.mobile, "12345");
        click(login, "Continue");
        // The mobile field checks for ten digits on its own and shows its own message.
        assertEquals("Enter valid 10-digit mobile number", snackbar(login));
    }

    @Test
    public void signUpWithANewEmailAsksForAMobileAndFromCheckoutEndsInTheCart() {
        // As CartActivity.proceedToCheckout does for a guest
        prefs().edit().putBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", true).apply();
        PhoneLoginActivity login = launchLogin();
        // Random ids make a clash with customers made by other tests unlikely.
        String email = "new" + new Random().nextInt(1000000) + "@example.com", mobile = newMobile();
        type(login, R.id.emailOrMobile, email);
        click(login, "Continue");
        // For an unknown email, the id field is relabelled "Email" and a mobile field appears.
        assertEquals("Email", hint(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.mobileInputLayout).getVisibility());
        type(login, R.id.mobile, mobile);
        click(login, "Continue");

        // The mobile is verified by OTP on the next screen, which shows the number.
        Activity otp = AppHost.next(login);
        assertEquals(mobile, text(otp, R.id.mobile));
        type(otp, R.id.otp, sf.lastOtp(mobile));
        click(otp, "Continue");
        Activity details = AppHost.next(otp);
        assertEquals(mobile, text(details, R.id.mobile));
        assertEquals(email, text(details, R.id.email));
        // Opting in to email updates also shows the password field.
        click(details, "Receive updates by email");
        assertEquals(View.VISIBLE, details.findViewById(R.id.pwdInputLayout).getVisibility());
        type(details, R.id.name, "Neha Rao");
        click(details, "Sign up");

        Storefront.Customer customer = sf.customer(mobile);
        // Name and email are compared as one string, so a failure shows both values.
        assertEquals("Neha Rao " + email, customer.fullname() + " " + customer.email);
        assertTrue(customer.subscribed);
        assertEquals(mobile, HttpService.getInstance().getAppCustomer().getMobile());
        // The shadow stores String.valueOf of the bundle, so the method parameter is checked as
        // text.
        assertEquals("Bundle[{method=cilory}]", ShadowAnalytics.events.get(FirebaseAnalytics.Event.SIGN_UP));
        Intent home = shadowOf(details).getNextStartedActivity();
        // From checkout, sign-up ends with a "/quick-order" link, and launching it opens
        // CartActivity.
        assertEquals("/quick-order", home.getData().getPath());
        // The default is true, so the check passes only if false was stored. Removing the key
        // would fail it.
        assertFalse(prefs().getBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", true));
        assertEquals(CartActivity.class.getName(), shadowOf(AppHost.launch(home)).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void directLoginFromCheckoutClearsTheCheckoutFlag() {
        prefs().edit().putBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", true).apply();
        PhoneLoginActivity login = launchLogin();
        type(login, R.id.emailOrMobile, "9123456780");
        click(login, "Continue");
        type(login, R.id.otp, sf.lastOtp("9123456780"));
        click(login, "Continue");
        assertTrue(login.isFinishing());
        // As in the sign-up path, the flag must be stored as false, not merely removed.
        assertFalse(prefs().getBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", true));
    }

    @Test
    public void legacyProfilesSignUpFacebookOrMigrate() throws Exception {
        PhoneLoginActivity login = launchLogin();
        type(login, R.id.emailOrMobile, "9988776655");
        click(login, "Continue");
        RecyclerView rows = login.findViewById(R.id.profilesRecyclerView);
        // The list is measured and laid out by hand so its rows exist as children that text and
        // click can find.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) texts.add(text(rows.getChildAt(i), R.id.email));
        // The two legacy profiles come first, then the two fixed options.
        assertEquals(Arrays.asList("meera.old@example.com", "meera.work@example.com", "Signup as new user",
                "I used Facebook to login at Storefront"), texts);

        // Signup as new user: soft-registered, the OTP screen opens
        click(login, "Signup as new user");
        click(login, "Continue");
        // Only the intent is checked; the OTP screen is not launched here.
        assertEquals(SignupOTPActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Facebook: the SDK's own login screen, then its result through the app's callback
        click(login, "I used Facebook to login at Storefront");
        click(login, "Continue");
        ShadowActivity.IntentForResult fb = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
        // The Facebook SDK's login request is read back from the intent, so a matching token
        // result can be built.
        Object request = fb.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token", "0000000000", "1234", Collections.singleton("email"), null, null, null, null, null, null);
        // LoginClient.Result.createTokenResult is called by reflection to build the success result
        // that the SDK's login screen would return.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) ReflectionHelpers.callStaticMethod(
                Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ReflectionHelpers.ClassParameter.from(request.getClass(), request), ReflectionHelpers.ClassParameter.from(AccessToken.class, token)));
        // Delivers that result to the login screen as the SDK's screen would.
        login.onActivityResult(fb.requestCode, Activity.RESULT_OK, data);
        // Polls for up to 300 × 50 ms = 15 s, idling the main looper each round, so the server's
        // reply to the token has time to arrive.
        for (int i = 0; i < 300 && snackbar(login).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // The token matches no customer, so the app asks the user to sign up.
        CartTest.assertSnackbar(login, "Can't login via Facebook. Please signup at Storefront");

        // Forgot on a profile still marked after Change and a new look-up: the OTP goes to the email typed for it
        click(login, "meera.work@example.com");
        // Change goes back to the id field. Looking up the same number again keeps the profile
        // picked before marked.
        click(login, "Change");
        type(login, R.id.emailOrMobile, "9988776655");
        click(login, "Continue");
        // Laid out again so the rebuilt rows exist before clicking "Forgot?".
        rows.layout(0, 0, 1000, 2000);
        click(login, "Forgot?");
        AlertDialog forgot = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) forgot.findViewById(R.id.forgotEmailText)).setText("meera.work@example.com");
        // The dialog's positive button sends the reset OTP to the email typed in it.
        forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("OTP sent for password reset", ShadowToast.getTextOfLatestToast());
        // The next screen shows that email as the id being reset.
        assertEquals("meera.work@example.com", text(AppHost.next(login), R.id.emailOrMobileTxt));

        // A legacy profile with its password: migrated, verified by OTP, logged in
        click(login, "meera.old@example.com");
        rows.layout(0, 0, 1000, 2000);
        // Picking a legacy profile expands its password field, in row 0.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.passwordContainer).getVisibility());
        type(rows.getChildAt(0), R.id.txtPassword, "meera000");
        click(login, "Continue");
        // The wrong-password message names the profile's email.
        assertEquals("Wrong password for meera.old@example.com", snackbar(login));
        type(rows.getChildAt(0), R.id.txtPassword, "meera123");
        click(login, "Continue");
        Activity otp = AppHost.next(login);
        assertEquals("9988776655", text(otp, R.id.mobile));
        type(otp, R.id.otp, sf.lastOtp("9988776655"));
        click(otp, "Continue");
        // Migration creates a customer under the mobile, with the legacy profile's name.
        assertEquals("Meera Nair", sf.customer("9988776655").fullname());
        assertEquals("meera.old@example.com", HttpService.getInstance().getAppCustomer().getEmail());
        assertEquals(HomePagerActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordSetsANewPasswordAndLogsIn() {
        String mobile = signUp();
        // Removing the stored customer and cookies logs the app out, so the login screen starts
        // fresh.
        prefs().edit().remove("AppCustomer").remove("PREFERENCE_COOKIES").apply();
        PhoneLoginActivity login = launchLogin();
        type(login, R.id.emailOrMobile, mobile);
        click(login, "Continue");
        click(login, "Login with password");
        click(login, "Forgot password?");
        // The toast appears when the reset OTP is sent, before the next screen is checked.
        assertEquals("OTP sent for password reset", ShadowToast.getTextOfLatestToast());
        Activity forgot = AppHost.next(login);
        assertEquals(mobile, text(forgot, R.id.emailOrMobileTxt));
        type(forgot, R.id.otp, sf.lastOtp(mobile));
        click(forgot, "Verify");
        Activity reset = AppHost.next(forgot);
        type(reset, R.id.txtPassword, "second@123");
        click(reset, "Change password");
        assertEquals("Password updated successfully.", ShadowToast.getTextOfLatestToast());
        // The server's record now holds the new password.
        assertEquals("second@123", sf.customer(mobile).password);
        assertEquals(mobile, HttpService.getInstance().getAppCustomer().getMobile());
        assertEquals(HomePagerActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyPolicyAndTermsOpenTheShopsPages() throws Exception {
        PhoneLoginActivity login = launchLogin();
        click(login, "Privacy Policy");
        WebView page = AppHost.next(login).findViewById(R.id.webView);
        // Content pages are the shop's pages with mobile=1 appended.
        assertEquals(BuildConfig.STOREFRONT_URL + "/content/3-Privacy?mobile=1", shadowOf(page).getLastLoadedUrl());
        click(login, "Terms and Conditions");
        page = AppHost.next(login).findViewById(R.id.webView);
        assertEquals(BuildConfig.STOREFRONT_URL + "/content/2-Legal?mobile=1", shadowOf(page).getLastLoadedUrl());
        // Fetches the page from the test server. The \A delimiter makes next() return the whole
        // stream.
        try (Scanner served = new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream()).useDelimiter("\\A")) {
            assertTrue(served.next().contains("<h1>Legal</h1>"));
        }
    }

    @Test
    public void myAccountChangesInfoPasswordAndMobile() {
        String mobile = signUp();
        Storefront.Customer customer = sf.customer(mobile);
        Activity account = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class));
        // "Test Person" is the name signUp registered.
        assertEquals("Test Person", text(account, R.id.infoName));
        assertEquals(mobile, text(account, R.id.textMobileNo));
        type(account, R.id.infoName, "Tara Singh");
        String email = "tara" + new Random().nextInt(1000000) + "@example.com";
        type(account, R.id.infoEmail, email);
        click(account, "Update info");
        assertEquals("Info updated.", ShadowToast.getTextOfLatestToast());
        // The record fetched before the update reflects the change, so the server edits that same
        // object.
        assertEquals("Tara Singh " + email, customer.fullname() + " " + customer.email);

        // Relaunching reads the updated name back into the screen.
        account = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class));
        assertEquals("Tara Singh", text(account, R.id.infoName));
        // "first@123" is the password signUp set.
        type(account, R.id.currentPassword, "first@123");
        type(account, R.id.newPassword, "second@123");
        type(account, R.id.confirmPassword, "second@123");
        click(account, "Update password");
        assertEquals("Password updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("second@123", customer.password);

        account = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class));
        click(account, "Change");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String newMobile = newMobile();
        ((EditText) dialog.findViewById(R.id.newMobileNumber)).setText(newMobile);
        // The first positive click asks for an OTP while the dialog stays open with the message.
        // The second click confirms with the OTP and the password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Enter 4-digit OTP sent to " + newMobile, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        ((EditText) dialog.findViewById(R.id.otp)).setText(sf.lastOtp(newMobile));
        ((EditText) dialog.findViewById(R.id.passwd)).setText("second@123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Success shows a snackbar and updates the shown mobile.
        assertEquals("Mobile number changed", snackbar(account));
        assertEquals(newMobile, text(account, R.id.textMobileNo));
        assertEquals(newMobile, customer.mobile);
    }

    /** Signs a fresh customer up through the app's HttpService (the app is then logged in); returns the mobile. */
    private String signUp() {
        // Each call is settled before the next, because verification needs the sent OTP and
        // registration needs the verified mobile.
        String mobile = newMobile();
        HttpService service = HttpService.getInstance();
        // HttpService is given the application context before any call.
        service.setContext(RuntimeEnvironment.getApplication());
        service.softRegister(mobile, ignore());
        AppHost.settle();
        service.verifyMobileAuth(sf.lastOtp(mobile), mobile, ignore());
        AppHost.settle();
        // Registers with an empty email, no subscription and the password "first@123".
        service.registerCustomerNew(mobile, "Test Person", "", "first@123", false, ignore());
        AppHost.settle();
        return mobile;
    }

    private static SharedPreferences prefs() {
        // The app's preferences file, which holds the cookies, the stored customer and the
        // checkout flag.
        return RuntimeEnvironment.getApplication().getSharedPreferences("in.soldadex.cilory.preferences", Context.MODE_PRIVATE);
    }

    private static String newMobile() {
        // "7" followed by a nine-digit number from 100000000 to 999999999: nextInt giving 23
        // yields "7100000023", which is always ten digits.
        return "7" + (100000000 + new Random().nextInt(900000000));
    }

    private static Callback<GenericResponse> ignore() {
        return new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse response, Response raw) {
                // A call counts as successful only if the response lists no errors.
                assertEquals(Collections.emptyList(), response.getErrors());
            }

            @Override
            public void failure(RetrofitError error) {
                // Rethrows, so a failed request fails the test.
                throw error;
            }
        };
    }

    private static PhoneLoginActivity launchLogin() {
        return (PhoneLoginActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class));
    }

    private static String hint(Activity a) {
        return ((TextInputLayout) a.findViewById(R.id.emailOrMobileInputLayout)).getHint().toString();
    }

    private static List<String> drawerRows(Activity a) {
        ListView list = a.findViewById(R.id.drawer_listview);
        List<String> titles = new ArrayList<>();
        // Starts after the header views; every item is a DrawerItem.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            titles.add(((DrawerItem) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    private static void type(Activity a, int id, String text) {
        // Searches from the window's decor view, so any view in the activity's window can be typed
        // into.
        type(a.getWindow().getDecorView(), id, text);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the shown view with this text (or the list row holding it), as a user would, and waits. */
    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // A view with that text must be on screen. The loop below climbs to the nearest ancestor
        // with a click listener, stopping at a RecyclerView's direct child so a row is clicked
        // rather than the list.
        assertTrue("no view " + text, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
        // Settling lets the click's requests and screen changes finish before the next check.
        AppHost.settle();
    }

    private static View find(View v, String text) {
        // A depth-first search where the first match wins. contentEquals compares the exact text,
        // and isShown skips hidden views that carry the same text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The text of the snackbar on screen, once a replaced one has slid out (or "" when none). */
    private static String snackbar(Activity a) {
        // 500 ms lets a replaced snackbar slide out, so the text found belongs to the current one.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? "" : t.getText().toString();
    }

    /** Keeps the Firebase events the app logs, by name (declared in robolectric.properties, so all tests share one sandbox). */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowAnalytics {
        /**
         * Static, so every shadow instance shares one map. A later event with the same name
         * overwrites the earlier one.
         */
        static final java.util.Map<String, String> events = new java.util.HashMap<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            // String.valueOf(Bundle) gives "Bundle[{...}]", which is the form the tests compare
            // against.
            events.put(name, String.valueOf(params));
        }
    }
}
