// Stand-in for Umeng social's dialog utils DialogUtils (com.umeng.socialize.utils): builds a progress dialog.
package com.umeng.socialize.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {
    public static ProgressDialog createProgressDialog(Context context, String title, String message,
            boolean indeterminate) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        return dialog;
    }
}
