// Stand-in for Umeng social's SocializeConfig (com.umeng.socialize.bean): the handlers registered per platform
// and the post listeners waiting for a share's start and result.
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.sso.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class n {
    private static final n CONFIG = new n();
    private final Map<Integer, f> handlers = new HashMap<Integer, f>();
    private final List<SnsPostListener> listeners = new ArrayList<SnsPostListener>();
    private boolean checkSim = true;
    private boolean showToast = true;

    public static n b() {
        return CONFIG;
    }

    /** Whether an SMS share first checks for a SIM card. */
    public boolean s() {
        return checkSim;
    }

    /** Turns the SDK's own toasts off. */
    public void p() {
        showToast = false;
    }

    /** Whether the SDK shows its own toasts. */
    public boolean r() {
        return showToast;
    }

    /** Removes the platforms' handlers. */
    public void b(SHARE_MEDIA[] platforms) {
        for (SHARE_MEDIA platform : platforms) {
            handlers.remove(platform.getReqCode());
        }
    }

    /** Registers a handler under its request code. */
    public void a(f handler) {
        handlers.put(handler.k_(), handler);
    }

    /** The handler registered under the request code, or null. */
    public f a(int requestCode) {
        return handlers.get(requestCode);
    }

    /** Forgets every handler and listener. */
    public void a() {
        handlers.clear();
        listeners.clear();
    }

    public void b(SnsPostListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Tells the registered listeners of that type that a share starts. */
    public void b(Class<?> type) {
        for (SnsPostListener listener : new ArrayList<SnsPostListener>(listeners)) {
            if (type.isInstance(listener)) {
                listener.a();
            }
        }
    }

    /** Tells the registered listeners of that type the share's result, and forgets them. */
    public void a(Class<?> type, SHARE_MEDIA platform, int code, SocializeEntity entity) {
        for (SnsPostListener listener : new ArrayList<SnsPostListener>(listeners)) {
            if (type.isInstance(listener)) {
                listeners.remove(listener);
                listener.a(platform, code, entity);
            }
        }
    }
}
