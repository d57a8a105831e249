/*
 * Builds a two-button confirmation dialog on the given activity and shows it before returning it,
 * so callers receive a dialog that is already visible and can keep it to dismiss later.
 */
package com.zalnorio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Utils {

    public static AlertDialog createConfirmDialog(Activity activity, String message, String title,
                                                  String positiveText, DialogInterface.OnClickListener positiveListener,
                                                  String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .create();
        // Shown here rather than by the caller, so the returned dialog needs no further call to
        // appear.
        dialog.show();
        return dialog;
    }
}
