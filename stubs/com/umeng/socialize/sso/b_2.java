// Stand-in for Umeng social's Qzone SSO handler (com.umeng.socialize.sso): see f.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class b_2 extends f {
    public b_2(Activity activity, String appId, String appKey) {
        super(activity, SHARE_MEDIA.QZONE);
    }
}
