// Stand-in for Umeng social's share-content base (com.umeng.socialize.media): the text, title, target URL and
// image shared to one platform.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent implements UMediaObject {
    private String text;
    private String title;
    private String targetUrl;
    private n image;

    /** The platform this content is for. */
    public abstract SHARE_MEDIA getTargetPlatform();

    public void d(String text) {
        this.text = text;
    }

    public void a(String title) {
        this.title = title;
    }

    public void b(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /** Sets the image (other media are not images and are not kept). */
    public void a(UMediaObject media) {
        if (media instanceof n) {
            image = (n) media;
        }
    }

    public String k() {
        return text;
    }

    public n l() {
        return image;
    }

    @Override
    public String toString() {
        return getTargetPlatform() + " [" + title + "] " + text + " " + targetUrl + " " + image;
    }
}
