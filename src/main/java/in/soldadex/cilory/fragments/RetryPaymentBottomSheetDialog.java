/*
 * Bottom sheet that shows a payment total and two buttons; either button passes its own view id to
 * the host activity through BottomSheetListener and then dismisses the sheet. onAttach requires
 * the host to implement the listener. The total text lives only in a field, so it is written to
 * the saved state and read back when the framework recreates the sheet through the empty
 * constructor.
 */
package in.soldadex.cilory.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.soldadex.cilory.R;

public class RetryPaymentBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * buttonClicked receives R.id.retryBtn or R.id.tryOthersBtn, which tells the host which choice
     * was made.
     */
    public interface BottomSheetListener {
        void buttonClicked(int buttonId);
    }

    private BottomSheetListener bottomSheetListener;
    private String retryTotalDetail;

    /**
     * The framework recreates the dialog through this constructor; the total text then comes back
     * from the saved state.
     */
    public RetryPaymentBottomSheetDialog() {
    }

    public RetryPaymentBottomSheetDialog(String retryTotalDetail){
        this.retryTotalDetail = retryTotalDetail;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needed because the one-argument constructor does not put the total into the arguments.
        outState.putString("retryTotalDetail", retryTotalDetail);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here at attach time, not later at
            // the first click.
            bottomSheetListener = (BottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement RetryPaymentBottomSheetDialog.BottomSheetListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_retry_payment, container, false);
        // savedInstanceState is non-null only on recreation, and then replaces the field, which
        // the empty constructor leaves null.
        if (savedInstanceState != null) {
            retryTotalDetail = savedInstanceState.getString("retryTotalDetail");
        }

        TextView retryTotal = v.findViewById(R.id.retryTotal);
        // The total is joined into HTML, so any markup in it is rendered; a null total shows as
        // "null".
        retryTotal.setText(Html.fromHtml("<b>Total: </b>"+retryTotalDetail));

        v.findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons share this logic; only the reported id differs.
                bottomSheetListener.buttonClicked(view.getId());
                dismiss();
            }
        });
        v.findViewById(R.id.tryOthersBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetListener.buttonClicked(view.getId());
                dismiss();
            }
        });
        return v;
    }
}
