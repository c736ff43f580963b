// Stand-in for Umeng social's image cache ImageCache (com.umeng.socialize.utils): the cache file of a web image,
// and its download over HTTP.
package com.umeng.socialize.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageCache {
    /** The cache file of the image at the URL. */
    public static String getCachePath(String url) {
        return new File(System.getProperty("java.io.tmpdir"), "umeng_img_" + Integer.toHexString(url.hashCode())).getPath();
    }

    /** Downloads the image at the URL into its cache file. */
    public static void download(String url) {
        File file = new File(getCachePath(url));
        File part = new File(file.getPath() + ".part");
        try {
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            part.renameTo(file);
        } catch (IOException e) {
            Log.w("UMSocial", "image download failed: " + url, e);
        }
    }
}
