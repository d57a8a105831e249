/*
 * Shows a toast: display shows the given text for the long duration, displayShort shows a string
 * resource for the short one.
 */
package com.zalnorio.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void display(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void displayShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
