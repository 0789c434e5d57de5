/*
 * Shows the wallet balance from the host WalletDetailsActivity, lets the user pick one linked bank
 * account, and runs a bank-transfer dialog for that account. onCreateView stores the root view and
 * inflater, picks the starting account, then calls buildLayout, which fills in the balance, the
 * account rows and the transfer button. The dialog requests an OTP, verifies it, then fetches the
 * wallet again, hands it to the activity, rebuilds this layout and asks the activity to refresh
 * its transactions. selectedAccountId is shared by the row click handlers, both transfer calls and
 * the saved instance state.
 */
package in.soldadex.cilory.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import in.soldadex.cilory.R;
import in.soldadex.cilory.WalletDetailsActivity;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Wallet;
import in.soldadex.cilory.model.json.WalletAccount;
import in.soldadex.cilory.service.HttpService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WalletBalanceFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; buildLayout finds every widget through it, so
     * buildLayout must not run before onCreateView.
     */
    private View view;

    /**
     * Kept from onCreateView so that buildLayout can inflate one row per account on each rebuild.
     */
    private LayoutInflater inflater;

    /**
     * Account id sent with both transfer calls. It is 0 until onCreateView picks the first account
     * or restores the saved one, and each row click changes it.
     */
    private int selectedAccountId;


    /**
     * Takes no arguments; all the data comes from the host activity's wallet.
     */
    public static WalletBalanceFragment newInstance() {
        return new WalletBalanceFragment();
    }

    /**
     * Rebuilds the screen from the activity's current wallet, so calling it again after the wallet
     * is replaced shows the new data. The host must be a WalletDetailsActivity or the cast fails.
     */
    public void buildLayout(){
        TextView walletBalanceTextView = (TextView) view.findViewById(R.id.walletBalanceTextView);
        Wallet wallet = ((WalletDetailsActivity)getActivity()).getWallet();
        // The cast to int drops the fraction, so a balance of 149.75 shows as ₹149.
        walletBalanceTextView.setText("\u20B9"+(int)wallet.getBalance());

        LinearLayout walletAccountsLayout = (LinearLayout)view.findViewById(R.id.walletAccountsLayout);
        // This test uses the same truncated value, so any balance under 1, such as 0.6, counts as
        // zero and hides the account list and the transfer button. A later rebuild that finds both
        // money and accounts shows them again.
        if((int)wallet.getBalance()==0 || wallet.getAccounts().isEmpty()) {
            view.findViewById(R.id.walletAccountsLayoutContainer).setVisibility(View.GONE);
            view.findViewById(R.id.initiateBankTransferBtn).setVisibility(View.GONE);

        }
        else{
            view.findViewById(R.id.walletAccountsLayoutContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.initiateBankTransferBtn).setVisibility(View.VISIBLE);
        }

        // Rows from an earlier call are removed so that each account appears only once after a
        // rebuild.
        walletAccountsLayout.removeAllViews();
        int i=0;

        // Holds only the rows from this build. Every click handler walks this list to uncheck the
        // other rows, which gives single-choice behaviour.
        final ArrayList<CheckedTextView> checkedTextViews=new ArrayList<CheckedTextView>();
        for(final WalletAccount account : wallet.getAccounts()){
            final CheckedTextView checkedTextView=(CheckedTextView)inflater.inflate(R.layout.table_row_account,null);
            checkedTextView.setText(account.getAccountName()+", "+account.getAccountNumber()+", "+account.getBankName());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            params.setMargins(0, 0, 0, 20);
            // Every row except the last gets a bottom border and a 20-pixel bottom margin. With 3
            // accounts, i is 0 and 1 for the first two rows (both below 2) and 2 for the last,
            // which fails the test.
            if(i++<wallet.getAccounts().size()-1) {
                checkedTextView.setBackgroundResource(R.drawable.border_bottom);
                checkedTextView.setLayoutParams(params);
            }
            // Checks the row whose id matches the stored one, so the selection survives a rebuild
            // or the fragment being recreated.
            if(account.getAccountId()==selectedAccountId){
                checkedTextView.setChecked(true);
            }
            checkedTextViews.add(checkedTextView);
            checkedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecks all rows before checking the clicked one, so exactly one row stays
                    // checked and selectedAccountId follows it.
                    for(CheckedTextView ctv : checkedTextViews){
                        ctv.setChecked(false);
                    }
                    checkedTextView.setChecked(true);
                    selectedAccountId=account.getAccountId();
                }
            });

            walletAccountsLayout.addView(checkedTextView);
        }

        // A new listener is set on each build and replaces the previous one, so one tap opens only
        // one dialog.
        view.findViewById(R.id.initiateBankTransferBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
                dialogBuilder.setTitle("Initiate Bank Transfer");
                LayoutInflater inflater =  LayoutInflater.from(v.getContext());
                View dialogView = inflater.inflate(R.layout.dialog_transfer_otp, null);
                dialogBuilder.setView(dialogView);
                // Because the dialog is not cancelable, back presses and taps outside it leave it
                // open, and Cancel is the only way to close it before the Done step.
                dialogBuilder.setCancelable(false)
                        .setPositiveButton("Continue", null)
                        .setNegativeButton("Cancel" , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final EditText otp = (EditText)dialogView.findViewById(R.id.otp);
                final TextView message = (TextView)dialogView.findViewById(R.id.message);

                final AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The builder gave this button no handler; attaching a View listener after
                        // the dialog is shown means a tap no longer closes the dialog, so it can
                        // move through its steps.
                        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // The positive button steps through Continue -> Confirm -> Done
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The step is read from the button label, ignoring case, so the
                                // label set in each success callback acts as the state of the
                                // flow.
                                if("Continue".equalsIgnoreCase(positiveButton.getText().toString())){
                                    ((WalletDetailsActivity)getActivity()).showProgressHUD(false);
                                    // Requests an OTP for the selected account. If the call fails
                                    // or returns errors, the label stays on Continue, and the next
                                    // tap tries again.
                                    HttpService.getInstance().updateCustomerWallet(selectedAccountId, true, false, null, null, null, null, null,
                                            new Callback<GenericResponse>() {
                                                @Override
                                                public void success(GenericResponse genericResponse, Response response) {
                                                    ((WalletDetailsActivity)getActivity()).hideProgressHUD();
                                                    // A reply with errors sent no OTP, so the step stays on Continue.
                                                    if(!genericResponse.getErrors().isEmpty()){
                                                        Toast.makeText(getActivity(),
                                                                genericResponse.getErrors().get(0),
                                                                Toast.LENGTH_LONG).show();
                                                        return;
                                                    }
                                                    Toast.makeText(getActivity(),
                                                            "OTP sent to initiate bank transfer",
                                                            Toast.LENGTH_LONG).show();
                                                    message.setText("Please enter the OTP sent");
                                                    otp.setVisibility(View.VISIBLE);
                                                    // Changing the label sends the next tap to the
                                                    // Confirm branch.
                                                    positiveButton.setText("Confirm");
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    ((WalletDetailsActivity)getActivity()).hideProgressHUD();
                                                    ((WalletDetailsActivity)getActivity()).handleRetrofitError(error);
                                                }
                                            });
                                }
                                else if("Confirm".equalsIgnoreCase(positiveButton.getText().toString())) {
                                    ((WalletDetailsActivity)getActivity()).showProgressHUD(false);
                                    // Sends the OTP exactly as typed, even if the field is empty.
                                    // A reply with errors shows the first error and leaves the
                                    // label on Confirm, so the user can type the OTP again.
                                    HttpService.getInstance().verifyTransferOTP(selectedAccountId, otp.getText().toString(), new Callback<GenericResponse>() {
                                        @Override
                                        public void success(GenericResponse genericResponse, Response response) {
                                            ((WalletDetailsActivity)getActivity()).hideProgressHUD();
                                            if(!genericResponse.getErrors().isEmpty()){
                                                Toast.makeText(getActivity(),
                                                        genericResponse.getErrors().get(0),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                            else {
                                                message.setText("Transfer has been initiated. Please check your bank account after 3-5 business days.");
                                                otp.setVisibility(View.GONE);
                                                positiveButton.setText("Done");

                                                // With Cancel hidden, Done is the only way out, so
                                                // the wallet reload in the last branch runs after
                                                // every confirmed transfer.
                                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                                            }
                                        }
                                        @Override
                                        public void failure(RetrofitError error) {
                                            ((WalletDetailsActivity)getActivity()).hideProgressHUD();
                                            ((WalletDetailsActivity)getActivity()).handleRetrofitError(error);
                                        }
                                    });
                                }
                                else{
                                    // This branch is reached once the label reads Done. The dialog
                                    // closes first, then the wallet is fetched again so that the
                                    // new balance and transactions show.
                                    alertDialog.dismiss();
                                    ((WalletDetailsActivity)getActivity()).showProgressHUD(true);
                                    HttpService.getInstance().getCustomerWallet(new Callback<Wallet>() {
                                        @Override
                                        public void success(Wallet wallet, Response response) {
                                            // Leaving the screen while this runs detaches the
                                            // fragment; its activity is then gone.
                                            if(getActivity()==null) return;
                                            ((WalletDetailsActivity)getActivity()).hideProgressHUD();
                                            ((WalletDetailsActivity)getActivity()).setWallet(wallet);
                                            // Rereads the wallet just stored in the activity. It
                                            // also registers a new transfer button listener.
                                            buildLayout();
                                            ((WalletDetailsActivity)getActivity()).refreshTransactions();
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            if(getActivity()==null) return;
                                            ((WalletDetailsActivity)getActivity()).hideProgressHUD();
                                            ((WalletDetailsActivity)getActivity()).handleRetrofitError(error);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                alertDialog.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to container here; the fragment manager adds it.
        view = inflater.inflate(R.layout.fragment_wallet_balance, container, false);
        this.inflater=inflater;

        // Selects the first account by default. With no accounts the id stays 0, but buildLayout
        // then hides the transfer button.
        List<WalletAccount> accounts = ((WalletDetailsActivity)getActivity()).getWallet().getAccounts();
        if(!accounts.isEmpty()) {
            selectedAccountId = accounts.get(0).getAccountId();
        }

        // Read after the default is set, so a selection saved before recreation takes precedence.
        if(savedInstanceState!=null && savedInstanceState.containsKey("selectedAccountId")) {
            selectedAccountId = savedInstanceState.getInt("selectedAccountId",0);
        }

        // Runs only after both view and inflater have been stored, which buildLayout requires.
        buildLayout();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreateView reads back.
        outState.putInt("selectedAccountId", selectedAccountId);
        super.onSaveInstanceState(outState);
    }
}
