/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMChatManager. A client of the stub
 * server's chat part (ChatServerClient, protocol fixed in the project's tools): logs in and out,
 * sends text, image and voice messages, and while logged in fetches new messages about once a
 * second off the main thread, handing them on the main looper to their conversations and to the
 * registered EMEventListeners. Conversations are kept per user as JSON files under the app's
 * files dir (chat_history/<hx id>/<conversation id>.json), so they outlive a restart; the
 * logged-in user is kept in the app's preferences and comes back when the app starts again.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private static EMChatManager instance;

    private final Context app;
    private final SharedPreferences session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final Map<EMEventListener, List<EMNotifierEvent.Event>> listeners =
            new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>();
    private EMChatOptions chatOptions = new EMChatOptions();
    volatile String currentUser;
    private volatile Thread poller;

    private EMChatManager(Context app) {
        this.app = app;
        session = app.getSharedPreferences("chat_session", Context.MODE_PRIVATE);
        if (session.contains("hxId")) {
            startSession(session.getString("hxId", null));
        }
    }

    /** One manager per application, as in one process. */
    public static synchronized EMChatManager getInstance() {
        Context app = PathUtil.appContext();
        if (instance == null || instance.app != app) {
            if (instance != null) {
                instance.poller = null;
            }
            instance = new EMChatManager(app);
        }
        return instance;
    }

    /** Checks hxId and pwd with the server off the main thread and reports on that thread. */
    public void login(final String hxId, final String pwd, final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatServerClient.post("/chat/login", ChatServerClient.form("hxId", hxId, "password", pwd), null);
                } catch (EaseMobException e) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                    return;
                }
                session.edit().putString("hxId", hxId).commit();
                startSession(hxId);
                callback.onSuccess();
            }
        }).start();
    }

    /** Forgets the current user and the conversations in memory; what is kept on the device stays. */
    public void logout() {
        poller = null;
        currentUser = null;
        conversations.clear();
        session.edit().clear().commit();
    }

    private void startSession(String hxId) {
        currentUser = hxId;
        Thread thread = new Thread("chat-fetch") {
            @Override
            public void run() {
                while (poller == this) {
                    try {
                        fetchNewMessages();
                    } catch (EaseMobException e) {
                        // no answer this time; the next round tries again
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        poller = thread;
        thread.start();
    }

    String loggedInUser() throws EaseMobException {
        String user = currentUser;
        if (user == null) {
            throw new EaseMobException(-1, "not logged in");
        }
        return user;
    }

    /**
     * Fetches what the server holds for the logged-in user now (the poller calls it about once a
     * second; one fetch at a time). Received files are downloaded first. Messages and read acks
     * are then posted to the main looper, in order, for their conversations and the listeners.
     */
    public synchronized void fetchNewMessages() throws EaseMobException {
        final String user = currentUser;
        if (user == null) {
            return;
        }
        JSONArray items = (JSONArray) ChatServerClient.post("/chat/fetch", ChatServerClient.form("hxId", user), null);
        final List<Object> arrived = new ArrayList<Object>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if ("msg".equals(item.getString("kind"))) {
                EMMessage message = EMMessage.fromJson(item);
                if (message.body instanceof FileMessageBody) {
                    fetchFile(message);
                }
                arrived.add(message);
            } else {
                arrived.add(item);
            }
        }
        if (arrived.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (user.equals(currentUser)) {
                    deliver(arrived);
                }
            }
        });
    }

    private void deliver(List<Object> arrived) {
        for (Object item : arrived) {
            if (item instanceof EMMessage) {
                EMMessage message = (EMMessage) item;
                EMConversation conversation = getConversation(message.conversationId());
                if (message.chatType == EMMessage.ChatType.GroupChat) {
                    conversation.setGroup(true);
                }
                conversation.addMessage(message);
                fire(EMNotifierEvent.Event.EventNewMessage, message);
            } else {
                JSONObject ack = (JSONObject) item;
                EMConversation conversation = getConversation(ack.getString("from"));
                EMMessage message = conversation.findMessage(ack.getString("msgId"));
                if (message != null) {
                    message.isAcked = true;
                    conversation.save();
                    fire(EMNotifierEvent.Event.EventReadAck, message);
                }
            }
        }
    }

    private void fire(EMNotifierEvent.Event event, Object data) {
        EMNotifierEvent notifierEvent = new EMNotifierEvent(event, data);
        for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> entry
                : new ArrayList<Map.Entry<EMEventListener, List<EMNotifierEvent.Event>>>(listeners.entrySet())) {
            if (entry.getValue().contains(event)) {
                entry.getKey().onEvent(notifierEvent);
            }
        }
    }

    /** Downloads the file of a received message into the image or voice folder. */
    private void fetchFile(EMMessage message) {
        FileMessageBody body = (FileMessageBody) message.body;
        File folder = message.type == EMMessage.Type.VOICE
                ? PathUtil.getInstance().getVoicePath() : PathUtil.getInstance().getImagePath();
        File file = new File(folder, message.msgId + "_" + body.fileName);
        body.localUrl = file.getAbsolutePath();
        try {
            ChatServerClient.download(body.remoteUrl, file);
            message.status = EMMessage.Status.SUCCESS;
        } catch (IOException e) {
            message.status = EMMessage.Status.FAIL;
        }
    }

    /**
     * Sends a message (adding it to its conversation if it is not there yet), its file along:
     * INPROGRESS, then SUCCESS or FAIL, reported to callback on a worker thread.
     */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        final EMConversation conversation = getConversation(message.conversationId());
        conversation.addMessage(message);
        message.status = EMMessage.Status.INPROGRESS;
        conversation.save();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> form = ChatServerClient.form("msgId", message.msgId, "from", message.from,
                        "to", message.to, "chatType", message.chatType.name(), "type", message.type.name(),
                        "time", message.msgTime);
                File file = null;
                if (message.body instanceof TextMessageBody) {
                    form.put("text", ((TextMessageBody) message.body).getMessage());
                }
                if (message.body instanceof VoiceMessageBody) {
                    form.put("length", ((VoiceMessageBody) message.body).length);
                }
                if (message.body instanceof FileMessageBody) {
                    file = new File(((FileMessageBody) message.body).localUrl);
                }
                try {
                    JSONObject info = (JSONObject) ChatServerClient.post("/chat/send", form, file);
                    if (file != null) {
                        ((FileMessageBody) message.body).remoteUrl = info.getString("url");
                    }
                } catch (EaseMobException e) {
                    message.status = EMMessage.Status.FAIL;
                    conversation.save();
                    callback.onError(e.getErrorCode(), e.getMessage());
                    return;
                }
                message.status = EMMessage.Status.SUCCESS;
                conversation.save();
                callback.onSuccess();
            }
        }).start();
    }

    /** Downloads the file of a received message again (on the calling thread). */
    public void asyncFetchMessage(EMMessage message) {
        message.status = EMMessage.Status.INPROGRESS;
        fetchFile(message);
        getConversation(message.conversationId()).save();
    }

    /** Tells the sender `from` that the logged-in user has read msgId (sent off the main thread). */
    public void ackMessageRead(final String from, final String msgId) throws EaseMobException {
        final String user = loggedInUser();
        // keeps the caller's isAcked mark on the message
        getConversation(from).save();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatServerClient.post("/chat/ack", ChatServerClient.form("from", user, "to", from, "msgId", msgId), null);
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void setMessageListened(EMMessage message) {
        message.listened = true;
        getConversation(message.conversationId()).save();
    }

    private File historyFolder() {
        return new File(new File(app.getFilesDir(), "chat_history"), currentUser);
    }

    /** The conversation with a user or a group, read from the device or new; never null. */
    public EMConversation getConversation(String id) {
        synchronized (conversations) {
            EMConversation conversation = conversations.get(id);
            if (conversation == null) {
                conversation = EMConversation.load(id, currentUser == null ? null : new File(historyFolder(), id + ".json"));
                conversations.put(id, conversation);
            }
            return conversation;
        }
    }

    /** Reads every conversation the logged-in user keeps on the device into memory. */
    public void loadAllConversations() {
        if (currentUser == null) {
            return;
        }
        File[] files = historyFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                getConversation(file.getName().substring(0, file.getName().length() - ".json".length()));
            }
        }
    }

    /** The conversations in memory by user or group id; iterate while synchronized on it. */
    public Hashtable<String, EMConversation> getAllConversations() {
        return conversations;
    }

    public void deleteConversation(String id) {
        EMConversation conversation = conversations.remove(id);
        if (conversation != null) {
            conversation.file = null;
        }
        if (currentUser != null) {
            new File(historyFolder(), id + ".json").delete();
        }
    }

    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        listeners.put(listener, Arrays.asList(events));
    }

    public void unregisterEventListener(EMEventListener listener) {
        listeners.remove(listener);
    }

    /** Stores the logged-in user's nick on the server; false when that fails. */
    public boolean updateCurrentUserNick(String nick) {
        try {
            ChatServerClient.post("/chat/nick", ChatServerClient.form("hxId", loggedInUser(), "nick", nick), null);
            return true;
        } catch (EaseMobException e) {
            return false;
        }
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public void setChatOptions(EMChatOptions options) {
        chatOptions = options;
    }

    /** The app tells that one of its screens came to the front; the stand-in shows no notifications of its own. */
    public void activityResumed() {
    }
}
