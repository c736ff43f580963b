// Stand-in for Umeng social's WeChat share content (com.umeng.socialize.f.b).
package com.umeng.socialize.f.b;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

public class b_2 extends BaseShareContent {
    @Override
    public SHARE_MEDIA getTargetPlatform() {
        return SHARE_MEDIA.WEIXIN;
    }
}
