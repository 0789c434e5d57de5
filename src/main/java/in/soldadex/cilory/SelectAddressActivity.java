/*
 * Lists the customer's saved addresses as cards. During checkout the user picks one for delivery;
 * in a manage-only mode the user edits and deletes them instead. The mode comes from the
 * MODIFY_ADDRESSES_ONLY intent extra read in onCreate, and every card build checks it.
 * getAndBuildAddressesLayout fetches and rebuilds the list on each resume, after a successful add
 * or edit, and after a delete. Picking a card sets selectedAddress, and the deliver button sends
 * it to updateCart; a cart with no errors moves the flow on to GiftWrapActivity with the pincode,
 * the address and the updated cart.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.soldadex.cilory.model.json.Address;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CustomerAddresses;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.service.HttpService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectAddressActivity extends BaseActivity {
    /**
     * Cart handed in through the CART extra in checkout mode. It stays null in manage-only mode
     * and is replaced by the server's cart after updateCart succeeds.
     */
    private CartDetails cartDetails;
    private CustomerAddresses customerAddresses;
    /**
     * Address the deliver button will submit. It is set to the first card on each non-empty
     * rebuild and changed by card taps or radio checks.
     */
    private Address selectedAddress;
    /**
     * Holds one radio per card, in display order, and is rebuilt with the list. Each radio sits in
     * its own separately inflated card rather than a shared group, so deselectAllAddresses walks
     * this list to keep only one checked.
     */
    private List<RadioButton> radioButtons = new ArrayList<>();
    /**
     * True when the screen only manages addresses: cards show their update and delete buttons,
     * radios and the deliver button are hidden, and no cart or checkout event is involved.
     */
    private boolean allowAddressModificationOnly;

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    /**
     * Request code 1 is shared with updateAddress, so onActivityResult reloads the list after
     * either screen returns RESULT_OK.
     */
    private void addAddress() {
        Intent intent = new Intent(getBaseContext(), AddAddressActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Asks for confirmation first; CANCEL does nothing beyond letting the dialog close.
     */
    private void deleteAddress(final Address address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure, you want to delete address?")
                .setTitle("Delete Address")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showProgressHUD(false);
                        // Sends this address's id with the other detail arguments null or 0. On
                        // success the whole list is fetched again so the removed card disappears;
                        // on failure the list is left as it was.
                        HttpService.getInstance()
                                .addUpdateDeleteAddress(address.getId(), 1, null, null, null, null, 0, null, null, 0, new Callback<GenericResponse>() {
                                    @Override
                                    public void failure(RetrofitError error) {
                                        hideProgressHUD();
                                        handleRetrofitError(error);
                                    }

                                    @Override
                                    public void success(GenericResponse genericResponse, Response response) {
                                        hideProgressHUD();
                                        getAndBuildAddressesLayout();
                                    }
                                });
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unchecks every radio, including the one about to be chosen, so callers must check their own
     * radio right afterwards.
     */
    private void deselectAllAddresses() {
        for (RadioButton radioButton : radioButtons) {
            radioButton.setChecked(false);
        }
    }

    /**
     * The fetch is asynchronous and cards are rebuilt inside its callback, while the deliver
     * button below is wired at once. On the first load, a tap before the response arrives sees
     * selectedAddress still null and only gets the toast.
     */
    private void getAndBuildAddressesLayout() {
        startSmoothProgressBar();
        // The progress bar runs from here until either callback stops it.
        HttpService.getInstance().getAllAddressesOfCustomer(0, new Callback<CustomerAddresses>() {
            @Override
            public void failure(RetrofitError error) {
                stopAllProgressBars();
                handleRetrofitError(error);
            }

            @Override
            public void success(CustomerAddresses customerAddresses, Response response) {
                stopAllProgressBars();
                SelectAddressActivity.this.customerAddresses = customerAddresses;
                // The content view is revealed only on a successful fetch; after a failure it
                // keeps whatever visibility it had.
                View contentView = findViewById(R.id.contentView);
                contentView.setVisibility(View.VISIBLE);

                final LinearLayout addressesLayout = (LinearLayout) findViewById(R.id.addressesLayout);
                // Old cards are removed first so that repeated fetches do not stack duplicate
                // cards.
                addressesLayout.removeAllViews();

                // A null list and an empty list are treated alike: the empty-state layout takes
                // the place of the card list.
                if (SelectAddressActivity.this.customerAddresses.getAddresses() == null
                        || SelectAddressActivity.this.customerAddresses.getAddresses().isEmpty()) {
                    findViewById(R.id.emptyAddressesLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.addressesLayout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.addressesLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.emptyAddressesLayout).setVisibility(View.GONE);
                    // Old radios are dropped along with the old cards so that deselectAllAddresses
                    // only touches radios that are on screen.
                    radioButtons.clear();

                    int i = 0;
                    for (final Address address : SelectAddressActivity.this.customerAddresses.getAddresses()) {
                        // The card is inflated without a parent, so its layout params are set by
                        // hand; the 20-pixel bottom margin spaces the stacked cards.
                        CardView cardView = (CardView) getLayoutInflater().inflate(R.layout.card_address, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        params.setMargins(0, 0, 0, 20);
                        cardView.setLayoutParams(params);

                        TextView addressNameView = (TextView) cardView.findViewById(R.id.addressName);
                        String customerName = address.getFullname();
                        addressNameView.setText(customerName);

                        TextView addressLineView = (TextView) cardView.findViewById(R.id.addressLine);
                        addressLineView.setText(address.getAddress1());

                        TextView addressLine2View = (TextView) cardView.findViewById(R.id.addressLine2);
                        // Joins city, state and postcode; for example, city "Pune", state "MH" and
                        // postcode "411001" show as "Pune, MH, 411001".
                        addressLine2View.setText(address.getCity() + ", " + address.getState() + ", " + address.getPostcode());
                        TextView phoneView = (TextView) cardView.findViewById(R.id.phone);
                        phoneView.setText("Phone: " + address.getPhone());

                        //region Update and Delete buttons
                        cardView.findViewById(R.id.updateAddressButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateAddress(address);
                            }
                        });
                        cardView.findViewById(R.id.deleteAddressButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteAddress(address);
                            }
                        });
                        //endregion

                        //region Radio button management
                        final RadioButton radioBtn = (RadioButton) cardView.findViewById(R.id.radioBtn);
                        radioButtons.add(radioBtn);
                        // The first card is pre-checked and becomes selectedAddress, so the
                        // deliver button works without any tap whenever at least one address
                        // exists.
                        if (i == 0) {
                            radioBtn.setChecked(true);
                            selectedAddress = address;
                        }
                        //endregion

                        final View editIcon = cardView.findViewById(R.id.editIcon);
                        // Manage-only mode hides the edit icon and the radio (INVISIBLE still
                        // keeps the radio's space), hides the screen-level deliver button and
                        // shows the card's own update and delete buttons. Checkout mode does the
                        // reverse and adds the selection listeners.
                        if (allowAddressModificationOnly) {
                            editIcon.setVisibility(View.GONE);
                            radioBtn.setVisibility(View.INVISIBLE);

                            // This wrapper belongs to the activity, not the card, so it is set
                            // once per card, each time to the same value.
                            findViewById(R.id.deliverHereButtonWrapper).setVisibility(View.GONE);
                            cardView.findViewById(R.id.addressActionButtons).setVisibility(View.VISIBLE);
                        } else {
                            editIcon.setVisibility(View.VISIBLE);
                            radioBtn.setVisibility(View.VISIBLE);

                            findViewById(R.id.deliverHereButtonWrapper).setVisibility(View.VISIBLE);
                            cardView.findViewById(R.id.addressActionButtons).setVisibility(View.GONE);

                            editIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    updateAddress(address);
                                }
                            });
                            // Tapping anywhere on the card selects it the same way a radio tap
                            // does.
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    deselectAllAddresses();
                                    radioBtn.setChecked(true);
                                    selectedAddress = address;
                                }
                            });
                            radioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    // Only the checked transition acts; the unchecked events
                                    // caused by deselectAllAddresses fall through. The radio must
                                    // be checked again because deselectAllAddresses has just
                                    // unchecked it too.
                                    if (b) {
                                        deselectAllAddresses();
                                        radioBtn.setChecked(true);
                                        selectedAddress = address;
                                    }
                                }
                            });
                        }
                        addressesLayout.addView(cardView);
                        // The counter only serves the first-card preselection check.
                        i++;
                    }
                }
            }
        });

        // The listener is replaced and the button re-enabled on every call. This is how a button
        // left disabled after a successful cart update comes back once onResume rebuilds the list.
        final Button deliverHereButton = (Button) findViewById(R.id.deliverHereButton);
        deliverHereButton.setEnabled(true);
        deliverHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button blocks a second cart update from repeated taps; it is
                // re-enabled when the list is rebuilt or the update fails.
                if (selectedAddress != null) {
                    deliverHereButton.setEnabled(false);
                    selectAddress(selectedAddress.getId(), selectedAddress.getPostcode());
                } else {
                    Toast.makeText(SelectAddressActivity.this, "Please select a address", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reflects the MODIFY_ADDRESSES_ONLY extra; it is false until onCreate reads it.
     */
    public boolean isAllowAddressModificationOnly() {
        return allowAddressModificationOnly;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK reloads here; a cancelled add or edit leaves the list
        // untouched by this path.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getAndBuildAddressesLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both inherited flags are set before super.onCreate so they already hold these values
        // while the base class's onCreate runs.
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);

        // Defaults to false, so an intent without the extra opens the checkout selection mode.
        allowAddressModificationOnly = getIntent().getBooleanExtra("MODIFY_ADDRESSES_ONLY", false);

        // Both add buttons lead to the same add screen through addAddress.
        View addAddressButton = findViewById(R.id.addAddressBtn);
        View addAddressButton2 = findViewById(R.id.addAddressBtn2);

        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAddress();
            }
        });
        addAddressButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAddress();
            }
        });
        // Manage-only mode only retitles the screen; checkout mode takes the cart from the intent
        // and logs the checkout step.
        if (allowAddressModificationOnly) {
            setTitle("My Addresses");
        } else {
            cartDetails = (CartDetails) getIntent().getSerializableExtra("CART");

            sendGACheckoutStep();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_select_address;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume also refreshes the list, and re-enables the deliver button,
        // when the user comes back from GiftWrapActivity or any other screen.
        getAndBuildAddressesLayout();
    }

    /**
     * Builds a cart update with the chosen address id and a ChangeAddressDelivery value of 1. The
     * pincode is final so the success callback can forward it.
     */
    private void selectAddress(int addressId, final String pincode) {
        RequestCartUpdate requestCartUpdate = new RequestCartUpdate();
        requestCartUpdate.setDeliveryAddressId(addressId);
        requestCartUpdate.setChangeAddressDelivery(1);
        showProgressHUD(false);
        HttpService.getInstance().updateCart(requestCartUpdate, new Callback<CartDetails>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                // Failure re-enables the deliver button that the tap disabled, so the user can
                // retry.
                findViewById(R.id.deliverHereButton).setEnabled(true);
                handleRetrofitError(error);
            }

            @Override
            public void success(CartDetails cartResponse, Response response) {
                hideProgressHUD();
                cartDetails = cartResponse;

                // A cart with no errors moves on and leaves the button disabled until the next
                // rebuild. Otherwise only the first error is shown, the user stays here and the
                // button is enabled again.
                if (cartDetails.getErrors().isEmpty()) {
                    Intent intent = new Intent(getBaseContext(), GiftWrapActivity.class);
                    intent.putExtra("PINCODE", pincode);
                    intent.putExtra("ADDRESS", selectedAddress);
                    intent.putExtra("CART", cartDetails);
                    startActivity(intent);
                } else {
                    findViewById(R.id.deliverHereButton).setEnabled(true);
                    Snackbar.make(
                            findViewById(android.R.id.content), cartDetails.getErrors().get(0), Snackbar.LENGTH_LONG
                    ).show();
                }
            }
        });
    }

    /**
     * Logs a checkout_progress event for step "1" with option select_address; it is called only in
     * checkout mode.
     */
    private void sendGACheckoutStep() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CHECKOUT_STEP, "1");
        bundle.putString(FirebaseAnalytics.Param.CHECKOUT_OPTION, "select_address");
        getFirebaseAnalytics().logEvent("checkout_progress", bundle);
    }

    /**
     * Opens the add screen with this address attached as ADDRESS. It shares request code 1 with
     * addAddress, so a saved edit also reloads the list.
     */
    private void updateAddress(Address address) {
        Intent intent = new Intent(getBaseContext(), AddAddressActivity.class);
        intent.putExtra("ADDRESS", address);
        startActivityForResult(intent, 1);
    }
}
