/*
 * Shows a five-field bank account form and sends it to the server when the save button is pressed.
 * In edit mode, onCreate fills the form from the passed account, and the click handler then checks
 * the fields one at a time. Only when every field has text does it call saveAccount, which passes
 * the values to HttpService's updateCustomerWallet together with an account id. The callback
 * closes the screen if the response has no errors; otherwise the activity stays open with the form
 * still filled.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.WalletAccount;
import in.soldadex.cilory.service.HttpService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adds a bank account to the wallet, or edits the one passed as the "ACCOUNT" extra. A successful
 * save ends with RESULT_OK.
 */
public class AddAccountActivity extends BaseActivity {
    /**
     * Null when adding a new account; onCreate sets it once, and saveAccount reads it to choose
     * the id to send.
     */
    private WalletAccount account;

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_account;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity flags, set before super.onCreate is called.
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);

        final EditText accountNameEditText = (EditText) findViewById(R.id.accountHolderName);
        final EditText accountNumberEditText = (EditText) findViewById(R.id.bankAccountNumber);
        final EditText bankNameEditText = (EditText) findViewById(R.id.bankName);
        final EditText ifscCodeEditText = (EditText) findViewById(R.id.bankIfscCode);
        final EditText bankCityEditText = (EditText) findViewById(R.id.bankCity);

        // Edit mode: the form starts with the saved values and the save keeps the account id.
        account = (WalletAccount) getIntent().getSerializableExtra("ACCOUNT");
        if (account != null) {
            accountNameEditText.setText(account.getAccountName());
            accountNumberEditText.setText(account.getAccountNumber());
            bankNameEditText.setText(account.getBankName());
            ifscCodeEditText.setText(account.getIfscCode());
            bankCityEditText.setText(account.getBankCity());
        }

        final Button saveAccountBtn = (Button) findViewById(R.id.saveAccountBtn);
        saveAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks follow on-screen order, and the first empty field stops the save, so
                // only one error shows at a time. A field holding only spaces counts as empty
                // because the text is trimmed first.
                EditText[] fields = {accountNameEditText, accountNumberEditText, bankNameEditText, ifscCodeEditText, bankCityEditText};
                for (EditText field : fields) {
                    if (TextUtils.isEmpty(field.getText().toString().trim())) {
                        field.setError("This field is required");
                        field.requestFocus();
                        return;
                    }
                }
                // The values sent are trimmed the same way as the values checked, so surrounding
                // spaces never reach the server.
                saveAccount(accountNameEditText.getText().toString().trim(),
                        accountNumberEditText.getText().toString().trim(),
                        bankNameEditText.getText().toString().trim(),
                        ifscCodeEditText.getText().toString().trim(),
                        bankCityEditText.getText().toString().trim());
            }
        });
    }

    private void saveAccount(String accountName, String accountNumber, String bankName, String ifscCode, String bankCity) {
        // Both callbacks hide the HUD, so it stays up until the server answers or the request
        // fails.
        showProgressHUD(false);
        // An id of 0 asks for a new account; an existing account's id makes the call update that
        // account.
        HttpService.getInstance().updateCustomerWallet(account == null ? 0 : account.getAccountId(), false, true,
                accountName, accountNumber, bankName, ifscCode, bankCity, new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse genericResponse, Response response) {
                hideProgressHUD();
                // A null errors list and an empty one both count as success.
                if (genericResponse.getErrors() == null || genericResponse.getErrors().isEmpty()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // Only the first error is shown, and the screen stays open so the user can
                    // correct the form and save again.
                    Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                // A failed request keeps the form and its values, so the user can retry.
                handleRetrofitError(error);
            }
        });
    }
}
