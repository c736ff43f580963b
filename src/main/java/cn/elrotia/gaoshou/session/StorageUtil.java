package cn.elrotia.gaoshou.session;

import android.os.Environment;

/**
 * External storage checks.
 */
public class StorageUtil {

    /** True when external storage is mounted and writable. */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
