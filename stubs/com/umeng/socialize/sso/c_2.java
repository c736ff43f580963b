// Stand-in for Umeng social's Sina SSO handler (com.umeng.socialize.sso): see f.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class c_2 extends f {
    public c_2() {
        super(null, SHARE_MEDIA.SINA);
    }
}
