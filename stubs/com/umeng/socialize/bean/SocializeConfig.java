// Stand-in for Umeng social's SocializeConfig (com.umeng.socialize.bean): the handlers registered per platform
// and the post listeners waiting for a share's start and result.
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {
    private static final SocializeConfig CONFIG = new SocializeConfig();
    private final Map<Integer, UMSsoHandler> handlers = new HashMap<Integer, UMSsoHandler>();
    private final List<SnsPostListener> listeners = new ArrayList<SnsPostListener>();
    private boolean checkSim = true;
    private boolean showToast = true;

    public static SocializeConfig getSocializeConfig() {
        return CONFIG;
    }

    /** Whether an SMS share first checks for a SIM card. */
    public boolean shouldCheckSim() {
        return checkSim;
    }

    /** Turns the SDK's own toasts off. */
    public void closeToast() {
        showToast = false;
    }

    /** Whether the SDK shows its own toasts. */
    public boolean isShowToast() {
        return showToast;
    }

    /** Removes the platforms' handlers. */
    public void removePlatforms(SHARE_MEDIA[] platforms) {
        for (SHARE_MEDIA platform : platforms) {
            handlers.remove(platform.getReqCode());
        }
    }

    /** Registers a handler under its request code. */
    public void setSsoHandler(UMSsoHandler handler) {
        handlers.put(handler.getRequestCode(), handler);
    }

    /** The handler registered under the request code, or null. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return handlers.get(requestCode);
    }

    /** Forgets every handler and listener. */
    public void clear() {
        handlers.clear();
        listeners.clear();
    }

    public void registerListener(SnsPostListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Tells the registered listeners of that type that a share starts. */
    public void fireOnStart(Class<?> type) {
        for (SnsPostListener listener : new ArrayList<SnsPostListener>(listeners)) {
            if (type.isInstance(listener)) {
                listener.onStart();
            }
        }
    }

    /** Tells the registered listeners of that type the share's result, and forgets them. */
    public void fireOnComplete(Class<?> type, SHARE_MEDIA platform, int code, SocializeEntity entity) {
        for (SnsPostListener listener : new ArrayList<SnsPostListener>(listeners)) {
            if (type.isInstance(listener)) {
                listeners.remove(listener);
                listener.onComplete(platform, code, entity);
            }
        }
    }
}
