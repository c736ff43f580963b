// Stand-in for Umeng social's SSO handler base (com.umeng.socialize.sso). A handler registers itself with the
// config (i()) and builds its platform (d()). The platforms' apps are not on this device: a share reports to the
// post listener at once (start, then 200 when content is set for the platform, else STATUS_NO_CONTENT).
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.n;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;

public abstract class f {
    /** Result code of a share to a platform that has no content set. */
    public static final int STATUS_NO_CONTENT = -102;
    protected com.umeng.socialize.bean.b_2 G;
    protected Context D;
    protected n C = n.b();
    /** The platform served (handlers that override k_() and d() leave it unset). */
    protected SHARE_MEDIA platform;

    protected f() {
    }

    protected f(Context context, SHARE_MEDIA platform) {
        D = context;
        this.platform = platform;
    }

    /** Registers this handler, so that shares to its platform reach it. */
    public void i() {
        C.a(this);
    }

    /** The platform, built by d() when first asked for. */
    public com.umeng.socialize.bean.b_2 getPlatform() {
        if (G == null) {
            G = d();
        }
        return G;
    }

    protected com.umeng.socialize.bean.b_2 d() {
        G = new com.umeng.socialize.bean.b_2(platform.name().toLowerCase(), platform.name(), -1);
        G.k = new SocializeListeners.OnSnsPlatformClickListener() {
            @Override
            public void onClick(Context context, SocializeEntity entity, SnsPostListener listener) {
                a(G, entity, listener);
            }
        };
        return G;
    }

    /** Shares the entity's content for the platform: with no platform app here, the result is reported at once. */
    protected void a(com.umeng.socialize.bean.b_2 snsPlatform, SocializeEntity entity, SnsPostListener listener) {
        Log.i("UMSocial", "share " + entity.a(platform));
        C.b(listener);
        C.b(SnsPostListener.class);
        C.a(SnsPostListener.class, platform, entity.a(platform) != null ? 200 : STATUS_NO_CONTENT, entity);
    }

    /** Whether the platform's app is installed: none is, here. */
    public boolean j_() {
        return false;
    }

    /** Authorization goes through the platform's app, which is not here. */
    public void a(Activity activity, SocializeListeners.UMAuthListener listener) {
    }

    /** The result of the platform's authorization screen, which is never opened here. */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    protected void b(boolean authorize) {
    }

    public int k_() {
        return platform.getReqCode();
    }

    /** Whether the platform shares without authorization. */
    public boolean e() {
        return false;
    }
}
