/*
 * Verifies a one-time code for password recovery. The login id saved earlier in shared preferences
 * is shown, then sent along with the typed code. A response with no errors opens the reset screen,
 * carrying the returned token. Server errors show their first message in a snackbar, and request
 * failures go to the shared error handler.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.service.HttpService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotOTPActivity extends BaseActivity {

    /**
     * Read once in onCreate from the otp_loginid_forgot preference; it is empty when that key was
     * never saved.
     */
    private String emailOrMobile;

    @Override
    protected String getGAScreenName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_forgot_otp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setupAsChild = true;
        this.showMenuIcons = false;
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = HttpService.getInstance().getSharedPreferences();
        emailOrMobile = prefs.getString("otp_loginid_forgot", "");
        ((TextView)findViewById(R.id.emailOrMobileTxt)).setText(emailOrMobile);
    }

    /**
     * The View parameter lets this bind as a click handler; the HUD is hidden in both callbacks.
     */
    public void verifyForgotOtp(View view) {
        EditText otpEditText = (EditText) findViewById(R.id.otp);

        showProgressHUD(false);
        HttpService.getInstance().verifyForgotOtp(emailOrMobile, otpEditText.getText().toString(), new Callback<GenericResponse>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                handleRetrofitError(error);
            }

            @Override
            public void success(GenericResponse response, Response rawResponse) {
                hideProgressHUD();

                // An empty error list counts as success; when several errors come back, only the
                // first is shown.
                if(response.getErrors().isEmpty()) {
                    Intent intent = new Intent(ForgotOTPActivity.this, ResetPasswordOTPActivity.class);
                    // The token is passed on under the extra key "token".
                    intent.putExtra("token", response.getToken());
                    startActivity(intent);
                }
                else{
                    Snackbar.make(findViewById(android.R.id.content), response.getErrors().get(0), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }
}
