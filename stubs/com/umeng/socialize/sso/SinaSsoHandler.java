// Stand-in for Umeng social's Sina SSO handler SinaSsoHandler (com.umeng.socialize.sso): see UMSsoHandler.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {
    public SinaSsoHandler() {
        super(null, SHARE_MEDIA.SINA);
    }
}
