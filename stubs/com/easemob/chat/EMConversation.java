/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMConversation: the messages with one user
 * or in one group, oldest first, with unread flags. Every message is kept on the device (a JSON
 * file per conversation, see EMChatManager); "in memory" are the newest getMsgCount() of them,
 * and loadMoreMsgFromDB brings older ones in, page by page.
 */
package com.easemob.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final String userName;
    private boolean group;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int inMemory;
    /** Where the conversation is kept; null for one that is not registered with EMChatManager. */
    File file;

    public EMConversation(String userName) {
        this.userName = userName;
    }

    /** Reads a kept conversation (or starts an empty one) with only its newest message in memory. */
    static EMConversation load(String userName, File file) {
        EMConversation conversation = new EMConversation(userName);
        conversation.file = file;
        if (file != null && file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                JSONObject json = JSON.parseObject(bytes.toString("UTF-8"));
                conversation.group = json.getBooleanValue("group");
                JSONArray messages = json.getJSONArray("messages");
                for (int i = 0; i < messages.size(); i++) {
                    conversation.messages.add(EMMessage.fromJson(messages.getJSONObject(i)));
                }
                conversation.inMemory = Math.min(1, conversation.messages.size());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return conversation;
    }

    synchronized void save() {
        if (file == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (EMMessage message : messages) {
            array.add(message.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("group", group);
        json.put("messages", array);
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            out.write(json.toJSONString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    synchronized EMMessage findMessage(String msgId) {
        for (EMMessage message : messages) {
            if (message.msgId.equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    /** The other user's hx id, or the group id. */
    public String getUserName() {
        return userName;
    }

    public synchronized boolean isGroup() {
        return group;
    }

    public synchronized void setGroup(boolean group) {
        this.group = group;
        save();
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
        save();
    }

    /** The messages in memory, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages.subList(messages.size() - inMemory, messages.size()));
    }

    /** All kept messages, in memory or not. */
    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    /**
     * Brings up to pageSize messages older than startMsgId (older than those in memory when null)
     * into memory and returns them, oldest first.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = messages.size() - inMemory;
        if (startMsgId != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).msgId.equals(startMsgId)) {
                    end = i;
                    break;
                }
            }
        }
        int start = Math.max(0, end - pageSize);
        inMemory = Math.max(inMemory, messages.size() - start);
        return new ArrayList<EMMessage>(messages.subList(start, end));
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return loadMoreMsgFromDB(startMsgId, pageSize);
    }

    /** The number of messages in memory. */
    public synchronized int getMsgCount() {
        return inMemory;
    }

    /** The message at position among those in memory; it counts as read from now on. */
    public synchronized EMMessage getMessage(int position) {
        EMMessage message = messages.get(messages.size() - inMemory + position);
        if (message.unread) {
            message.unread = false;
            save();
        }
        return message;
    }

    /** Adds a message (once: a message already here is left as it is) and keeps it. */
    public synchronized void addMessage(EMMessage message) {
        if (findMessage(message.msgId) == null) {
            messages.add(message);
            inMemory++;
            save();
        }
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }
}
