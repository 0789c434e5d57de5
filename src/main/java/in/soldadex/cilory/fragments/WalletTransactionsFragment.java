/*
 * Lists the transactions of the host WalletDetailsActivity's wallet, one row per transaction, and
 * shows an empty-state message when there are none. onCreateView stores the root view and
 * inflater, which buildLayout requires, then calls buildLayout. buildLayout can be called again
 * later to redraw from the activity's current wallet.
 */
package in.soldadex.cilory.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.soldadex.cilory.R;
import in.soldadex.cilory.WalletDetailsActivity;
import in.soldadex.cilory.model.json.WalletTransaction;

import java.util.List;

public class WalletTransactionsFragment extends Fragment {

    private View view;

    private LayoutInflater inflater;

    public static WalletTransactionsFragment newInstance() {
        return new WalletTransactionsFragment();
    }

    /**
     * Rows are cleared first, so calling this again after a transfer lists every row once.
     */
    public void  buildLayout(){

        LinearLayout walletTransactionsLayout = (LinearLayout)view.findViewById(R.id.walletTransactionsLayout);
        walletTransactionsLayout.removeAllViews();
        // The host must be a WalletDetailsActivity, or this cast fails.
        List<WalletTransaction> walletTransactions = ((WalletDetailsActivity)getActivity()).getWallet().getTransactions();
        int i=0;
        for(WalletTransaction txn: walletTransactions){
            LinearLayout tableRow = (LinearLayout)inflater.inflate(R.layout.table_row_wallet_transaction,null);
            ((TextView)tableRow.findViewById(R.id.transactionDescription)).setText(txn.getDescription());
            ((TextView)tableRow.findViewById(R.id.transactionDate)).setText(txn.getDate());
            TextView transactionAmount = (TextView)tableRow.findViewById(R.id.transactionAount);
            // Type "C", in any case, is shown as a plain amount, and every other type gets a
            // leading minus. Amounts are truncated to int, so 50.9 shows as ₹50.
            if("C".equalsIgnoreCase(txn.getType()))
                transactionAmount.setText("\u20B9" + (int)txn.getAmount());
            else
                transactionAmount.setText("- \u20B9" + (int)txn.getAmount());

            // Only rows before the last get a bottom border. With 2 transactions, i is 0 for the
            // first row and 1 for the second, which fails 1 < 1.
            if(i++<walletTransactions.size()-1)
                tableRow.setBackgroundResource(R.drawable.border_bottom);
            walletTransactionsLayout.addView(tableRow);
        }

        // Checked after the loop, so an empty list shows only the message and no rows.
        if(walletTransactions.isEmpty()){
            view.findViewById(R.id.noWalletTransactions).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.noWalletTransactions).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_wallet_transactions, container, false);

        this.inflater=inflater;
        buildLayout();
        return view;
    }
}
