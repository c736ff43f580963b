/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMMessage: one chat message, sent or
 * received, with its body, status and flags. toJson/fromJson give the form it is kept in on the
 * device, which uses the field names of the stub server's /chat/fetch items.
 */
package com.easemob.chat;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
    }

    /** The ordinal goes into intents (ChatActivity), so the order stays. */
    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public Status status = Status.CREATE;
    public Direct direct = Direct.SEND;
    /** Sent: the receiver has read it. Received: the read ack has been sent. */
    public boolean isAcked;

    boolean listened;
    boolean unread;
    Type type;
    ChatType chatType = ChatType.Chat;
    String msgId;
    String from;
    String to;
    long msgTime;
    MessageBody body;

    /** A message from the logged-in user, to be given a body and a receipt and then sent. */
    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage();
        message.type = type;
        message.from = EMChatManager.getInstance().currentUser;
        message.msgId = UUID.randomUUID().toString();
        message.msgTime = System.currentTimeMillis();
        return message;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    /** Sets the receiver: a user's hx id, or a group id for a group message. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    public boolean isListened() {
        return listened;
    }

    /** The conversation the message belongs to: the group, or the other user. */
    String conversationId() {
        if (chatType == ChatType.GroupChat || direct == Direct.SEND) {
            return to;
        }
        return from;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("msgId", msgId);
        json.put("from", from);
        json.put("to", to);
        json.put("chatType", chatType.name());
        json.put("type", type.name());
        json.put("time", msgTime);
        json.put("direct", direct.name());
        json.put("status", status.name());
        json.put("isAcked", isAcked);
        json.put("listened", listened);
        json.put("unread", unread);
        if (body instanceof TextMessageBody) {
            json.put("text", ((TextMessageBody) body).getMessage());
        }
        if (body instanceof VoiceMessageBody) {
            json.put("length", ((VoiceMessageBody) body).length);
        }
        if (body instanceof FileMessageBody) {
            FileMessageBody file = (FileMessageBody) body;
            json.put("localUrl", file.localUrl);
            json.put("url", file.remoteUrl);
            json.put("fileName", file.fileName);
        }
        return json;
    }

    /** Reads a kept message, or a /chat/fetch item (which has no direct, status or flags: received, unread). */
    static EMMessage fromJson(JSONObject json) {
        EMMessage message = new EMMessage();
        message.msgId = json.getString("msgId");
        message.from = json.getString("from");
        message.to = json.getString("to");
        message.chatType = ChatType.valueOf(json.getString("chatType"));
        message.type = Type.valueOf(json.getString("type"));
        message.msgTime = json.getLongValue("time");
        message.direct = json.containsKey("direct") ? Direct.valueOf(json.getString("direct")) : Direct.RECEIVE;
        message.status = json.containsKey("status") ? Status.valueOf(json.getString("status")) : Status.SUCCESS;
        message.isAcked = json.getBooleanValue("isAcked");
        message.listened = json.getBooleanValue("listened");
        message.unread = json.containsKey("unread") ? json.getBooleanValue("unread") : true;
        FileMessageBody file = null;
        if (message.type == Type.TXT) {
            message.body = new TextMessageBody(json.getString("text"));
        } else if (message.type == Type.IMAGE) {
            file = new ImageMessageBody();
        } else if (message.type == Type.VOICE) {
            VoiceMessageBody voice = new VoiceMessageBody();
            voice.length = json.getIntValue("length");
            file = voice;
        }
        if (file != null) {
            file.localUrl = json.getString("localUrl");
            file.remoteUrl = json.getString("url");
            file.fileName = json.getString("fileName");
            message.body = file;
        }
        return message;
    }
}
