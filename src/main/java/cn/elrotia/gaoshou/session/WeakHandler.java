/*
 * Delivers each message, on this Handler's thread, to a MessageCallback that is reached only
 * through a weak reference. A pending message therefore does not keep the callback reachable, and
 * once the callback is collected its messages are dropped.
 */
package cn.elrotia.gaoshou.session;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

//通过弱引用持有消息回调的 Handler

public class WeakHandler extends Handler {

    public interface MessageCallback {
        void onMessage(Message msg);
    }

    private WeakReference<MessageCallback> callbackRef;

    public WeakHandler(MessageCallback msgHandler) {
        callbackRef = new WeakReference<>(msgHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback realHandler = callbackRef.get();
        if (realHandler != null) {
            realHandler.onMessage(msg);
        }
    }
}
