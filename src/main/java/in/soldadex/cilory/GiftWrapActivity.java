package in.soldadex.cilory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import in.soldadex.cilory.model.json.Address;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.service.HttpService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Checkout screen for gift wrapping. It expects "CART", "PINCODE" and "ADDRESS" extras and passes
 * the same three on to payment options. "CART" must be present, because updateViews reads its
 * summary on every resume.
 */
public class GiftWrapActivity extends BaseActivity {
    private Address selectedAddress;
    private String pincode;
    private CartDetails cartDetails;
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_gift_wrapping;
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
        // These are set before super.onCreate so the base class setup already sees them.
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);
        cartDetails = (CartDetails) getIntent().getSerializableExtra("CART");
        pincode = getIntent().getStringExtra("PINCODE");
        selectedAddress = (Address) getIntent().getSerializableExtra("ADDRESS");
        sendGACheckoutStep();
        stopAllProgressBars();
        findViewById(R.id.contentView).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

    /**
     * Step "2" with option "gift_wrap" is sent once per onCreate, not on every resume.
     */
    private void sendGACheckoutStep() {
        Bundle checkoutStepBundle = new Bundle();
        checkoutStepBundle.putString("checkout_step", "2");
        checkoutStepBundle.putString("checkout_option", "gift_wrap");
        getFirebaseAnalytics().logEvent("checkout_progress", checkoutStepBundle);
    }

    /**
     * Wrap is always sent as 1; only the gift flag and message vary. With gift off the message is
     * sent empty. The server's reply replaces the local cart. Payment opens only when proceed is
     * true, and it receives that fresh cart; otherwise the screen is refilled from it.
     */
    private void updateCart(final boolean gift, String giftMessage, final boolean proceed) {
        RequestCartUpdate requestCartUpdate = new RequestCartUpdate();
        requestCartUpdate.setWrap(1);
        requestCartUpdate.setGift(gift ? 1 : 0);
        requestCartUpdate.setGiftMessage(!gift ? "" : giftMessage);
        showProgressHUD(false);
        HttpService.getInstance().updateCart(requestCartUpdate, new Callback<CartDetails>() {
            @Override
            public void success(CartDetails cartDetails, Response response) {
                hideProgressHUD();
                GiftWrapActivity.this.cartDetails = cartDetails;
                if (proceed) {
                    Intent intent = new Intent(getBaseContext(), CustomPaymentOptionsActivity.class);
                    intent.putExtra("PINCODE", pincode);
                    intent.putExtra("CART", GiftWrapActivity.this.cartDetails);
                    intent.putExtra("ADDRESS", selectedAddress);
                    startActivity(intent);
                } else {
                    updateViews();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressHUD();
                findViewById(R.id.continueBtn).setEnabled(true);
                handleRetrofitError(error);
            }
        });
    }

    private void updateViews() {
        TextView totalAmountText = (TextView)findViewById(R.id.cartTotal);
        totalAmountText.setText("\u20b9" + cartDetails.getCartSummary().getTotalPrice());
        // The switch, the message box and the total are refilled from the cart on each resume and
        // after each toggle, so they follow the last server reply.
        final SwitchCompat giftWrapSwitch = (SwitchCompat) findViewById(R.id.giftWrapSwitch);
        giftWrapSwitch.setChecked(cartDetails.getCartSummary().isGift());
        final EditText giftMessageText = (EditText)findViewById(R.id.editText);
        giftMessageText.setText(cartDetails.getCartSummary().getGiftMessage());
        giftMessageText.setEnabled(cartDetails.getCartSummary().isGift());
        giftWrapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A toggle saves at once but stays on this screen. A message typed afterwards is
                // only sent again by another toggle or by continue.
                updateCart(isChecked, giftMessageText.getText().toString(), false);
            }
        });
        final Button continueBtn = (Button) findViewById(R.id.continueBtn);
        continueBtn.setEnabled(true);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until the next onResume or a failed update, so a
                // second tap can't send another update and open payment twice.
                continueBtn.setEnabled(false);
                updateCart(giftWrapSwitch.isChecked(), giftMessageText.getText().toString(), true);
            }
        });
    }
}
