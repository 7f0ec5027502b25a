package com.pelrovo.app.gosave.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows the app's alerts and its progress dialog.
 * <p>Alerts with a single OK button, and one shared blocking progress dialog: showProgress replaces
 * the one showing, dismissProgress closes it and is safe when nothing is showing.</p>
 */
public class AlertUtils {

    private static ProgressDialog progressDialog;

    /**
     * Callers run this from network callbacks, where a fragment may already be detached (null
     * context) or its activity finishing; then there is no one to show the alert to.
     */
    public static void showAlert(Context context, String title, String message) {
        if (context == null) return;
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    public static void showProgress(Activity activity) {
        showProgress(activity, null);
    }

    public static void showProgress(Activity activity, String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(activity);
        if (message != null) progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // Its activity is already gone, and the dialog's window with it.
                e.printStackTrace();
            }
        }
        progressDialog = null;
    }
}
