// Stand-in for Umeng social's image media base (com.umeng.socialize.media): an image given by a web URL or a
// local path; a web image is downloaded to the cache file utils.a_2 names.
package com.umeng.socialize.media;

import com.umeng.socialize.utils.a_2;

import java.io.File;

public class n implements UMediaObject {
    private final String url;

    public n(String url) {
        this.url = url;
    }

    private boolean isWeb() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Whether the image is on the web and not downloaded yet. */
    public boolean b() {
        return isWeb() && !new File(a_2.c(url)).exists();
    }

    /** The URL or path the image was given by. */
    public String a() {
        return url;
    }

    /** The local file of the image: the path itself, or the downloaded copy of a web image (null before). */
    public String k() {
        if (!isWeb()) {
            return url;
        }
        File file = new File(a_2.c(url));
        return file.exists() ? file.getPath() : null;
    }

    @Override
    public String toString() {
        return "image " + url;
    }
}
