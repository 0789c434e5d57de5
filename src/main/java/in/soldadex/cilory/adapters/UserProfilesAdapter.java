/*
 * Shows a list of user profiles as rows, each with an email and a radio button. Tapping a row or
 * its radio makes that row the single selection and redraws every row, so only that row stays
 * checked. The selected row can show a password field whose text goes to a listener on each edit.
 * A forgot-password link opens a dialog that passes a typed email to another listener. The click
 * handler and onBindViewHolder share the selection through mSelectedItem, and each of the three
 * listeners is skipped while it is null.
 */
package in.soldadex.cilory.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.UserProfile;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.Collections;
import java.util.List;

public class UserProfilesAdapter extends RecyclerView.Adapter<UserProfilesAdapter.ViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 until setUserProfiles supplies data.
     */
    private List<UserProfile> userProfiles = Collections.emptyList();
    /**
     * Index of the chosen row, where -1 means none is chosen, so no position matches it in
     * onBindViewHolder.
     */
    private int mSelectedItem = -1;


    public int getItemCount() {
        return userProfiles.size();
    }

    /**
     * Returns the held list itself, so a caller can look up the profile at the position reported
     * by OnUserProfileClickListener.
     */
    public List<UserProfile> getUserProfiles() {
        return userProfiles;
    }

    private OnUserProfileClickListener onUserProfileClickListener;

    public void setOnUserProfileClickListener(OnUserProfileClickListener onUserProfileClickListener) {
        this.onUserProfileClickListener = onUserProfileClickListener;
    }

    public interface OnUserProfileClickListener {
        /**
         * Receives the adapter position just stored as the selection, which is -1
         * (RecyclerView.NO_POSITION) if the holder had no bound position when tapped.
         */
        void onClick(int position);
    }

    private OnUserProfileForgotClickListener onUserProfileForgotClickListener;

    public void setOnUserProfileForgotClickListener(OnUserProfileForgotClickListener onUserProfileForgotClickListener) {
        this.onUserProfileForgotClickListener = onUserProfileForgotClickListener;
    }

    public interface OnUserProfileForgotClickListener {
        /**
         * Receives only what the user typed in the forgot dialog, never the hint, and only after
         * Continue has been enabled by a valid email.
         */
        void onClick(String forgotEmailId);
    }

    private OnUserProfilePasswordListener onUserProfilePasswordListener;

    public void setOnUserProfilePasswordListener(OnUserProfilePasswordListener onUserProfilePasswordListener) {
        this.onUserProfilePasswordListener = onUserProfilePasswordListener;
    }

    public interface OnUserProfilePasswordListener {
        /**
         * Receives the whole current password text after every edit, not just the changed
         * characters.
         */
        void onPassword(String password);
    }


    /**
     * Replaces the list without notifying RecyclerView, so rows only change after a notify call or
     * a rebind, and mSelectedItem is kept as it was.
     */
    public void setUserProfiles(List<UserProfile> userProfiles) {
        this.userProfiles = userProfiles;
    }


    /**
     * A non-static inner class, so its listeners can read and write the adapter's list, selection
     * and listener fields directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView email;
        RadioButton radio;
        EditText password;
        TextView forgotPwdBtn;
        RelativeLayout passwordContainer;

        ViewHolder(View v) {
            super(v);
            email = (TextView) v.findViewById(R.id.email);
            radio = (RadioButton) v.findViewById(R.id.radio);
            password = (EditText) v.findViewById(R.id.txtPassword);
            forgotPwdBtn = (TextView) v.findViewById(R.id.forgotPwdBtn);
            passwordContainer = (RelativeLayout) v.findViewById(R.id.passwordContainer);

            // One listener serves both the row and its radio, so either tap selects the row in the
            // same way.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = getAdapterPosition();
                    // Rebinds every row, not just the new one, so the previously checked radio is
                    // cleared and the password container moves to the new selection.
                    notifyItemRangeChanged(0, userProfiles.size());
                    if (onUserProfileClickListener != null) {
                        onUserProfileClickListener.onClick(mSelectedItem);
                    }
                }
            };

            v.setOnClickListener(listener);
            radio.setOnClickListener(listener);

            // Attached once per holder; because holders are reused, the reported text belongs to
            // whichever row this holder currently shows.
            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (onUserProfilePasswordListener != null) {
                        onUserProfilePasswordListener.onPassword(password.getText().toString());
                    }
                }
            });

            forgotPwdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AlertDialog.Builder forgotDialog = new AlertDialog.Builder(v.getContext());
                    forgotDialog.setTitle("Forgot Password");
                    forgotDialog.setMessage("Enter your correct email address");

                    LayoutInflater factory = LayoutInflater.from(v.getContext());
                    // Inflated with no parent because AlertDialog.setView takes the view as it is.
                    View forgotDialogView = factory.inflate(R.layout.dialog_fortgot_password_otp, null);
                    forgotDialog.setView(forgotDialogView);

                    final EditText forgotEmailId = (EditText) forgotDialogView.findViewById(R.id.forgotEmailText);
                    // The hint shows the email of this holder's current row, but Continue sends
                    // only the text the user actually types.
                    forgotEmailId.setHint(userProfiles.get(getAdapterPosition()).getEmail());

                    // Not cancelable, so back or an outside tap does not close the dialog; only
                    // Continue or Cancel do.
                    forgotDialog.setCancelable(false)
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (onUserProfileForgotClickListener != null) {
                                        onUserProfileForgotClickListener.onClick(forgotEmailId.getText().toString());
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = forgotDialog.create();
                    alert.show();

                    // The buttons are looked up after show() because AlertDialog creates them only
                    // then, and before that getButton returns null.
                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(v.getResources().getColor(R.color.gray_light));
                    final Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    // Continue starts disabled, and the watcher below toggles it on every edit, so
                    // deleting a character that breaks the address disables it again.
                    positiveButton.setEnabled(false);

                    forgotEmailId.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (GeneralUtils.isEmail(forgotEmailId.getText().toString())) {
                                positiveButton.setEnabled(true);
                            } else {
                                positiveButton.setEnabled(false);
                            }
                        }
                    });

                }
            });

        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.radio.setChecked(position == mSelectedItem);
        // Shows the password field only on the selected row, and only when that index is below
        // size minus 2; for example, with 5 profiles, positions 0 to 2 show it while 3 and 4 keep
        // it hidden.
        holder.passwordContainer.setVisibility(position == mSelectedItem && mSelectedItem < userProfiles.size() - 2 ? View.VISIBLE : View.GONE);
        holder.email.setText(userProfiles.get(position).getEmail());
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with a null parent, which drops the layout root's own params, so the next line
        // sets full-width, wrap-content params in their place.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_profile, null);
        rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ViewHolder viewHolder = new ViewHolder(rowView);
        return viewHolder;
    }

}
