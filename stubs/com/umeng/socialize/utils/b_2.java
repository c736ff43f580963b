// Stand-in for Umeng social's device utils (com.umeng.socialize.utils): whether a package is installed.
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class b_2 {
    public static boolean a(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
