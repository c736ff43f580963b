/*
 * Keeps the chat groups in a map keyed by group id, loaded lazily from ConversationDao on first
 * use and written through to it on each add or removal made here. fetchConversation answers from
 * that map when the stored group is not incomplete; otherwise it rebuilds the group from its
 * members on the server and caches it only if the result is not incomplete. isBoundConversation
 * decides whether a conversation belongs to the current user's bindings by checking the student's
 * assistant first, then the members of a known group, then the id itself.
 */
package cn.elrotia.gaoshou.modules.chat.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.database.ConversationDao;
import cn.elrotia.gaoshou.model.ChatGroup;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;

import com.easemob.chat.EMConversation;

import java.util.List;
import java.util.Map;

public class ConversationManager {

    /**
     * Holds the application context, so the singleton does not keep an activity alive.
     */
    private Context context;
    private static ConversationManager instance;
    private Map<String, ChatGroup> conversations;
    private ConversationDao store;

    private ConversationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Built on first call with the application context from MyApplication.
     */
    public static ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager(MyApplication.appContext);
        }

        return instance;
    }

    /**
     * The DAO is created when first needed and the table is loaded once. Later calls return the
     * same map, so a change made through it is seen by every caller.
     */
    public Map<String, ChatGroup> getConversations() {
        if (conversations == null) {
            if (store == null) {
                store = new ConversationDao(context);
            }
            conversations = store.loadAll();
        }

        return conversations;
    }

    public ChatGroup getConversation(String hxId) {
        return getConversations().get(hxId);
    }

    /**
     * A missing group, or one whose isIncomplete is true, is loaded from the server; callBack runs
     * right away only on a cache hit.
     */
    public void fetchConversation(String hxId, ResultCallback<ChatGroup> callBack) {
        ChatGroup con = getConversation(hxId);
        if (con != null && !con.isIncomplete()) {
            if (callBack != null) {
                callBack.onResult(con);
            }
        } else {
            loadConversationFromServer(hxId, callBack);
        }
    }

    /**
     * Each member is sorted into a slot by role. If isIncomplete is still true, the group is
     * neither cached nor stored and onResult gets null. An empty or missing member list is
     * reported as event -2 with code 0.
     */
    public void loadConversationFromServer(final String hxId, final ResultCallback<ChatGroup> callBack) {
        ChatApi.fetchGroupMembers(hxId, new ResultCallback<List<User>>() {

            @Override
            public void onResult(List<User> result) {
                if (result != null && !result.isEmpty()) {
                    ChatGroup con = new ChatGroup();
                    con.hxId = hxId;
                    // role 1 is the student, role 3 the counselor, anyone else the assistant
                    for (User user : result) {
                        if (user.role == 1) {
                            con.setStudent(user.getHxId());
                        } else if (user.role == 3) {
                            con.setCounselor(user.getHxId());
                        } else {
                            con.assistant = user;
                        }

                    }


                    if (!con.isIncomplete()) {
                        getConversations().put(con.hxId, con);
                        if (store == null) {
                            store = new ConversationDao(context);
                        }
                        store.saveConversation(con);

                        if (callBack != null) {
                            callBack.onResult(con);
                        }
                    } else if (callBack != null) {
                        callBack.onResult(null);
                    }
                } else if (callBack != null) {
                    callBack.handleEvent(-2, 0, null);
                }
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                if (callBack != null) {
                    callBack.handleEvent(event, code, msg);
                }
            }

        });
    }

    /**
     * Drops the group from both the map and the database by its hx id; a null argument is ignored.
     */
    public void removeConversation(ChatGroup conversation) {
        if (conversation != null) {
            Map<String, ChatGroup> conversations = getConversations();
            conversations.remove(conversation.hxId);
            if (store == null) {
                store = new ConversationDao(context);
            }

            store.deleteByHxId(conversation.hxId);
        }
    }

    /**
     * Returns true when the current user is a student and the conversation is with their
     * assistant. Otherwise it needs a non-empty student map from UserManager. A known group counts
     * as bound if any member's hx id maps to a non-null entry there, and any other id is looked up
     * in that map directly.
     */
    public boolean isBoundConversation(EMConversation con) {
        if (con == null || TextUtils.isEmpty(con.getUserName())) {
            return false;
        }

        String hxId = con.getUserName();
        UserPrefs userPrefs = UserPrefs.getInstance();

        if (userPrefs.isStudent() && hxId.equals(userPrefs.getAssHxid())) {
            return true;
        }

        Map<String, TutorProfile> bindMap = UserManager.getInstance().getStudentMap();
        if (bindMap == null || bindMap.isEmpty()) {
            return false;
        }

        // a known group is bound when any of its members is bound
        Map<String, ChatGroup> conList = getConversations();
        ChatGroup gCon = conList.get(hxId);
        if (gCon != null) {
            if ((gCon.student != null && bindMap.get(gCon.student.getHxId()) != null)
                    || (gCon.assistant != null && bindMap.get(gCon.assistant.getHxId()) != null)
                    || (gCon.counselor != null && bindMap.get(gCon.counselor.getHxId()) != null)) {
                return true;
            }
        } else {
            if (bindMap.get(hxId) != null) {
                return true;
            }
        }

        return false;
    }

}
