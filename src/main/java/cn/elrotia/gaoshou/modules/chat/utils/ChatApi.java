/*
 * Static server calls for three-party chat groups that join a student, an assistant and a
 * counselor. They create such a group, list a group's members, load the current user's bindings
 * and create their groups, read chat-time counts and limits, and prune stale groups. Each call
 * posts a map through HttpClient or runs on TaskExecutor's background thread, then reports to a
 * ResultCallback through onResult or handleEvent with numeric event and code values; callbacks are
 * null-checked before each use here. fetchBindings sends one group request per binding for roles 1
 * and 3 and reports its list once every binding has succeeded or failed.
 */
package cn.elrotia.gaoshou.modules.chat.utils;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.HttpClient;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.model.ChatSession;
import cn.elrotia.gaoshou.model.GroupLimit;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.modules.login.LoginApi;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.task.TaskExecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatApi {

    /**
     * Sent as the flag by fetchCounselorChatTimes; fetchStudentChatTimes sends 1 instead.
     */
    private static final int DEFAULT_FLAG = 0;

    /**
     * With an assistant id given, the group is posted at once. Without one, only a user whose role
     * is 1 proceeds, and other roles return without calling callBack at all. The assistant is
     * bound first, and once bindAssistant reports the bound code, the group is posted with the
     * assistant id then read from UserPrefs; any other event from the binding is passed straight
     * to callBack.
     */
    public static void createChatGroup(final String sHxId, String aHxId, final String cHxId, final ResultCallback<String> callBack) {
        if (TextUtils.isEmpty(aHxId)) {
            if (UserPrefs.getInstance().getRole() != 1) {
                return;
            }

            int userId = UserPrefs.getInstance().getUserId();
            String regionId = UserPrefs.getInstance().getRegionCode();
            String collegeId = UserPrefs.getInstance().getCollegeId();

            LoginApi.bindAssistant(userId, regionId, collegeId, new ResultCallback<String>() {

                // The binding's result body is ignored; group creation proceeds only from
                // handleEvent.
                @Override
                public void onResult(String result) {

                }

                @Override
                public void handleEvent(int event, int code, String msg) {
                    // bindAssistant reports CODE_ASSISTANT_BOUND once the new assistant is stored.
                    if (-3 == event && code == LoginApi.CODE_ASSISTANT_BOUND) {
                        postChatGroup(sHxId, UserPrefs.getInstance().getAssHxid(), cHxId, callBack);
                    } else if (callBack != null) {
                        callBack.handleEvent(event, code, msg);
                    }
                }
            });
            return;
        }
        postChatGroup(sHxId, aHxId, cHxId, callBack);
    }

    /**
     * If any of the three ids is empty, it reports event -2 with code 0 and sends no request.
     * Otherwise the map keys are sent exactly as written, and the raw JSON response goes to
     * onResult.
     */
    private static void postChatGroup(String sHxId, String aHxId, String cHxId, final ResultCallback<String> callBack) {
        if (TextUtils.isEmpty(sHxId) || TextUtils.isEmpty(aHxId) || TextUtils.isEmpty(cHxId)) {
            if (callBack != null) {
                callBack.handleEvent(-2, 0, null);
            }
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("studentHxID", sHxId);
        map.put("assistanHxID", aHxId);
        map.put("counselorHxID", cHxId);

        JsonCallback rCB = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(json);
                }
            }

        };

        HttpClient.getInstance().post("http://api.example/app/gsapp/gschatgroupsSanren.do", map, rCB);
    }

    public static void fetchGroupMembers(final String groupId, final ResultCallback<List<User>> callBack) {

        // Runs on a background thread, loading the group from the chat server and handing its
        // member ids to UserManager.fetchUsers, whose result and events are relayed as they are.
        TaskExecutor.getInstance().executeBkg(new Runnable() {

            @Override
            public void run() {
                EMGroup group = null;
                // A server exception is printed and leaves group null, so it is reported the same
                // way as a missing group, as event -2 with code 0.
                try {
                    group = EMGroupManager.getInstance().getGroupFromServer(groupId);
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }

                if (group != null) {
                    List<String> members = group.getMembers();

                    UserManager userManager = UserManager.getInstance();
                    userManager.fetchUsers(members, new ResultCallback<List<User>>() {

                        @Override
                        public void onResult(List<User> result) {
                            if (callBack != null) {
                                callBack.onResult(result);
                            }
                        }

                        @Override
                        public void handleEvent(int event, int code, String msg) {
                            if (callBack != null) {
                                callBack.handleEvent(event, code, msg);
                            }
                        }

                    });

                } else if (callBack != null) {
                    callBack.handleEvent(-2, 0, null);
                }
            }

        });


    }

    public static void fetchBindings(final int userId, final int role, final ResultCallback<List<TutorProfile>> callBack) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userID", userId);
        map.put("personkind", role);

        // Parses the response as a JSON array and builds a bound TutorProfile from each element.
        // Each saved profile ends up with the group response in extraInfo, or, for roles other
        // than 1 and 3, with its own hx id.
        JsonCallback requestCallBack = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                JSONArray array = JSON.parseArray(json);
                // the list is reported once every binding has been handled
                // (a failed binding counts as handled and is left out of the list)
                final List<TutorProfile> callBackResult = new ArrayList<TutorProfile>();
                // One-element array so the local class and the anonymous callbacks can all
                // increment one shared failure count.
                final int[] failed = {0};
                // A binding counts as failed on event -2, or on event -3 with a nonzero code.
                // Other events go only to the base class and do not advance the count. With 3
                // bindings, 2 saved and 1 failed, whichever of the three finishes last triggers
                // onResult with the 2 saved profiles.
                class BindingCallback<T> extends ResultCallback<T> {

                    @Override
                    public void handleEvent(int event, int code, String msg) {
                        super.handleEvent(event, code, msg);
                        if (-2 == event || (-3 == event && code != 0)) {
                            failed[0]++;
                            if (callBack != null && callBackResult.size() + failed[0] == array.size())
                                callBack.onResult(callBackResult);
                        }
                    }
                }
                // A null or empty array reports an empty list at once.
                if (array != null && array.size() > 0) {
                    final String hxId = UserPrefs.getInstance().getHxId();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        final TutorProfile user = new TutorProfile();
                        user.loadFromJson(obj);
                        user.bound = true;
                        // For role 1, the current user is the student, the assistant id comes from
                        // UserPrefs, and the binding is the counselor.
                        if (role == 1) {
                            String sHxId = hxId;
                            String cHxId = user.getHxId();
                            String aHxId = UserPrefs.getInstance().getAssHxid();
                            ChatApi.postChatGroup(sHxId, aHxId, cHxId, new BindingCallback<String>() {

                                @Override
                                public void onResult(String result) {
                                    user.extraInfo = result;
                                    UserManager.getInstance().saveContact(user);
                                    if (callBack != null) {
                                        callBackResult.add(user);
                                        // The total is checked after each add as well as after
                                        // each failure, so the list is reported when the last
                                        // binding finishes, whichever way it ends.
                                        if (callBackResult.size() + failed[0] == array.size())
                                            callBack.onResult(callBackResult);
                                    }
                                }
                            });
                        } else if (role == 3) {
                            final String sHxId = user.getHxId();
                            final String cHxId = hxId;

                            // For role 3, the binding is the student and the current user the
                            // counselor; the student's assistant is looked up first, and the
                            // pair's second value is used as the assistant id. A failure in the
                            // lookup or in the group post counts against the same tally.
                            UserManager.getInstance().findAssistant(sHxId, new BindingCallback<Pair<Integer, String>>() {

                                @Override
                                public void onResult(Pair<Integer, String> result) {
                                    postChatGroup(sHxId, result.second, cHxId, new BindingCallback<String>() {

                                        @Override
                                        public void onResult(String result) {
                                            user.extraInfo = result;
                                            UserManager.getInstance().saveContact(user);
                                            if (callBack != null) {
                                                callBackResult.add(user);
                                                if (callBackResult.size() + failed[0] == array.size())
                                                    callBack.onResult(callBackResult);
                                            }
                                        }
                                    });

                                }

                            });
                        } else {
                            // Other roles need no group, so the profile is saved and counted
                            // within the loop itself.
                            user.extraInfo = user.getHxId();
                            UserManager.getInstance().saveContact(user);
                            if (callBack != null) {
                                callBackResult.add(user);
                                if (callBackResult.size() + failed[0] == array.size())
                                    callBack.onResult(callBackResult);
                            }
                        }

                    }

                } else if (callBack != null) {
                    callBack.onResult(callBackResult);
                }

            }

        };

        HttpClient.getInstance().post("http://api.example/app/WxBinding/findBingdingByID.do", map, requestCallBack);
    }

    /**
     * A user id that is not positive only shows a toast, and callBack is never called.
     */
    public static void fetchCounselorChatTimes(int userId, ResultCallback<Integer> callBack) {
        if (userId > 0) {
            requestChatTimes(String.valueOf(userId), DEFAULT_FLAG, callBack);
        } else {
            ToastUtil.showLongToastRes(MyApplication.appContext, R.string.chat_net_util_data_error_try_again);
        }
    }

    public static void fetchStudentChatTimes(int userId, ResultCallback<Integer> callBack) {
        if (userId > 0) {
            requestChatTimes(String.valueOf(userId), 1, callBack);
        } else {
            ToastUtil.showLongToastRes(MyApplication.appContext, R.string.chat_net_util_data_error_try_again);
        }
    }

    /**
     * Sends the counselor id as a string, the current user's id as the student, and the flag. The
     * response body is read as a plain integer, so "5" gives 5 and an empty body gives 0. A
     * non-numeric body makes Integer.valueOf throw NumberFormatException.
     */
    private static void requestChatTimes(String cUserId, int flag, final ResultCallback<Integer> callBack) {
        int stuId = UserPrefs.getInstance().getUserId();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("counselorUserID", cUserId);
        map.put("studentUserID", stuId);
        map.put("flag", flag);

        JsonCallback requestCallBack = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    if (TextUtils.isEmpty(json)) {
                        callBack.onResult(Integer.valueOf(0));
                    } else {
                        callBack.onResult(Integer.valueOf(json));
                    }
                }
            }

        };

        HttpClient.getInstance().post("http://api.example/app/gsapp/gsstudentchattimes.do", map, requestCallBack);
    }

    /**
     * Returns without calling callBack when either list is empty. groupIds is changed in place by
     * the background task.
     */
    public static void removeStaleGroups(@NonNull final List<ChatSession> groups, @NonNull final List<String> groupIds, final ResultCallback<Boolean> callBack) {
        if (groups.isEmpty() || groupIds.isEmpty()) {
            return;
        }

        JsonCallback requestCallBack = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(true);
                }
            }

            // Besides the normal dispatch, event -3 with code 1, or event -2, also reports false
            // to callBack.
            @Override
            public void dispatchEvent(int event, int code, String msg) {
                super.dispatchEvent(event, code, msg);
                if (callBack != null && ((-3 == event && 1 == code) || -2 == event)) {
                    callBack.onResult(false);
                }
            }

        };

        final JSONObject obj = new JSONObject();
        final JSONArray array = new JSONArray();

        final List<String> keep = new ArrayList<String>();
        final List<String> delete = new ArrayList<String>();
        // Collects the ids of sessions not named in groupIds; with sessions A and B and groupIds
        // [B], this list becomes [A].
        for (ChatSession group : groups) {
            if (group != null && !TextUtils.isEmpty(group.sessionId) && !groupIds.contains(group.sessionId)) {
                keep.add(group.sessionId);
            }
        }

        // server groups missing from the kept list are left locally and reported to the server
        final Runnable taskRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // Server groups not in that list are queued for exit and dropped from
                    // groupIds. In the example, server groups A and C put C in the queue, groupIds
                    // stays [B], and the array becomes [B].
                    List<EMGroup> eMGroups = EMGroupManager.getInstance().getGroupsFromServer();
                    if (eMGroups != null && !eMGroups.isEmpty()) {
                        for (EMGroup group : eMGroups) {
                            if (group != null && !TextUtils.isEmpty(group.getGroupId()) && !keep.contains(group.getGroupId())) {
                                delete.add(group.getGroupId());
                                groupIds.remove(group.getGroupId());
                            }
                        }
                    }
                    // If loading the server groups throws, nothing is added and the exit queue
                    // stays empty, so the task reports false without a request.
                    array.addAll(groupIds);
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }


                for (String hxId : delete) {
                    try {
                        EMGroupManager.getInstance().exitAndDeleteGroup(hxId);
                        // An id is added only after its exit succeeds, so the example posts groups
                        // [B, C].
                        array.add(hxId);
                    } catch (EaseMobException e) {
                        e.printStackTrace();
                    }
                }

                // With nothing to send, the task reports false and makes no request.
                if (array.isEmpty()) {
                    if (callBack != null) {
                        callBack.onResult(false);
                    }
                    return;
                }

                obj.put("groups", array);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("data", obj);
                HttpClient.getInstance().post("http://api.example/app/gsapp/gsgroupsdel.do", map, requestCallBack);
            }

        };


        TaskExecutor.getInstance().executeBkg(taskRunnable);

    }

    /**
     * Sends the student and counselor ids as a JSON object under "data" and parses the reply into
     * a GroupLimit. A counselor id that is not positive does nothing, and callBack is never
     * called.
     */
    public static void fetchGroupDetail(int couUserId, final ResultCallback<GroupLimit> callBack) {
        if (couUserId > 0) {
            int sId = UserPrefs.getInstance().getUserId();
            Map<String, Object> map = new HashMap<String, Object>();

            JSONObject data = new JSONObject();
            data.put("stuUserId", sId);
            data.put("couUserId", couUserId);

            map.put("data", data);

            JsonCallback rCB = new JsonCallback(callBack) {

                @Override
                public void onJsonReceived(String json) {
                    if (callBack != null) {
                        JSONObject obj = JSON.parseObject(json);
                        GroupLimit groupDetail = new GroupLimit();
                        groupDetail.fillFromJson(obj);

                        callBack.onResult(groupDetail);
                    }
                }
            };

            HttpClient.getInstance().post("http://api.example/app/gsapp/gsstudentgrouptimes.do", map, rCB);
        }
    }
}
