// Stand-in for Umeng social's SocializeUtils (com.umeng.socialize.utils): SIM state, file URIs of shared
// images, safe dialog show/dismiss and the share log.
package com.umeng.socialize.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.media.UMediaObject;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SocializeUtils {
    /** URIs of images handed to other apps, revoked before the next share. */
    public static Set<Uri> grantedUris = new HashSet<Uri>();

    /** The SIM state: {whether a SIM card is ready}. */
    public static Object[] getSimInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return new Object[]{tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY};
    }

    public static void revokeUris(Context context, Set<Uri> uris) {
        for (Uri uri : uris) {
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        uris.clear();
    }

    /** The URI of a local file, or null for no path. */
    public static Uri fileUri(Context context, String path) {
        return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path));
    }

    /** Shows the dialog; a context that cannot show it is ignored. */
    public static void safeShowDialog(Dialog dialog) {
        try {
            dialog.show();
        } catch (RuntimeException e) {
            Log.w("UMSocial", "dialog not shown", e);
        }
    }

    /** Dismisses the dialog if it is showing. */
    public static void safeCloseDialog(Dialog dialog) {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            Log.w("UMSocial", "dialog not dismissed", e);
        }
    }

    /** Logs a share. */
    public static void logShare(Context context, String descriptor, String content, UMediaObject media,
            String platform) {
        Log.i("UMSocial", descriptor + " shared to " + platform + ": " + content + " " + media);
    }
}
