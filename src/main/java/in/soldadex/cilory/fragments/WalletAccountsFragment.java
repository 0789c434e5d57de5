/*
 * Lists the wallet's bank accounts, taken from the host WalletDetailsActivity, as cards, each with
 * an update button, plus a button to add an account. Both add and update open AddAccountActivity
 * under request code 1; when it returns RESULT_OK, the wallet is fetched again, stored in the
 * host, the list rebuilt and the host's balance refreshed. The view and inflater fields are set in
 * onCreateView, so buildAccountsLayout works only after that.
 */
package in.soldadex.cilory.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import in.soldadex.cilory.AddAccountActivity;
import in.soldadex.cilory.BaseActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.WalletDetailsActivity;
import in.soldadex.cilory.model.json.Wallet;
import in.soldadex.cilory.model.json.WalletAccount;
import in.soldadex.cilory.service.HttpService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WalletAccountsFragment extends Fragment {

    private View view;
    private LayoutInflater inflater;

    public WalletAccountsFragment() {
        // Required empty public constructor
    }

    public static WalletAccountsFragment newInstance() {
        WalletAccountsFragment fragment = new WalletAccountsFragment();
        return fragment;
    }

    /**
     * Shares request code 1 with updateAccount, so both lead to the same refresh in
     * onActivityResult.
     */
    public void addAccount() {
        Intent add = new Intent(getContext(), AddAccountActivity.class);
        startActivityForResult(add, 1);
    }

    /**
     * Clears the container first, so calling this again after a refresh replaces the cards instead
     * of adding duplicates. The host must be a WalletDetailsActivity.
     */
    public void buildAccountsLayout() {
        LinearLayout walletAccountsLayout = (LinearLayout) view.findViewById(R.id.walletAccountsLayout);
        Wallet wallet = ((WalletDetailsActivity) getActivity()).getWallet();
        walletAccountsLayout.removeAllViews();
        for (final WalletAccount account : wallet.getAccounts()) {
            // Inflating with a null parent drops the root layout params from the XML, so params
            // are set explicitly below.
            CardView accountCardView = (CardView) inflater.inflate(R.layout.card_wallet_account, null);
            LinearLayout.LayoutParams accountLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Leaves a 10 px gap below each card.
            accountLayoutParams.setMargins(0, 0, 0, 10);
            accountCardView.setLayoutParams(accountLayoutParams);

            TextView accountName = (TextView) accountCardView.findViewById(R.id.accountName);
            accountName.setText(account.getAccountName());
            TextView accountNumber = (TextView) accountCardView.findViewById(R.id.accountNumber);
            accountNumber.setText(account.getAccountNumber());
            TextView accountBankName = (TextView) accountCardView.findViewById(R.id.accountBankAndCity);
            // Shown as "bank, city" on one line.
            accountBankName.setText(account.getBankName() + ", " + account.getBankCity());
            TextView ifscCode = (TextView) accountCardView.findViewById(R.id.ifscCode);
            ifscCode.setText(account.getIfscCode());
            accountCardView.findViewById(R.id.updateAccountButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateAccount(account);
                }
            });

            walletAccountsLayout.addView(accountCardView);
        }
        // Set again on each rebuild; the new listener replaces the previous one.
        view.findViewById(R.id.addAccountBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAccount();
            }
        });
        // The empty-state view is shown only when there are no accounts.
        if (wallet.getAccounts().isEmpty()) {
            view.findViewById(R.id.noWalletAccounts).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.noWalletAccounts).setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a result other than RESULT_OK leaves the list unchanged.
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK) {
                ((BaseActivity) getActivity()).showProgressHUD(true);
                // The progress HUD shown just above is hidden in both the failure and success
                // callbacks.
                HttpService.getInstance().getCustomerWallet(new Callback<Wallet>() {
                    @Override
                    public void failure(RetrofitError error) {
                        ((BaseActivity) getActivity()).hideProgressHUD();
                        ((BaseActivity) getActivity()).handleRetrofitError(error);
                    }

                    @Override
                    public void success(Wallet wallet, Response response) {
                        ((BaseActivity) getActivity()).hideProgressHUD();

                        ((WalletDetailsActivity) getActivity()).setWallet(wallet);
                        // The host's wallet is replaced first because buildAccountsLayout reads it
                        // from the activity; the Balance page's transfer list reads it too.
                        buildAccountsLayout();
                        ((WalletDetailsActivity) getActivity()).refreshBalance();
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the field before buildAccountsLayout, which looks up its widgets through it.
        view = inflater.inflate(R.layout.fragment_wallet_accounts, container, false);
        this.inflater = inflater;
        buildAccountsLayout();
        return view;
    }

    /**
     * The account goes out as the "ACCOUNT" extra, so WalletAccount must be Serializable or
     * Parcelable; request code 1 sends the result through the same refresh as adding.
     */
    public void updateAccount(WalletAccount account) {
        Intent update = new Intent(getContext(), AddAccountActivity.class);
        update.putExtra("ACCOUNT", account);
        startActivityForResult(update, 1);
    }
}
