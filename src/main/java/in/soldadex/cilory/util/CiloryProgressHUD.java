/*
 * Shows a centered, undimmed, unanimated progress dialog built from the ProgressHUD style and
 * cilory_progress_hud layout, returned already visible so the caller must dismiss it.
 */
package in.soldadex.cilory.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;

import in.soldadex.cilory.R;

public class CiloryProgressHUD extends Dialog {

    public CiloryProgressHUD(Context context) {
        super(context);
    }

    public CiloryProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Touches outside never cancel the dialog; when cancelable is true only the back key does, and
     * onCancelListener then runs.
     */
    public static CiloryProgressHUD show(Context context, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        CiloryProgressHUD dialog = new in.soldadex.cilory.util.CiloryProgressHUD(context, R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setContentView(R.layout.cilory_progress_hud);
        
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(onCancelListener);
		
        WindowManager.LayoutParams wlmp = dialog.getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER;

		// Zero dim leaves the screen behind undimmed; the edited attributes apply only once
		// written back by setAttributes.
		wlmp.dimAmount = 0.0f;
		dialog.getWindow().setAttributes(wlmp);
		dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
		dialog.show();

        return dialog;
    }
}
