// Stand-in for Umeng social's UMSocialService (com.umeng.socialize.controller): keeps the share content and
// hands a share to the handler registered for the platform.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.n;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.sso.f;

public class UMSocialService {
    /** Result code of a share to a platform that has no handler. */
    public static final int STATUS_NO_HANDLER = -103;
    private final SocializeEntity entity;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public n c() {
        return n.b();
    }

    /** Sets the share content (kept per platform) or the default media. */
    public void a(UMediaObject media) {
        entity.setMedia(media);
    }

    /** Shares to the platform through its registered handler. */
    public void a(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        f handler = n.b().a(platform.getReqCode());
        if (handler != null) {
            handler.getPlatform().k.onClick(context, entity, listener);
        } else if (listener != null) {
            listener.a();
            listener.a(platform, STATUS_NO_HANDLER, entity);
        }
    }
}
