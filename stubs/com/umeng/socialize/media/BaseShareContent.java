// Stand-in for Umeng social's share-content base (com.umeng.socialize.media): the text, title, target URL and
// image shared to one platform.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent implements UMediaObject {
    private String text;
    private String title;
    private String targetUrl;
    private BaseImage image;

    /** The platform this content is for. */
    public abstract SHARE_MEDIA getTargetPlatform();

    public void setShareContent(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /** Sets the image (other media are not images and are not kept). */
    public void setShareMedia(UMediaObject media) {
        if (media instanceof BaseImage) {
            image = (BaseImage) media;
        }
    }

    public String getShareContent() {
        return text;
    }

    public BaseImage getShareImage() {
        return image;
    }

    @Override
    public String toString() {
        return getTargetPlatform() + " [" + title + "] " + text + " " + targetUrl + " " + image;
    }
}
