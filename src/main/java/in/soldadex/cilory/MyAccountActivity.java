/*
 * Shows the signed-in customer's name, email and mobile number, and lets them change their
 * profile, password and mobile number through HttpService. onCreate reads the customer profile
 * from HttpService, fills the fields and wires two buttons; each button sends one request behind a
 * progress HUD. On success the activity finishes if the response's error list is empty, and
 * otherwise shows the first error. changeMobileNumber runs a two-step dialog: it first asks the
 * server to send an OTP to the new number, then verifies that number with the OTP and the
 * password, and afterwards refreshes the mobile row through setMobileData. Every network failure
 * is passed to handleRetrofitError after the HUD is hidden.
 */
package in.soldadex.cilory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyAccountActivity extends BaseActivity {

    /**
     * Both views are looked up again each time setMobileData runs, so they always reflect the last
     * profile it was given.
     */
    private EditText textMobileNo;
    private Button changeMobileBtn;

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * Runs from onCreate and again after a verified mobile change. The button reads "Add" when the
     * profile's mobile is null or empty, as TextUtils.isEmpty tests it, and "Change" otherwise.
     */
    final void setMobileData(CustomerProfile customer) {
        textMobileNo = (EditText) findViewById(R.id.textMobileNo);
        textMobileNo.setText(customer.getMobile());

        changeMobileBtn = (Button) findViewById(R.id.changeMobileBtn);
        if (TextUtils.isEmpty(customer.getMobile())) {
            changeMobileBtn.setText("Add");
        } else {
            changeMobileBtn.setText("Change");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any use of it during the base class's setup already
        // sees false.
        showMenuIcons = false;
        super.onCreate(savedInstanceState);
        // The profile below is read synchronously from HttpService, so no loading indicator is
        // left running on this screen.
        stopAllProgressBars();

        // The update listener captures this same object and writes the edited name and email into
        // it before sending, so those edits stay on it even if the request then fails.
        final CustomerProfile customer = HttpService.getInstance().getAppCustomer();
        final EditText infoName = (EditText) findViewById(R.id.infoName);
        infoName.setText(customer.getFullname());

        setMobileData(customer);

        final EditText infoEmail = (EditText) findViewById(R.id.infoEmail);
        infoEmail.setText(customer.getEmail());

        Button updateInfoBtn = (Button) findViewById(R.id.updateInfoBtn);
        updateInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is sent exactly as typed, while the email is trimmed of surrounding
                // whitespace.
                String newName = infoName.getText().toString();
                String newEmail = infoEmail.getText().toString().trim();
                customer.setCustomerName(newName);
                customer.setEmail(newEmail);
                MyAccountActivity.this.showProgressHUD(false);
                HttpService.getInstance().updateCustomer(customer, new Callback<GenericResponse>() {
                    @Override
                    public void success(GenericResponse genericResponse, Response response) {
                        MyAccountActivity.this.hideProgressHUD();
                        // Errors reported by the server arrive in the body. An empty list counts
                        // as success and closes the screen; otherwise only the first message is
                        // shown, in a Snackbar on the content root.
                        if (genericResponse.getErrors().isEmpty()) {
                            Toast.makeText(MyAccountActivity.this, "Info updated.", Toast.LENGTH_SHORT).show();
                            MyAccountActivity.this.finish();
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The HUD is hidden before the error is handled, so it never stays on
                        // screen after a failed call.
                        MyAccountActivity.this.hideProgressHUD();
                        MyAccountActivity.this.handleRetrofitError(error);
                    }
                });
            }
        });

        Button updatePasswordBtn = (Button) findViewById(R.id.updatePasswordBtn);
        updatePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three fields are read when the button is clicked and passed as typed. This
                // handler does no emptiness or matching check of its own.
                EditText currentPassword = (EditText) findViewById(R.id.currentPassword);
                EditText newPassword = (EditText) findViewById(R.id.newPassword);
                EditText confirmPassword = (EditText) findViewById(R.id.confirmPassword);
                MyAccountActivity.this.showProgressHUD(false);
                HttpService.getInstance().changePassword(currentPassword.getText().toString(),
                        newPassword.getText().toString(), confirmPassword.getText().toString(), new Callback<GenericResponse>() {
                            @Override
                            public void success(GenericResponse genericResponse, Response response) {
                                MyAccountActivity.this.hideProgressHUD();
                                if (genericResponse.getErrors().isEmpty()) {
                                    Toast.makeText(MyAccountActivity.this, "Password updated.", Toast.LENGTH_SHORT).show();
                                    MyAccountActivity.this.finish();
                                } else {
                                    Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                MyAccountActivity.this.hideProgressHUD();
                                MyAccountActivity.this.handleRetrofitError(error);
                            }
                        });
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_my_account;
    }


    /**
     * Opens a modal dialog for a new mobile number. The View argument only supplies the context
     * and resources. The Continue button stays disabled until the entered text passes
     * GeneralUtils.isMobileNumber.
     */
    public void changeMobileNumber(final View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

        alertDialogBuilder.setTitle("Change mobile number");

        LayoutInflater layoutInflater = LayoutInflater.from(view.getContext());

        // Inflated with no parent because the dialog takes ownership of the view through setView.
        View changeMobileView = layoutInflater.inflate(R.layout.dialog_change_mobile, null);

        alertDialogBuilder.setView(changeMobileView);

        final EditText newMobileNumber = (EditText) changeMobileView.findViewById(R.id.newMobileNumber);
        final EditText otp = (EditText) changeMobileView.findViewById(R.id.otp);
        final EditText passwd = (EditText) changeMobileView.findViewById(R.id.passwd);
        final TextView message = (TextView) changeMobileView.findViewById(R.id.message);

        // With setCancelable(false), back presses and outside touches do not close the dialog;
        // only Cancel does. The positive button gets a null listener here.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Continue", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The positive button's click handler is replaced once shown so the dialog stays open between steps
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button's label holds the dialog's step. "Continue" means step one,
                        // requesting an OTP; any other label, set to "Confirm" after that request
                        // succeeds, means step two, verification.
                        if ("Continue".equalsIgnoreCase(okButton.getText().toString())) {
                            MyAccountActivity.this.showProgressHUD(false);
                            HttpService.getInstance().changeMobile(newMobileNumber.getText().toString(), new Callback<GenericResponse>() {
                                @Override
                                public void success(GenericResponse genericResponse, Response response) {
                                    MyAccountActivity.this.hideProgressHUD();
                                    if (genericResponse.getErrors().isEmpty()) {
                                        // After the OTP is sent, the number field is hidden but
                                        // keeps its text, which verifyMobile reuses. The OTP and
                                        // password fields appear, and the relabelled button sends
                                        // the next click into the verify branch.
                                        message.setText("Enter 4-digit OTP sent to " + newMobileNumber.getText().toString());
                                        message.setTextColor(getResources().getColor(R.color.app_accent_color));
                                        newMobileNumber.setVisibility(View.GONE);
                                        otp.setVisibility(View.VISIBLE);
                                        passwd.setVisibility(View.VISIBLE);
                                        okButton.setText("Confirm");
                                    } else {
                                        Toast.makeText(MyAccountActivity.this, genericResponse.getErrors().get(0), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    MyAccountActivity.this.hideProgressHUD();
                                    MyAccountActivity.this.handleRetrofitError(error);
                                }
                            });
                        } else {
                            MyAccountActivity.this.showProgressHUD(false);
                            // Sends the same number from step one together with the OTP and
                            // password typed in step two.
                            HttpService.getInstance().verifyMobile(newMobileNumber.getText().toString(), otp.getText().toString(), passwd.getText().toString(), new Callback<GenericResponse>() {
                                @Override
                                public void success(GenericResponse genericResponse, Response response) {
                                    MyAccountActivity.this.hideProgressHUD();
                                    if (genericResponse.getErrors().isEmpty()) {
                                        alertDialog.dismiss();
                                        Snackbar.make(findViewById(android.R.id.content), "Mobile number changed", Snackbar.LENGTH_LONG).show();
                                        // setMobileData is rerun with the profile HttpService now
                                        // returns, which updates the number field and the
                                        // Add/Change label.
                                        MyAccountActivity.this.setMobileData(HttpService.getInstance().getAppCustomer());
                                    } else {
                                        Toast.makeText(MyAccountActivity.this, genericResponse.getErrors().get(0), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    MyAccountActivity.this.hideProgressHUD();
                                    MyAccountActivity.this.handleRetrofitError(error);
                                }
                            });
                        }
                    }
                });
            }
        });
        // The dialog's buttons exist only once it is shown, so the getButton calls below must come
        // after show().
        alertDialog.show();

        final Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setTextColor(view.getResources().getColor(R.color.gray_light));

        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Starts disabled; the watcher below enables it only while the text is a valid mobile
        // number.
        okButton.setEnabled(false);

        newMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked again after every edit, so deleting a digit from a valid number disables
                // the button again.
                if (GeneralUtils.isMobileNumber(newMobileNumber.getText().toString())) {
                    okButton.setEnabled(true);
                } else {
                    okButton.setEnabled(false);
                }
            }
        });
    }
}
