/*
 * Verifies the one-time password the user types against the mobile number saved under otp_loginid,
 * then routes the user onward. A new customer goes to SignupDetailsActivity with this activity's
 * intent data and action. An existing one goes to HomePagerActivity with the same checkout-aware
 * routing used after signup. Server errors show their first message and keep the user here.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.service.HttpService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupOTPActivity extends BaseActivity {
    /**
     * Read from preferences in onCreate, "" when absent; it is sent along with the OTP and shown
     * on screen.
     */
    private String mobile;

    public void continueLogin(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        EditText otpEditText = (EditText) findViewById(R.id.otp);
        // The OTP is sent exactly as typed, with no local length or format check.
        String otp = otpEditText.getText().toString();

        showProgressHUD(false);
        HttpService.getInstance().verifyMobileAuth(otp, mobile, new Callback<GenericResponse>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                handleRetrofitError(error);
            }

            @Override
            public void success(GenericResponse resp, Response response) {
                hideProgressHUD();

                Intent originalIntent = getIntent();
                if (!resp.getErrors().isEmpty()) {
                    Snackbar.make(
                            findViewById(android.R.id.content),
                            resp.getErrors().get(0),
                            Snackbar.LENGTH_SHORT
                    ).show();
                } else {
                    // New customers carry the original data and action so that
                    // SignupDetailsActivity can pass them on to the home screen once registration
                    // finishes.
                    if (resp.isNewCustomer()) {
                        //New customers go on to SignupDetails
                        Intent intent = new Intent(SignupOTPActivity.this, SignupDetailsActivity.class);
                        intent.setData(originalIntent.getData());
                        intent.setAction(originalIntent.getAction());
                        startActivity(intent);
                    } else {
                        //Check if this flow is initiated during checkout or not
                        boolean isCheckoutLoginFlow = HttpService.getInstance().getSharedPreferences().getBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", false);
                        Log.d(getTagName(), "checkoutLoginFlow: " + isCheckoutLoginFlow);
                        Intent intent = new Intent(SignupOTPActivity.this, HomePagerActivity.class);
                        if (isCheckoutLoginFlow) {
                            intent.setData(Uri.parse("https://www.shop.example/quick-order"));
                            intent.setAction(Intent.ACTION_VIEW);

                            HttpService.getInstance().getSharedPreferences().edit().putBoolean("PREFERENCE_CHECKOUT_LOGIN_FLOW", false).apply();
                        } else {
                            intent.setData(originalIntent.getData());
                            intent.setAction(originalIntent.getAction());
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
        });
    }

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
        Log.d(getTagName(), "Mobile number from shared prefs: " + mobile);
        TextView mobileTextView = (TextView) findViewById(R.id.mobile);
        mobileTextView.setText(mobile);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_signup_otp;
    }
}
