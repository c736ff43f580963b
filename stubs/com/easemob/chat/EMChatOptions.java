/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMChatOptions: the notification and speaker
 * switches, held in memory by EMChatManager.
 */
package com.easemob.chat;

public class EMChatOptions {

    private boolean notificationEnable = true;
    private boolean useSpeaker = true;

    public boolean getNotificationEnable() {
        return notificationEnable;
    }

    public void setNotificationEnable(boolean enable) {
        notificationEnable = enable;
    }

    public boolean getUseSpeaker() {
        return useSpeaker;
    }

    public void setUseSpeaker(boolean useSpeaker) {
        this.useSpeaker = useSpeaker;
    }
}
