// Stand-in for Umeng social's image media base (com.umeng.socialize.media): an image given by a web URL or a
// local path; a web image is downloaded to the cache file utils.ImageCache names.
package com.umeng.socialize.media;

import com.umeng.socialize.utils.ImageCache;

import java.io.File;

public class BaseImage implements UMediaObject {
    private final String url;

    public BaseImage(String url) {
        this.url = url;
    }

    private boolean isWeb() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Whether the image is on the web and not downloaded yet. */
    public boolean needsDownload() {
        return isWeb() && !new File(ImageCache.getCachePath(url)).exists();
    }

    /** The URL or path the image was given by. */
    public String getUrl() {
        return url;
    }

    /** The local file of the image: the path itself, or the downloaded copy of a web image (null before). */
    public String getImagePath() {
        if (!isWeb()) {
            return url;
        }
        File file = new File(ImageCache.getCachePath(url));
        return file.exists() ? file.getPath() : null;
    }

    @Override
    public String toString() {
        return "image " + url;
    }
}
