/*
 * Runs a multi-step sign-in screen. The user enters a mobile number or email, continueLogin asks
 * the server for that id's status, and the reply picks the next step: an OTP or password form with
 * a captcha, a list of matching profiles to migrate, a mobile-number prompt for an unknown email,
 * or soft registration. The fields loginStatus, selectedAccountOptionIndex and signupCase carry
 * the current step between taps, and changeLogin resets all three. Network calls go through the
 * HttpService singleton, and each Retrofit callback hides the progress HUD before acting on the
 * reply. Facebook results come back through onActivityResult and the CallbackManager and end in
 * migrateUser.
 */
package in.soldadex.cilory;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import in.soldadex.cilory.adapters.UserProfilesAdapter;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.LoginStatus;
import in.soldadex.cilory.model.json.UserProfile;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PhoneLoginActivity extends BaseActivity {
    private TextInputLayout emailOrMobileInputLayout;
    private EditText emailOrMobile;
    private View mobileInputLayout;
    private EditText mobile;
    private View useEmailBtn;
    private View useMobileBtn;
    private TextView resendOTPBtn;
    private TextView forgotPwdBtn;
    private TextView showPwdBtn;
    private View changeBtn;

    private View passwordContainer;
    private View otpContainer;
    private View profilesContainer;

    private WebView captchaImageWebView;
    private EditText captcha;
    private EditText otp;
    private EditText txtPassword;

    /**
     * Server reply for the entered id; null means no status has been fetched yet, which is what
     * makes continueLogin fetch one.
     */
    private LoginStatus loginStatus;
    /**
     * Row picked in the profiles list, or -1 for none. Rows below the match count are real
     * profiles, and the two rows after them are the appended signup and Facebook options.
     */
    private int selectedAccountOptionIndex = -1;
    private UserProfilesAdapter userProfilesAdapter;
    private CallbackManager mCallbackManager;
    /**
     * Email of the profile whose forgot link was tapped, read by forgotPassword when it is called
     * with profilesContainer.
     */
    private String forgotEmail;
    /**
     * Password typed into a profile row of the list, used by migrateUser for the selected profile.
     */
    private String profilePassword;
    /**
     * True after an email had no account and no matching profiles, so the screen also asks for a
     * mobile number to register with.
     */
    private boolean signupCase;
    /**
     * True while the resend countdown runs; resendOTP returns early while it is set.
     */
    private boolean resendTimeRunning;

    /**
     * Sends id, password, captcha and OTP in one call; the server reply decides the outcome, and
     * on success the screen either forwards a pending deep link or closes.
     */
    private void login() {
        String mobileOrEmail = emailOrMobile.getText().toString();
        // Reads the separate mobile field only when it is showing and the screen is no longer in
        // signup mode.
        if (!signupCase && mobileInputLayout.getVisibility() == View.VISIBLE) {
            mobileOrEmail = mobile.getText().toString();
        }
        showProgressHUD(false);
        final String otpText = otp.getText().toString();
        // The flag sent with the request is 1 when the OTP form is showing and 0 otherwise, so the
        // visible form decides whether the OTP or the password is checked.
        final boolean otpContainerVisible = findViewById(R.id.otpContainer).getVisibility() == View.VISIBLE;
        HttpService.getInstance().loginNew(mobileOrEmail, txtPassword.getText().toString(), captcha.getText().toString(), otpText, otpContainerVisible ? 1 : 0, new Callback<GenericResponse>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                handleRetrofitError(error);
            }

            @Override
            public void success(GenericResponse genericResponse, Response response) {
                hideProgressHUD();
                if (!genericResponse.getErrors().isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_SHORT).show();
                    // A failed attempt uses up the captcha, so a fresh one is loaded for the next
                    // try.
                    getNewCaptcha(null);
                } else {
                    CustomerProfile customer = HttpService.getInstance().getAppCustomer();
                    if (GeneralUtils.isValidCustomer(customer)) {
                        String firstName = customer.getFirstname();
                        String lastName = customer.getLastname();
                        // With no usable last name, the first name is split on spaces. For
                        // example, "Asha Rani Devi" gives first "Asha" and last "Rani Devi", while
                        // "Asha" alone gives an empty last name, which is sent as null.
                        if (TextUtils.isEmpty(lastName) || TextUtils.isEmpty(lastName.trim())) {
                            String[] nameParts = firstName.split(" ");
                            firstName = nameParts[0];
                            lastName = TextUtils.join(" ", Arrays.copyOfRange(nameParts, 1, nameParts.length));
                        } else {
                            lastName = lastName.trim();
                        }

                        AppEventsLogger.setUserData(customer.getEmail(),
                                firstName.toLowerCase(),
                                TextUtils.isEmpty(lastName) ? null : lastName.toLowerCase(),
                                TextUtils.isEmpty(customer.getMobile()) ? null : "91" + customer.getMobile(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("method", "storefront");
                    getFirebaseAnalytics().setUserId(customer.getId());
                    getFirebaseAnalytics().logEvent("login", bundle);
                    // A login started from checkout returns to the cart, so the flag is cleared here.
                    HttpService.getInstance().getSharedPreferences().edit().putBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", false).apply();

                    // When the screen was opened with a data URI, that URI and action are passed
                    // on to the home screen with CLEAR_TOP so the link still opens after login;
                    // otherwise the screen just closes.
                    Intent intent = getIntent();
                    if (intent != null && intent.getData() != null && !TextUtils.isEmpty(intent.getData().toString())) {
                        Intent loginIntent = new Intent(PhoneLoginActivity.this, HomePagerActivity.class);
                        loginIntent.setData(intent.getData());
                        loginIntent.setAction(intent.getAction());
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(loginIntent);
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    private void loginWithFB() {
        // Logging out first drops any cached session, so the web-view dialog asks again and a
        // fresh token with the email permission is returned to the callback registered in
        // onCreate.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));

        Bundle bundle = new Bundle();
        bundle.putString("method", "facebook");
        getFirebaseAnalytics().logEvent("login", bundle);
    }

    /**
     * Links an existing profile or a Facebook account to the entered id. On success the flow
     * continues to the signup OTP screen and keeps the launch intent's data and action.
     */
    private void migrateUser(String fbUserId, String hash) {
        // In signup mode the mobile field holds the id to register; otherwise the main field does.
        String mobileOrEmail = (signupCase ? mobile : emailOrMobile).getText().toString();
        String password = profilePassword;
        // A given value (the Facebook email) is sent without password; otherwise the selected profile's hash is used
        if (!TextUtils.isEmpty(hash)) {
            password = null;
        } else {
            hash = loginStatus.getMatches().get(selectedAccountOptionIndex).getHash();
        }
        showProgressHUD(false);
        HttpService.getInstance().migrate(hash, mobileOrEmail, password, fbUserId, new Callback<GenericResponse>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                handleRetrofitError(error);
            }

            @Override
            public void success(GenericResponse genericResponse, Response response) {
                hideProgressHUD();
                if (!genericResponse.getErrors().isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent intent = getIntent();
                    Intent loginIntent = new Intent(PhoneLoginActivity.this, SignupOTPActivity.class);
                    loginIntent.setData(intent.getData());
                    loginIntent.setAction(intent.getAction());
                    startActivity(loginIntent);
                }
            }
        });
    }

    /**
     * Creates a minimal account for the id and moves to the OTP screen. With reloadStatus true the
     * cached status is cleared, so a later continueLogin fetches it again.
     */
    private void softRegister(String mobileOrEmail, boolean reloadStatus) {
        if (reloadStatus) {
            loginStatus = null;
        }
        showProgressHUD(false);
        HttpService.getInstance().softRegister(mobileOrEmail, new Callback<GenericResponse>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                handleRetrofitError(error);
            }

            @Override
            public void success(GenericResponse genericResponse, Response response) {
                hideProgressHUD();
                if (!genericResponse.getErrors().isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent intent = getIntent();
                    Intent loginIntent = new Intent(PhoneLoginActivity.this, SignupOTPActivity.class);
                    loginIntent.setData(intent.getData());
                    loginIntent.setAction(intent.getAction());
                    startActivity(loginIntent);
                }
            }
        });
    }

    /**
     * Counts down 30 seconds in 1-second ticks and greys out the resend button meanwhile; integer
     * division shows, for example, 29500 ms as "29s".
     */
    private void startResendOtpTimer() {
        new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendOTPBtn.setText("Resend OTP in " + millisUntilFinished/1000 + "s");
                resendOTPBtn.setTextColor(getResources().getColor(R.color.gray_light));
                resendTimeRunning = true;
            }

            @Override
            public void onFinish() {
                resendOTPBtn.setText("Resend OTP");
                resendOTPBtn.setTextColor(getResources().getColor(R.color.button_blue1));
                resendTimeRunning = false;
            }
        }.start();
    }

    /**
     * Returns the screen to its first step: the id field is enabled and empty, every step-specific
     * container is hidden, and the step state is reset. onBackPressed also calls it, with a null
     * view.
     */
    public void changeLogin(View view) {
        emailOrMobile.setEnabled(true);
        emailOrMobile.setText("");
        emailOrMobileInputLayout.setHint("Enter mobile number or email");
        useEmailBtn.setVisibility(View.VISIBLE);
        useMobileBtn.setVisibility(View.GONE);
        otpContainer.setVisibility(View.GONE);
        changeBtn.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.GONE);
        mobileInputLayout.setVisibility(View.GONE);
        profilesContainer.setVisibility(View.GONE);
        mobile.setEnabled(true);
        txtPassword.setText("");
        loginStatus = null;
        selectedAccountOptionIndex = -1;
        signupCase = false;
        unlockDrawer();
    }

    /**
     * Central step handler for the continue button. Which branch runs depends on
     * selectedAccountOptionIndex, whether loginStatus is set and on signupCase; each branch either
     * fetches status, logs in, migrates, registers or starts Facebook login.
     */
    public void continueLogin(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // In signup mode the id to check is the new mobile number; the email stays in the main
        // field.
        String mobileOrEmail = (signupCase ? mobile : emailOrMobile).getText().toString();
        boolean isPhone = GeneralUtils.isMobileNumber(mobileOrEmail);
        // Email validity is always taken from the main field, so in signup mode both the email and
        // the mobile number end up stored below.
        boolean isEmail = GeneralUtils.isEmail(emailOrMobile.getText().toString());

        Log.d(getTagName(), "loginName: " + mobileOrEmail);
        Log.d(getTagName(), "emailOrMobile: " + emailOrMobile.getText().toString());
        Log.d(getTagName(), "isPhone: " + isPhone + ", isEmail: " + isEmail);
        Log.d(getTagName(), "selectedAccountOptionIndex: " + selectedAccountOptionIndex);
        Log.d(getTagName(), "signupCase: " + signupCase);
        Log.d(getTagName(), "loginStatus is NULL: " + (loginStatus == null));

        // Signup mode needs a valid 10-digit mobile number, since the email alone found no
        // account.
        if (signupCase && !isPhone) {
            Snackbar.make(findViewById(android.R.id.content), "Enter valid 10-digit mobile number", Snackbar.LENGTH_SHORT).show();
            return;
        }

        if (!isPhone && !isEmail) {
            Snackbar.make(findViewById(android.R.id.content), "Enter valid mobile number (10 digits) or email", Snackbar.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences pref = HttpService.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        // Both stored ids are cleared first, so an id typed earlier cannot leak into this attempt;
        // only the ones that pass the checks above are written back.
        editor.remove("otp_loginid").remove("otp_loginemail").apply();
        if (isEmail) {
            editor.putString("otp_loginemail", emailOrMobile.getText().toString());
        }
        if (isPhone) {
            editor.putString("otp_loginid", mobileOrEmail);
        }
        editor.apply();

        // Status is fetched when nothing is selected and either none is cached or the signup
        // mobile number still has to be checked.
        if (selectedAccountOptionIndex == -1 && (loginStatus == null || signupCase)) {
            showProgressHUD(false);
            HttpService.getInstance().loginStatus(mobileOrEmail, new Callback<LoginStatus>() {
                @Override
                public void failure(RetrofitError error) {
                    hideProgressHUD();
                    handleRetrofitError(error);
                }

                @Override
                public void success(LoginStatus loginStatus, Response response) {
                    hideProgressHUD();
                    PhoneLoginActivity.this.loginStatus = loginStatus;
                    useEmailBtn.setVisibility(View.GONE);
                    useMobileBtn.setVisibility(View.GONE);
                    // FOUND means the id can log in directly, so the OTP form, resend countdown
                    // and captcha are shown and the id is locked until changeLogin runs.
                    if ("FOUND".equals(PhoneLoginActivity.this.loginStatus.getStatus())) {
                        emailOrMobile.setEnabled(false);
                        changeBtn.setVisibility(View.VISIBLE);
                        otpContainer.setVisibility(View.VISIBLE);
                        startResendOtpTimer();
                        getNewCaptcha(null);
                        lockDrawer();
                        // A signup mobile number that already has an account ends signup mode, so
                        // the next continue does a normal login with the now locked mobile field.
                        if (signupCase) {
                            signupCase = false;
                            mobile.setEnabled(false);
                        }
                    } else {
                        List<UserProfile> userProfiles = PhoneLoginActivity.this.loginStatus.getMatches();
                        if (!userProfiles.isEmpty()) {
                            emailOrMobile.setEnabled(false);
                            changeBtn.setVisibility(View.VISIBLE);
                            lockDrawer();
                            // The matches are copied before the two extra rows are appended, so
                            // loginStatus.getMatches().size() still counts only real profiles. For
                            // example, 2 matches give rows 0 and 1 for profiles, row 2 for signup
                            // and row 3 for Facebook.
                            userProfiles = new ArrayList<>(userProfiles);
                            UserProfile signupUserProfile = new UserProfile();
                            signupUserProfile.setEmail("Signup as new user");
                            userProfiles.add(signupUserProfile);
                            UserProfile fbUserProfile = new UserProfile();
                            fbUserProfile.setEmail("I used Facebook to login at Storefront");
                            userProfiles.add(fbUserProfile);
                            userProfilesAdapter.setUserProfiles(userProfiles);
                            userProfilesAdapter.setOnUserProfileClickListener(new UserProfilesAdapter.OnUserProfileClickListener() {
                                @Override
                                public void onClick(int position) {
                                    selectedAccountOptionIndex = position;
                                }
                            });
                            userProfilesAdapter.setOnUserProfileForgotClickListener(new UserProfilesAdapter.OnUserProfileForgotClickListener() {
                                @Override
                                public void onClick(String email) {
                                    forgotEmail = email;
                                    // profilesContainer is passed as the view so forgotPassword
                                    // uses forgotEmail instead of the typed id.
                                    forgotPassword(profilesContainer);
                                }
                            });
                            userProfilesAdapter.setOnUserProfilePasswordListener(new UserProfilesAdapter.OnUserProfilePasswordListener() {
                                @Override
                                public void onPassword(String password) {
                                    profilePassword = password;
                                }
                            });
                            userProfilesAdapter.notifyDataSetChanged();
                            profilesContainer.setVisibility(View.VISIBLE);
                        } else {
                            // An unknown mobile number is registered at once; an unknown email
                            // first needs a mobile number, so signup mode starts and the mobile
                            // field appears.
                            if (isPhone) {
                                softRegister(mobileOrEmail, true);
                            } else {
                                signupCase = true;
                                emailOrMobile.setEnabled(false);
                                emailOrMobileInputLayout.setHint("Email");
                                changeBtn.setVisibility(View.VISIBLE);
                                mobileInputLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
        } else if (selectedAccountOptionIndex == -1 && loginStatus != null && loginStatus.getMatches().isEmpty()) {
            Log.d(getTagName(), "do normal login");
            login();
        } else if (selectedAccountOptionIndex == -1 && loginStatus != null && !loginStatus.getMatches().isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), "Please select an option to continue", Snackbar.LENGTH_SHORT).show();
        } else if (selectedAccountOptionIndex < loginStatus.getMatches().size()) {
            Log.d(getTagName(), "migrate user");
            migrateUser(null, null);
        } else if (selectedAccountOptionIndex == loginStatus.getMatches().size()) {
            Log.d(getTagName(), "soft register");
            softRegister(mobileOrEmail, false);
        } else if (selectedAccountOptionIndex == loginStatus.getMatches().size() + 1) {
            Log.d(getTagName(), "login with FB");
            loginWithFB();
        }
    }

    /**
     * Asks the server to send a reset OTP. On success the id used is saved under
     * "otp_loginid_forgot" before the forgot-OTP screen opens.
     */
    public void forgotPassword(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        String mobileOrEmail;
        // The forgot link on a listed profile sets forgotEmail and calls here with the profiles'
        // container, so that email is used instead of the typed id.
        if (view == profilesContainer) {
            mobileOrEmail = forgotEmail;
        } else if (!signupCase && mobileInputLayout.getVisibility() == View.VISIBLE) {
            mobileOrEmail = mobile.getText().toString();
        } else {
            mobileOrEmail = emailOrMobile.getText().toString();
        }
        showProgressHUD(false);
        final String emailOrMobileStr = mobileOrEmail;
        HttpService.getInstance().forgotPassword(mobileOrEmail, new Callback<GenericResponse>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                handleRetrofitError(error);
            }

            @Override
            public void success(GenericResponse genericResponse, Response response) {
                hideProgressHUD();
                if (!genericResponse.getErrors().isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_SHORT).show();
                } else {
                    HttpService.getInstance().getSharedPreferences().edit().putString("otp_loginid_forgot", emailOrMobileStr).apply();
                    startActivity(new Intent(PhoneLoginActivity.this, ForgotOTPActivity.class));
                    Toast.makeText(PhoneLoginActivity.this, "OTP sent for password reset", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_phone_login;
    }

    /**
     * Fetches captcha markup and shows it in the WebView. The view argument is unused, so code can
     * call this with null.
     */
    public void getNewCaptcha(View view) {
        HttpService.getInstance().getCaptcha(new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                // The fragment is wrapped in a page with no margins and a fixed viewport, and an
                // exact width="150" height="50" attribute pair is enlarged to 200 by 70; markup
                // written in any other form is left as it is.
                String captchaHtml = "<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no'><style type='text/css'>html,body{margin:0;padding:0;background:#eee}</style></head><body>" +
                        s.replaceAll("width=\"150\" height=\"50\"", "width=\"200\" height=\"70\"") +
                        "</body></html>";
                Log.d(getTagName(), "captchaHtml: " + captchaHtml);
                captchaImageWebView.loadDataWithBaseURL(null, captchaHtml, "text/html", "UTF-8", null);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    /**
     * Forwards results to the Facebook CallbackManager; without this, the callback registered in
     * onCreate never fires.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The change button is visible only once the flow has moved past the first step, so back
        // returns to the first step instead of closing the screen.
        if (changeBtn.getVisibility() == View.VISIBLE) {
            changeLogin(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class flags are set before super.onCreate runs.
        setupAsChild = true;
        showMenuIcons = false;

        super.onCreate(savedInstanceState);

        emailOrMobileInputLayout = (TextInputLayout) findViewById(R.id.emailOrMobileInputLayout);
        emailOrMobile = (EditText) findViewById(R.id.emailOrMobile);
        mobileInputLayout = findViewById(R.id.mobileInputLayout);
        mobile = (EditText) findViewById(R.id.mobile);

        useEmailBtn = findViewById(R.id.useEmailBtn);
        useMobileBtn = findViewById(R.id.useMobileBtn);
        resendOTPBtn = (TextView) findViewById(R.id.resendOTPBtn);
        forgotPwdBtn = (TextView) findViewById(R.id.forgotPwdBtn);
        showPwdBtn = (TextView) findViewById(R.id.showPwdBtn);
        changeBtn = findViewById(R.id.changeBtn);

        passwordContainer = findViewById(R.id.passwordContainer);
        otpContainer = findViewById(R.id.otpContainer);
        profilesContainer = findViewById(R.id.profilesContainer);

        RecyclerView profilesRecyclerView = (RecyclerView) findViewById(R.id.profilesRecyclerView);
        profilesRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        // One adapter lives for the whole screen; continueLogin later replaces its rows and
        // listeners when matches arrive.
        profilesRecyclerView.setAdapter(userProfilesAdapter = new UserProfilesAdapter());

        otp = (EditText) findViewById(R.id.otp);

        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty password brings back the forgot link and resets the toggle to "Show"
                // with masking, so the label and masking stay in step when text is cleared.
                if (s.length() > 0) {
                    forgotPwdBtn.setVisibility(View.GONE);
                    showPwdBtn.setVisibility(View.VISIBLE);
                } else {
                    forgotPwdBtn.setVisibility(View.VISIBLE);
                    showPwdBtn.setVisibility(View.GONE);
                    showPwdBtn.setText("Show");
                    txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        captcha = (EditText) findViewById(R.id.captcha);

        captchaImageWebView = (WebView) findViewById(R.id.captchaImageWebView);
        // The HUD is shown while the captcha page loads and hidden when loading finishes.
        captchaImageWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressHUD();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressHUD(true);
                super.onPageStarted(view, url, favicon);
            }
        });
        captchaImageWebView.setWebChromeClient(new WebChromeClient());

        mCallbackManager = CallbackManager.Factory.create();
        // After a successful Facebook login, a Graph "me" request fetches the user's id and email
        // and hands them to migrateUser.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(getTagName(), "FB login successful: " + loginResult.toString());
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // The HUD shown here is hidden on the error paths below, or by
                                // migrateUser's callback once its request ends.
                                showProgressHUD(false);
                                if (object != null) {
                                    try {
                                        String email;

                                        if (!object.isNull("email")) {
                                            email = object.getString("email");
                                        } else {
                                            // Accounts without an email get a placeholder address
                                            // built from the Facebook id, so migrateUser always
                                            // receives a non-empty value and sends it without a
                                            // password.
                                            email = object.getString("id") + "@emaildoesnotexist.com";
                                        }

                                        migrateUser(object.getString("id"), email);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        hideProgressHUD();
                                    }
                                } else {
                                    Snackbar.make(findViewById(android.R.id.content), "Can't login via Facebook. Please signup at Storefront", Snackbar.LENGTH_SHORT).show();
                                    hideProgressHUD();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, first_name, last_name, email, gender, name"); // fields requested from Facebook
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.w(getTagName(), "FB login cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(getTagName(), "FB login error", exception);
                // On error the session is dropped and login is started again at once.
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(PhoneLoginActivity.this, Arrays.asList("email", "public_profile"));
            }
        });
    }

    /**
     * Resending clears the cached status so continueLogin fetches it again, which sends a new OTP
     * and restarts the countdown when the id is FOUND.
     */
    public void resendOTP(View view) {
        if (resendTimeRunning) {
            return;
        }
        loginStatus = null;
        continueLogin(view);
    }

    public void showHidePassword(View view) {
        // The button's label holds the toggle state: "Show" means the text is masked now.
        String visibilityStatus = showPwdBtn.getText().toString();
        if ("Show".equals(visibilityStatus)) {
            showPwdBtn.setText("Hide");
            txtPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        } else {
            showPwdBtn.setText("Show");
            txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the cursor back at the end of the text after the transformation method is swapped.
        txtPassword.setSelection(txtPassword.getText().length());
    }

    /**
     * Switches the main field to email entry with up to 250 characters and clears any text typed
     * under the old mode.
     */
    public void useEmail(View view) {
        emailOrMobileInputLayout.setHint("Enter email id");
        emailOrMobile.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailOrMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
        emailOrMobile.setText("");
        useEmailBtn.setVisibility(View.GONE);
        useMobileBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the main field to phone entry limited to 10 characters, which matches the 10-digit
     * check in continueLogin.
     */
    public void useMobile(View view) {
        emailOrMobileInputLayout.setHint("Enter mobile number (10 digits)");
        emailOrMobile.setInputType(InputType.TYPE_CLASS_PHONE);
        emailOrMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        emailOrMobile.setText("");
        useEmailBtn.setVisibility(View.VISIBLE);
        useMobileBtn.setVisibility(View.GONE);
    }

    /**
     * Showing the OTP form makes login() send the OTP flag as 1; the old OTP text is cleared.
     */
    public void useOTP(View view) {
        passwordContainer.setVisibility(View.GONE);
        otpContainer.setVisibility(View.VISIBLE);
        otp.setText("");
    }

    /**
     * Showing the password form hides the OTP form, so login() sends the flag as 0.
     */
    public void usePassword(View view) {
        passwordContainer.setVisibility(View.VISIBLE);
        otpContainer.setVisibility(View.GONE);
        txtPassword.setText("");
    }

    /**
     * Opens the privacy page in the in-app WebView screen with a blank title.
     */
    public void viewPrivacyPolicy(View view) {
        Intent intent = new Intent(view.getContext(), WebViewActivity.class);
        intent.putExtra("CHILD", true);
        intent.putExtra("TITLE", " ");
        intent.putExtra("URL", BuildConfig.STOREFRONT_URL + "/content/3-Privacy?mobile=1");
        startActivity(intent);
    }

    public void viewTnC(View view) {
        Intent intent = new Intent(view.getContext(), WebViewActivity.class);
        intent.putExtra("CHILD", true);
        intent.putExtra("TITLE", " ");
        intent.putExtra("URL", BuildConfig.STOREFRONT_URL + "/content/2-Legal?mobile=1");
        startActivity(intent);
    }
}
