/*
 * Finishes a password reset: it sends a new password together with the login id stored under
 * otp_loginid_forgot and the token from the intent. changePassword takes a View, so it works as a
 * click handler for a button in the layout. A response without errors removes the stored id and
 * returns to HomePagerActivity with CLEAR_TOP. Otherwise the first error message appears in a
 * Snackbar, and a network failure goes to handleRetrofitError.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.service.HttpService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordOTPActivity extends BaseActivity {
    private String emailOrMobile, token;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_reset_password_otp;
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);

        emailOrMobile = HttpService.getInstance().getSharedPreferences().getString("otp_loginid_forgot", "");
        // Without a stored login id the user is sent home; onCreate does not finish this activity,
        // so it still reads the token and stays on the back stack.
        if (TextUtils.isEmpty(emailOrMobile)) {
            Intent goHome = new Intent(ResetPasswordOTPActivity.this, HomePagerActivity.class);
            goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goHome);
        }
        token = getIntent().getStringExtra("token");
    }

    public void changePassword(View v) {
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        String pass = txtPassword.getText().toString();
        // The progress HUD is hidden in both the success and failure callbacks.
        showProgressHUD(false);
        HttpService.getInstance().resetPassword(emailOrMobile, pass, token, new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse response, Response response2) {
                ResetPasswordOTPActivity.this.hideProgressHUD();
                // An empty error list means success; only then is the stored login id removed, so
                // a failed attempt can be retried.
                if (response.getErrors().isEmpty()) {
                    HttpService.getInstance().getSharedPreferences().edit().remove("otp_loginid_forgot").apply();
                    Toast.makeText(ResetPasswordOTPActivity.this, "Password updated successfully.", Toast.LENGTH_LONG).show();
                    Intent goHome = new Intent(ResetPasswordOTPActivity.this, HomePagerActivity.class);
                    goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(goHome);
                } else {
                    Snackbar.make(ResetPasswordOTPActivity.this.findViewById(android.R.id.content),
                            response.getErrors().get(0),
                            Snackbar.LENGTH_SHORT
                    ).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ResetPasswordOTPActivity.this.hideProgressHUD();
                handleRetrofitError(error);
            }
        });
    }

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }
}
