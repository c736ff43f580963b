// Stand-in for Umeng social's dialog utils (com.umeng.socialize.utils): builds a progress dialog.
package com.umeng.socialize.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class d_2 {
    public static ProgressDialog a(Context context, String title, String message, boolean indeterminate) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        return dialog;
    }
}
