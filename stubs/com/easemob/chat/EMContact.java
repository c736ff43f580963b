/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMContact: a chat contact (the superclass of
 * the app's User) with its eid, chat user name (hx id) and nick.
 */
package com.easemob.chat;

import android.os.Parcel;

public class EMContact {

    protected String eid;
    protected String username;
    protected String nick;

    public EMContact() {
    }

    public String getEid() {
        return eid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    /** Writes eid, username and nick, in that order; the app's User reads them back so. */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eid);
        dest.writeString(username);
        dest.writeString(nick);
    }
}
