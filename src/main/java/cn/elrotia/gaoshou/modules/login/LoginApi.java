/*
 * Wraps the login and sign-up HTTP endpoints; each one posts a form map through HttpClient and
 * reports back through ResultCallback. login2 drives a chain: it saves identity fields into
 * UserPrefs, starts the IM login, then either binds an assistant through checkCollege and
 * bindAssistant or stores the assistant already on file, and finally requests the user details.
 * Each step reports its own CODE_* value through handleEvent, so one call yields several events,
 * in an order set partly by network timing. The remaining methods are single requests that turn
 * the JSON reply into a simple result.
 */
package cn.elrotia.gaoshou.modules.login;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.api.HttpClient;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.model.College;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.model.UserDetail;
import cn.elrotia.gaoshou.modules.chat.utils.ChatApi;
import cn.elrotia.gaoshou.session.CollegeCache;
import cn.elrotia.gaoshou.session.UserPrefs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.lidroid.xutils.http.HttpHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Login network API.
 */
public class LoginApi {

    /**
     * Passed as the code argument of handleEvent, these values tell the caller which login step
     * has been reached or which one failed.
     */
    public static final int CODE_LOGIN_STARTED = 5;
    public static final int CODE_LOGGED_IN = 6;
    public static final int CODE_IM_LOGIN_OK = 7;
    public static final int CODE_DETAILS_LOADED = 8;
    public static final int CODE_ASSISTANT_BOUND = 9;
    public static final int CODE_COLLEGE_MISSING = 10;
    public static final int CODE_COLLEGE_INVALID = 11;
    public static final int CODE_IM_LOGIN_FAILED = 12;
    public static final int CODE_SERVER_ERROR = 13;

    /**
     * Login with username/password.
     */
    public static void login2(String username, String pwd, final ResultCallback<String> callBack) {
        // Credentials are sent as plain form fields to the gslogin endpoint.
        Map<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("password", pwd);

        JsonCallback requestCallBack = new JsonCallback(callBack) {

            @Override
            public void onStart() {
                super.onStart();
                // Tells the caller the request has begun, using EVENT_START with
                // CODE_LOGIN_STARTED.
                if (callBack != null) {
                    callBack.handleEvent(ResultCallback.EVENT_START, CODE_LOGIN_STARTED, null);
                }
            }

            @Override
            public void onJsonReceived(final String json) {
                // fastjson's getIntValue yields 0 for a missing key, so an incomplete reply leaves
                // userId and personKind at 0 rather than throwing.
                JSONObject jsonObject = JSON.parseObject(json);
                int personKind = jsonObject.getIntValue("personKind");
                int userId = jsonObject.getIntValue("userId");
                String username = jsonObject.getString("username");
                String hxId = jsonObject.getString("hxID");
                String hxPassword = jsonObject.getString("hxPassword");

                // Identity is saved before any follow-up call, so the later steps and screens can
                // read it from UserPrefs.
                UserPrefs.getInstance().setUserId(userId);
                UserPrefs.getInstance().setHxId(hxId);
                UserPrefs.getInstance().setUsername(username);
                UserPrefs.getInstance().setRole(personKind);

                JSONObject bean = jsonObject.getJSONObject("cozePersonBean");
                UserDetail nUser = new UserDetail();
                // The top-level fields are applied first and the cozePersonBean fields second, so
                // on overlap the bean's value wins.
                nUser.updateFrom(jsonObject);
                nUser.updateFrom(bean);

                String counselorAgree = jsonObject.getString("counselorAgree");
                // The agree flag is only ever set to true here, for personKind 3 with the value
                // "1"; in every other case the earlier stored value is left as it is.
                if (3 == personKind && "1".equals(counselorAgree)) {
                    UserPrefs.getInstance().setCounselorAgree(true);
                }

                TutorProfile user = new TutorProfile();
                user.loadFromJson(bean);
                // The IM login runs asynchronously and reports CODE_IM_LOGIN_OK or
                // CODE_IM_LOGIN_FAILED on its own, independent of the rest of this method.
                loginIm(hxId, hxPassword, callBack);
                // Only personKind 1 with no assistantSlsId goes through the college check. Every
                // other case, including a personKind 3 reply with empty assistant fields, stores
                // the assistant values as received and reports CODE_ASSISTANT_BOUND at once.
                if (1 == personKind && TextUtils.isEmpty(user.assistantSlsId)) {
                    // no assistant bound yet: check the college and bind one
                    checkCollege(userId, user.regionId, user.collegeId, callBack);
                } else {
                    UserPrefs.getInstance().setAssHxid(user.assistantSlsId);
                    UserPrefs.getInstance().setAssId(user.assistantGsUserId);
                    if (callBack != null) {
                        callBack.handleEvent(ResultCallback.EVENT_RESPONSE, CODE_ASSISTANT_BOUND, null);
                    }
                }

                // The details request runs alongside the other steps; any EVENT_RESULT_ERROR it
                // raises is passed on to the caller as CODE_SERVER_ERROR.
                UserApi.loadUserDetails(userId, username, personKind, hxId,
                        new ResultCallback<User>() {

                            @Override
                            public void onResult(User result) {
                                if (callBack != null) {
                                    callBack.handleEvent(ResultCallback.EVENT_RESPONSE, CODE_DETAILS_LOADED, null);
                                }
                            }

                            @Override
                            public void handleEvent(int event, int code, String msg) {
                                // Calling super first keeps the base handling before the error is
                                // forwarded.
                                super.handleEvent(event, code, msg);
                                if (ResultCallback.EVENT_RESULT_ERROR == event && callBack != null) {
                                    callBack.handleEvent(ResultCallback.EVENT_RESULT_ERROR, CODE_SERVER_ERROR, null);
                                }
                            }
                        });
                // Sent synchronously once the asynchronous steps have been started, so
                // CODE_LOGGED_IN can reach the caller before the IM, binding or details results.
                if (callBack != null) {
                    callBack.handleEvent(ResultCallback.EVENT_RESPONSE, CODE_LOGGED_IN, null);
                }
            }
        };
        HttpClient.getInstance().post("http://api.tutor.example/tutor/gsapp/gslogin.do",
                map, requestCallBack);
    }

    /**
     * An empty collegeId reports CODE_COLLEGE_MISSING, and "-1" binds directly without a lookup.
     * Any other id binds only if the region's undergraduate list contains a college with that id;
     * for example, id "42" missing from the list reports CODE_COLLEGE_INVALID.
     */
    public static void checkCollege(final int userId, final String regionId, final String collegeId, final ResultCallback<String> callBack) {
        if (!TextUtils.isEmpty(collegeId)) {
            if (!collegeId.equals("-1")) {
                CollegeCache cm = CollegeCache.getInstance();
                // String.valueOf on a String argument returns the string itself, or the text
                // "null" when regionId is null.
                cm.loadUndergraduates(String.valueOf(regionId), new ResultCallback<List<College>>() {
                    @Override
                    public void onResult(List<College> result) {
                        if (result != null && !result.isEmpty()) {
                            for (College col : result) {
                                if (col.collegeId.equals(String.valueOf(collegeId))) {
                                    // found the registered school
                                    bindAssistant(userId, regionId, collegeId, callBack);
                                    // Returning at the first match means bindAssistant runs at
                                    // most once and the invalid-college event is skipped.
                                    return;
                                }
                            }
                        }
                        if (callBack != null) {
                            callBack.handleEvent(ResultCallback.EVENT_RESULT_ERROR, CODE_COLLEGE_INVALID, null);
                        }

                    }
                });
            } else {
                bindAssistant(userId, regionId, collegeId, callBack);
            }
        } else {
            if (callBack != null) {
                callBack.handleEvent(ResultCallback.EVENT_RESULT_ERROR, CODE_COLLEGE_MISSING, null);
            }
        }
    }

    /**
     * Posts the user, region and college ids. It stores the assistant ids only when the reply has
     * them, so empty fields keep earlier values; it then refreshes the chat bindings, reports
     * CODE_ASSISTANT_BOUND and hands the raw JSON to onResult.
     */
    public static void bindAssistant(final int userId, final String regionId, final String collegeId, final ResultCallback<String> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("userID", userId);
        map.put("regonid", regionId);
        map.put("collegeID", collegeId);
        JsonCallback temp = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                // bind assistant OK, callback
                JSONObject result = JSON.parseObject(json);
                String assHxId = result.getString("assistantslsID");
                String assUserId = result.getString("assistantGsUserID");
                UserPrefs userInfo = UserPrefs.getInstance();
                if (!TextUtils.isEmpty(assHxId)) {
                    userInfo.setAssHxid(assHxId);
                }
                if (!TextUtils.isEmpty(assUserId)) {
                    userInfo.setAssId(assUserId);
                }
                // Passing null as the callback means nothing here waits on or reacts to the
                // bindings fetch.
                ChatApi.fetchBindings(userId, 1, null);
                if (callBack != null) {
                    callBack.handleEvent(ResultCallback.EVENT_RESPONSE, CODE_ASSISTANT_BOUND, null);
                    callBack.onResult(json);
                }
            }
        };
        HttpClient.getInstance().post("http://api.tutor.example/tutor/gsapp/bangDingAssistant.do",
                map, temp);
    }

    /**
     * Logs out of any existing IM session before logging in with the new hxId. On success it
     * stores the credentials in MyApplication, loads local conversations and fetches groups, and
     * an exception in those calls is reported as CODE_IM_LOGIN_FAILED even though the login itself
     * succeeded. onError passes the SDK's message on to the caller.
     */
    private static void loginIm(final String hxId, final String pwd, final ResultCallback<String> callBack) {
        EMChatManager.getInstance().logout();
        EMChatManager.getInstance().login(hxId, pwd, new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                MyApplication.getInstance().setUsername(hxId);
                MyApplication.getInstance().setPassword(pwd);

                try {
                    // load all local conversations
                    EMChatManager.getInstance().loadAllConversations();
                    // fetch the groups from the server
                    EMGroupManager.getInstance().getGroupsFromServer();
                    if (callBack != null) {
                        callBack.handleEvent(ResultCallback.EVENT_RESPONSE, CODE_IM_LOGIN_OK, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.handleEvent(ResultCallback.EVENT_RESULT_ERROR, CODE_IM_LOGIN_FAILED, null);
                    }
                }
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, final String message) {
                if (callBack != null) {
                    callBack.handleEvent(ResultCallback.EVENT_RESULT_ERROR, CODE_IM_LOGIN_FAILED, message);
                }
            }
        });

    }

    /**
     * Registration always sends personKind 1, and it includes invitationCode only when one was
     * given.
     */
    public static void register(String username, String pwd, String phone,
                                String grade, String region, String college, String invitationCode,
                                final ResultCallback<String> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("password", pwd);
        map.put("phone", phone);
        map.put("gradeID", grade);
        map.put("regionID", region);
        map.put("collegeID", college);
        map.put("personKind", 1);
        if (!TextUtils.isEmpty(invitationCode)) {
            map.put("invitationCode", invitationCode);
        }

        JsonCallback rCB = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(json);
                }
            }
        };

        HttpClient.getInstance().post("http://api.tutor.example/tutor/gsapp/gs_register.do",
                map, rCB);
    }

    /**
     * An empty reply is reported as 0; any other reply is parsed with Integer.valueOf, which
     * throws NumberFormatException if the reply is not numeric.
     */
    public static HttpHandler checkPhone(String phone,
                                         final ResultCallback<Integer> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);

        JsonCallback rCB = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    if (TextUtils.isEmpty(json)) {
                        callBack.onResult(0);
                    } else {
                        callBack.onResult(Integer.valueOf(json));
                    }
                }
            }
        };
        return HttpClient.getInstance().post("http://api.tutor.example/tutor/gsapp/gscheck_phone.do",
                map, rCB);
    }

    /**
     * Any JSON reply counts as the username existing and gives true. A response event carrying
     * CODE_FAILURE gives false, and any other error reaches the caller only as an event, with no
     * boolean result.
     */
    public static HttpHandler checkUsernameExists(String username,
                                                  final ResultCallback<Boolean> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("username", username);

        JsonCallback rCB = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(true);
                }
            }

            @Override
            public void dispatchEvent(int event, int code, String msg) {
                super.dispatchEvent(event, code, msg);
                if (callBack != null) {
                    if (ResultCallback.EVENT_RESPONSE == event && ResultCallback.CODE_FAILURE == code) {
                        callBack.onResult(false);
                    }
                }
            }
        };

        return HttpClient.getInstance().post("http://api.tutor.example/tutor/gsapp/find_user.do",
                map, rCB);
    }

    /**
     * Always sends v=2 with the phone number. A reply that does not parse to an object yields a
     * pair of two nulls rather than an error.
     */
    public static HttpHandler sendVerificationCode(String phone, final ResultCallback<Pair<String, String>> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("v", "2");

        JsonCallback rCB = new JsonCallback(callBack) {

            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    String phone = null, code = null;
                    JSONObject info = JSON.parseObject(json);
                    if (info != null) {
                        phone = info.getString("phone");
                        code = info.getString("code");
                    }
                    callBack.onResult(new Pair<>(phone, code));
                }
            }
        };

        return HttpClient.getInstance().post("http://api.tutor.example/tutor/gsapp/gssend_message.do",
                map, rCB);
    }
}
