/*
 * Shows an address form where the state cannot be typed: it comes only from the prefilled address
 * or from a server lookup of the pincode. The stateId field links the steps. The prefill sets it,
 * every pincode edit resets it to 0, and a lookup whose answer still matches the typed pincode
 * sets it again. The save handler refuses to go on while stateId is 0. The save checks the fields
 * in a fixed order, then sends them through addUpdateDeleteAddress with the address id, the state
 * id, a Work or Home type and a 1 or 0 default flag.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.Address;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.PincodeResponse;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adds an address, or edits the one passed as the "ADDRESS" extra. A six-digit pincode fills the
 * city and the state from the server. A successful save ends with RESULT_OK.
 */
public class AddAddressActivity extends BaseActivity {
    /**
     * Null when adding; saveAddress reads it to send either 0 or the existing address id.
     */
    private Address address;
    /**
     * 0 means no state is known for the current pincode; only the prefill and a successful lookup
     * set it to anything else.
     */
    private int stateId;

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
        return R.layout.activity_add_address;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);

        final EditText nameEditText = (EditText) findViewById(R.id.addressFullName);
        final EditText addressLineEditText = (EditText) findViewById(R.id.addressLine1);
        final EditText pincodeEditText = (EditText) findViewById(R.id.addressPincode);
        final EditText cityEditText = (EditText) findViewById(R.id.addressCity);
        final TextView stateTextView = (TextView) findViewById(R.id.addressState);
        final EditText phoneEditText = (EditText) findViewById(R.id.addressPhone);
        final RadioButton workRadioButton = (RadioButton) findViewById(R.id.addressTypeWork);
        final CheckBox defaultCheckBox = (CheckBox) findViewById(R.id.addressDefault);

        // Edit mode: the form starts with the saved values and the save keeps the address id.
        address = (Address) getIntent().getSerializableExtra("ADDRESS");
        if (address != null) {
            nameEditText.setText(address.getFullname());
            addressLineEditText.setText(address.getAddress1());
            pincodeEditText.setText(address.getPostcode());
            cityEditText.setText(address.getCity());
            stateTextView.setText(address.getState());
            stateId = address.getStateId();
            phoneEditText.setText(address.getPhone());
            // The comparison ignores case, and any type other than "Work" leaves the work radio
            // button as the layout set it.
            if ("Work".equalsIgnoreCase(address.getType())) {
                workRadioButton.setChecked(true);
            }
        }

        // Added after the prefill, so only a pincode the user types is looked up.
        pincodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This text is not trimmed, so a pincode with a space around it fails
                // isValidPincode and is not looked up.
                String pincode = editable.toString();
                // The state belongs to the old pincode, so it is cleared until the new one is
                // looked up.
                stateId = 0;
                stateTextView.setText("");
                // Shorter input only clears the state. For example, "56000" clears it, and the
                // sixth digit making "560001" starts the lookup.
                if (isValidPincode(pincode)) {
                    getCityByPincode(pincode, pincodeEditText, cityEditText, stateTextView);
                }
            }
        });

        final Button saveAddressBtn = (Button) findViewById(R.id.saveAddressBtn);
        saveAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every value is trimmed before it is checked and sent.
                String name = nameEditText.getText().toString().trim();
                String addressLine = addressLineEditText.getText().toString().trim();
                String pincode = pincodeEditText.getText().toString().trim();
                String city = cityEditText.getText().toString().trim();
                String phone = phoneEditText.getText().toString().trim();

                if (TextUtils.isEmpty(name)) {
                    nameEditText.setError("Please enter your name");
                    nameEditText.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(addressLine)) {
                    addressLineEditText.setError("Please enter the address");
                    addressLineEditText.requestFocus();
                    return;
                }
                if (!isValidPincode(pincode)) {
                    pincodeEditText.setError("Please enter valid pincode");
                    pincodeEditText.requestFocus();
                    return;
                }
                // The pincode may be well formed but still have no state, because the lookup
                // failed, returned an error or is still in flight. The error goes on the pincode
                // field because the state cannot be edited.
                if (stateId == 0) {
                    pincodeEditText.setError("Please enter a pincode we deliver to");
                    pincodeEditText.requestFocus();
                    return;
                }
                // City is checked after the pincode because a successful lookup fills it in.
                if (TextUtils.isEmpty(city)) {
                    cityEditText.setError("Please enter the city");
                    cityEditText.requestFocus();
                    return;
                }
                // The phone must pass GeneralUtils.isMobileNumber; an empty phone is not checked
                // on its own here.
                if (!GeneralUtils.isMobileNumber(phone)) {
                    phoneEditText.setError("Please enter valid mobile number");
                    phoneEditText.requestFocus();
                    return;
                }

                String type = workRadioButton.isChecked() ? "Work" : "Home";
                // The default checkbox is sent as an int: 1 if checked, 0 if not.
                saveAddress(name, addressLine, pincode, city, phone, type, defaultCheckBox.isChecked() ? 1 : 0);
            }
        });
    }

    /**
     * Six digits, not all zeros: the rule the cart uses for pincodes.
     */
    private boolean isValidPincode(String pincode) {
        // The empty check returns false for null before matches is reached. The regex runs before
        // parseInt, so parseInt only ever sees six digits and cannot throw. For example, "000000"
        // parses to 0 and is rejected, "560001" is accepted, and "56a001" fails the regex.
        return !TextUtils.isEmpty(pincode) && pincode.matches("[0-9]{6}") && Integer.parseInt(pincode) != 0;
    }

    /**
     * Fills the city and state from the server for the given pincode; the views are passed in
     * because they are locals of onCreate.
     */
    private void getCityByPincode(final String pincode, final EditText pincodeEditText, final EditText cityEditText, final TextView stateTextView) {
        startSmoothProgressBar();
        HttpService.getInstance().getCityByPincode(pincode, new Callback<PincodeResponse>() {
            @Override
            public void success(PincodeResponse pincodeResponse, Response response) {
                stopAllProgressBars();
                // An answer for a pincode that has been changed since is dropped.
                if (!pincode.equals(pincodeEditText.getText().toString())) {
                    return;
                }
                // A server error is shown on the pincode field and stateId stays 0, so the save
                // stays blocked.
                if (pincodeResponse.getErrors() != null && !pincodeResponse.getErrors().isEmpty()) {
                    pincodeEditText.setError(pincodeResponse.getErrors().get(0));
                } else if (pincodeResponse.getDetails() != null) {
                    cityEditText.setText(pincodeResponse.getDetails().getCity());
                    stateTextView.setText(pincodeResponse.getDetails().getState());
                    stateId = pincodeResponse.getDetails().getStateId();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure stateId also stays 0, so the user must edit the pincode again to
                // trigger a new lookup.
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
    }

    private void saveAddress(String name, String addressLine, String pincode, String city, String phone, String type, int isDefaultAddress) {
        showProgressHUD(false);
        // An id of 0 asks for a new address; stateId comes from the prefill or the latest matching
        // lookup.
        HttpService.getInstance().addUpdateDeleteAddress(address == null ? 0 : address.getId(), 0, name, addressLine, pincode, city, stateId, phone, type, isDefaultAddress, new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse genericResponse, Response response) {
                hideProgressHUD();
                // A null errors list and an empty one both count as success.
                if (genericResponse.getErrors() == null || genericResponse.getErrors().isEmpty()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // Only the first error is shown, and the form stays open for another try.
                    Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                handleRetrofitError(error);
            }
        });
    }
}
