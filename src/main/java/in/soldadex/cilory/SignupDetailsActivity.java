/*
 * Completes registration for a user who came through mobile OTP sign-in. It prefills mobile and
 * email from the values stored under otp_loginid and otp_loginemail, and register then sends the
 * form to the server. On success, if the stored customer profile is valid, it hands the customer's
 * name, email and mobile to the Facebook app-events user data, logs a Firebase sign-up and opens
 * HomePagerActivity. A shared-preferences flag decides whether that home screen opens the
 * quick-order link or inherits this activity's own intent data and action.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.security.SecureRandom;
import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupDetailsActivity extends BaseActivity {
    /**
     * Read from shared preferences in onCreate, "" when absent; these values are only used to
     * prefill the fields.
     */
    private String mobile;
    private String email;
    private EditText mobileEditText;
    private EditText emailEditText;
    private EditText nameEditText;
    private EditText passwordEditText;
    private SwitchCompat subscriptionSwitch;

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inherited flags are set before super.onCreate so the base setup already sees them.
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);

        lockDrawer();

        SharedPreferences sharedPreferences = HttpService.getInstance().getSharedPreferences();
        mobile = sharedPreferences.getString("otp_loginid", "");
        email = sharedPreferences.getString("otp_loginemail", "");

        mobileEditText = (EditText) findViewById(R.id.mobile);
        mobileEditText.setText(mobile);

        emailEditText = (EditText) findViewById(R.id.email);
        emailEditText.setText(email);

        nameEditText = (EditText) findViewById(R.id.name);
        passwordEditText = (EditText) findViewById(R.id.txtPassword);
        subscriptionSwitch = (SwitchCompat) findViewById(R.id.updateSubscription);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_signup_details;
    }

    /**
     * Hides the keyboard before the progress HUD appears. Mobile, name and email are read as
     * typed, with no local validation.
     */
    public void register(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        String mobileNumber = mobileEditText.getText().toString();
        String name = nameEditText.getText().toString();
        String email = emailEditText.getText().toString();

        // Only the password is trimmed. An empty one, for example when its input is hidden and
        // untouched, is replaced by a random value so the request always carries a password.
        String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            // nextInt(80000) yields 0 to 79999, so the number part runs from 10000 to 89999; a
            // draw of 42 gives "10042_cilory".
            password = (10000 + (new SecureRandom()).nextInt(80000)) + "_cilory";
        }

        showProgressHUD(false);
        HttpService.getInstance().registerCustomerNew(mobileNumber,
                name,
                email,
                password,
                subscriptionSwitch.isChecked(), new Callback<GenericResponse>() {
                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressHUD();
                        handleRetrofitError(error);
                    }

                    @Override
                    public void success(GenericResponse resp, Response response) {
                        hideProgressHUD();

                        // When the server reports errors, only the first message is shown and the
                        // user stays on this screen.
                        if (!resp.getErrors().isEmpty()) {
                            Snackbar.make(
                                    findViewById(android.R.id.content),
                                    resp.getErrors().get(0),
                                    Snackbar.LENGTH_SHORT
                            ).show();
                        } else {
                            // The profile is read back from HttpService after registration, not
                            // taken from this response.
                            CustomerProfile customerProfile = HttpService.getInstance().getAppCustomer();

                            if (GeneralUtils.isValidCustomer(customerProfile)) {
                                String firstName = customerProfile.getFirstname();
                                String lastName = customerProfile.getLastname();

                                // When the last name is empty or blank, the first name is split on
                                // spaces: "Ann Marie Lee" becomes first "Ann" and last "Marie
                                // Lee". A single word leaves the last name as "", which is then
                                // sent as null.
                                if (TextUtils.isEmpty(lastName) || TextUtils.isEmpty(lastName.trim())) {
                                    //Split first name and last name
                                    String[] firstNameSplit = firstName.split(" ");
                                    firstName = firstNameSplit[0];

                                    lastName = TextUtils.join(" ", Arrays.copyOfRange(firstNameSplit, 1, firstNameSplit.length));
                                } else {
                                    lastName = lastName.trim();
                                }

                                // Names are lowercased. An empty mobile is sent as null; otherwise
                                // "91" is prefixed, turning "9876543210" into "919876543210". All
                                // the remaining user-data fields are null.
                                AppEventsLogger.setUserData(customerProfile.getEmail(),
                                        firstName.toLowerCase(),
                                        TextUtils.isEmpty(lastName) ? null : lastName.toLowerCase(),
                                        TextUtils.isEmpty(customerProfile.getMobile()) ? null : "91" + customerProfile.getMobile(),
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null);
                            }

                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.METHOD, "cilory");
                            // The Firebase user id comes from the same stored profile; the sign-up
                            // method is always reported as "cilory".
                            getFirebaseAnalytics().setUserId(customerProfile.getId());
                            getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SIGN_UP, params);

                            Intent originalIntent = getIntent();
                            //Check if this flow is initiated during checkout or not
                            boolean isCheckoutLoginFlow = HttpService.getInstance().getSharedPreferences().getBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", false);
                            Log.d(getTagName(), "checkoutLoginFlow: " + isCheckoutLoginFlow);
                            Intent intent = new Intent(SignupDetailsActivity.this, HomePagerActivity.class);
                            if (isCheckoutLoginFlow) {
                                intent.setData(Uri.parse("https://www.shop.example/quick-order"));
                                intent.setAction(Intent.ACTION_VIEW);

                                // The flag is cleared once consumed, so a later login that does
                                // not come from checkout goes to the normal destination.
                                HttpService.getInstance().getSharedPreferences().edit().putBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", false).apply();
                            } else {
                                // Outside checkout, the home screen receives whatever data and
                                // action started this activity, which SignupOTPActivity copies
                                // from its own intent.
                                intent.setData(originalIntent.getData());
                                intent.setAction(originalIntent.getAction());
                            }
                            // With CLEAR_TOP, an existing HomePagerActivity in the task is brought
                            // forward and every screen above it, this one included, is closed.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Click handler that receives the switch itself: checked shows the email and password inputs,
     * unchecked removes them with GONE.
     */
    public void showFields(View view) {
        SwitchCompat switchCompat = (SwitchCompat) view;
        if(switchCompat.isChecked()) {
            findViewById(R.id.emailInputLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.pwdInputLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emailInputLayout).setVisibility(View.GONE);
            findViewById(R.id.pwdInputLayout).setVisibility(View.GONE);
        }
    }
}
