// Stand-in for Umeng social's WeChat handler UMWXHandler (com.umeng.socialize.weixin.controller): serves WeChat, or
// WeChat moments after setToCircle(true); see sso.UMSsoHandler.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    public UMWXHandler(Context context, String appId, String appSecret) {
        super(context, SHARE_MEDIA.WEIXIN);
    }

    /** Whether this handler shares to moments. */
    public void setToCircle(boolean toCircle) {
        platform = toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }
}
