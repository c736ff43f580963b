/*
 * Stand-in for the Easemob chat SDK's com.easemob.EMEventListener: receives the events it was
 * registered for through EMChatManager.registerEventListener, on the main looper.
 */
package com.easemob;

public interface EMEventListener {

    void onEvent(EMNotifierEvent event);
}
