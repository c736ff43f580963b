// Stand-in for Umeng social's SSO handler base UMSsoHandler (com.umeng.socialize.sso). A handler registers itself
// with the config (addToSocialSDK()) and builds its platform (createNewPlatform()). The platforms' apps are not on
// this device: a share reports to the post listener at once (start, then 200 when content is set for the platform,
// else STATUS_NO_CONTENT).
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;

public abstract class UMSsoHandler {
    /** Result code of a share to a platform that has no content set. */
    public static final int STATUS_NO_CONTENT = -102;
    protected SnsPlatform mSnsPlatform;
    protected Context mContext;
    protected SocializeConfig mConfig = SocializeConfig.getSocializeConfig();
    /** The platform served (handlers that override getRequestCode() and createNewPlatform() leave it unset). */
    protected SHARE_MEDIA platform;

    protected UMSsoHandler() {
    }

    protected UMSsoHandler(Context context, SHARE_MEDIA platform) {
        mContext = context;
        this.platform = platform;
    }

    /** Registers this handler, so that shares to its platform reach it. */
    public void addToSocialSDK() {
        mConfig.setSsoHandler(this);
    }

    /** The platform, built by createNewPlatform() when first asked for. */
    public SnsPlatform getPlatform() {
        if (mSnsPlatform == null) {
            mSnsPlatform = createNewPlatform();
        }
        return mSnsPlatform;
    }

    protected SnsPlatform createNewPlatform() {
        mSnsPlatform = new SnsPlatform(platform.name().toLowerCase(), platform.name(), -1);
        mSnsPlatform.clickListener = new SocializeListeners.OnSnsPlatformClickListener() {
            @Override
            public void onClick(Context context, SocializeEntity entity, SnsPostListener listener) {
                handleOnClick(mSnsPlatform, entity, listener);
            }
        };
        return mSnsPlatform;
    }

    /** Shares the entity's content for the platform: with no platform app here, the result is reported at once. */
    protected void handleOnClick(SnsPlatform snsPlatform, SocializeEntity entity, SnsPostListener listener) {
        Log.i("UMSocial", "share " + entity.getMedia(platform));
        mConfig.registerListener(listener);
        mConfig.fireOnStart(SnsPostListener.class);
        mConfig.fireOnComplete(SnsPostListener.class, platform,
                entity.getMedia(platform) != null ? 200 : STATUS_NO_CONTENT, entity);
    }

    /** Whether the platform's app is installed: none is, here. */
    public boolean isClientInstalled() {
        return false;
    }

    /** Authorization goes through the platform's app, which is not here. */
    public void authorize(Activity activity, SocializeListeners.UMAuthListener listener) {
    }

    /** The result of the platform's authorization screen, which is never opened here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    protected void handleAuthorize(boolean authorize) {
    }

    public int getRequestCode() {
        return platform.getReqCode();
    }

    /** Whether the platform shares without authorization. */
    public boolean sharesWithoutAuthorize() {
        return false;
    }
}
