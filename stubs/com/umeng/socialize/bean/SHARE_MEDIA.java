// Stand-in for Umeng social's SHARE_MEDIA (com.umeng.socialize.bean): the share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE, SMS, TENCENT;

    /** The request code of the platform's handler. */
    public int getReqCode() {
        return 5650 + ordinal();
    }
}
