// Stand-in for Umeng social's UMSocialService (com.umeng.socialize.controller): keeps the share content and
// hands a share to the handler registered for the platform.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
    /** Result code of a share to a platform that has no handler. */
    public static final int STATUS_NO_HANDLER = -103;
    private final SocializeEntity entity;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    /** Sets the share content (kept per platform) or the default media. */
    public void setShareMedia(UMediaObject media) {
        entity.setMedia(media);
    }

    /** Shares to the platform through its registered handler. */
    public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        UMSsoHandler handler = SocializeConfig.getSocializeConfig().getSsoHandler(platform.getReqCode());
        if (handler != null) {
            handler.getPlatform().clickListener.onClick(context, entity, listener);
        } else if (listener != null) {
            listener.onStart();
            listener.onComplete(platform, STATUS_NO_HANDLER, entity);
        }
    }
}
