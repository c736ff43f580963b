// Stand-in for Umeng social's SocializeEntity (com.umeng.socialize.bean): what a service shares: the media per
// platform, a default media and text, and the share type.
package com.umeng.socialize.bean;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMediaObject;

import java.util.EnumMap;
import java.util.Map;

public class SocializeEntity {
    /** The descriptor of the service. */
    public String descriptor;
    private final Map<SHARE_MEDIA, UMediaObject> platformMedia = new EnumMap<SHARE_MEDIA, UMediaObject>(SHARE_MEDIA.class);
    private final ShakeMsg shakeMsg = new ShakeMsg();
    private UMediaObject media;
    private String text;
    private ShareType shareType = ShareType.NORMAL;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }

    /** The text of a shake share. */
    public static class ShakeMsg {
        public String text;
    }

    /** Keeps a platform's content under its platform, any other media as the default one. */
    public void setMedia(UMediaObject m) {
        if (m instanceof BaseShareContent) {
            platformMedia.put(((BaseShareContent) m).getTargetPlatform(), m);
        } else {
            media = m;
        }
    }

    /** The media for the platform, or the default media. */
    public UMediaObject getMedia(SHARE_MEDIA platform) {
        UMediaObject m = platformMedia.get(platform);
        return m != null ? m : media;
    }

    /** The default media. */
    public UMediaObject getMedia() {
        return media;
    }

    /** The default text. */
    public String getShareContent() {
        return text;
    }

    public ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareType type) {
        shareType = type;
    }

    public ShakeMsg getShakeMsg() {
        return shakeMsg;
    }
}
