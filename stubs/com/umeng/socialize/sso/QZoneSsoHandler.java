// Stand-in for Umeng social's Qzone SSO handler QZoneSsoHandler (com.umeng.socialize.sso): see UMSsoHandler.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {
    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(activity, SHARE_MEDIA.QZONE);
    }
}
