// Stand-in for Umeng social's WeChat handler (com.umeng.socialize.f.a): serves WeChat, or WeChat moments after
// d(true); see sso.f.
package com.umeng.socialize.f.a;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.f;

public class a_2 extends f {
    public a_2(Context context, String appId, String appSecret) {
        super(context, SHARE_MEDIA.WEIXIN);
    }

    /** Whether this handler shares to moments. */
    public void d(boolean toCircle) {
        platform = toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }
}
