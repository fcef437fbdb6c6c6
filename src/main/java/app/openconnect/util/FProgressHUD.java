/*
 * Wraps a ProgressDialog that the back key and outside touches can't dismiss. Callers create it,
 * chain setStyle and setLabel, and show it; they then move it with setMaxProgress and setProgress
 * and finally dismiss it.
 */
package app.openconnect.util;

import android.app.ProgressDialog;
import android.content.Context;

/** A progress dialog with a determinate indicator and a label. */
public class FProgressHUD {

    public enum Style { PIE_DETERMINATE }

    private final ProgressDialog dialog;

    private FProgressHUD(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    public FProgressHUD setStyle(Style style) {
        // The style argument is ignored: every style gives a horizontal determinate bar.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        return this;
    }

    public FProgressHUD setLabel(String label) {
        dialog.setMessage(label);
        return this;
    }

    public void setMaxProgress(int max) {
        dialog.setMax(max);
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
