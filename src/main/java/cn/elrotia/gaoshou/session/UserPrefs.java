/*
 * Stores the local user's profile, role, region, college and subject choices, and search history
 * as key-value pairs in the "local_user_info" preferences file. One lazily built instance shares a
 * static SharedPreferences and a single Editor, and each setter commits synchronously. Readers
 * return fixed defaults when a key is absent: "" for strings, -1 for ints and false for booleans.
 * The exceptions are guest, which defaults to true, and updateTime, which defaults to 0. The hxId
 * is kept in MyApplication rather than here, and setNick also pushes the nickname to the Easemob
 * chat server.
 */
package cn.elrotia.gaoshou.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.task.TaskExecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.easemob.chat.EMChatManager;

import java.util.Map;

/**
 * 本地用户信息偏好设置封装
 * Model单例模式
 */
public class UserPrefs {
    public final static String PREFS_NAME = "local_user_info";
    private static UserPrefs instance;
    /**
     * Made once in getInstance and reused for every write; each write commits right away, so the
     * value is on disk when the setter returns.
     */
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    private final static int MAX_HISTORY_SIZE = 5;


    private UserPrefs(Context cxt) {
        prefs = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The instance and the editor are created together on the first call from
     * MyApplication.appContext; every write method relies on editor being set here.
     */
    public static UserPrefs getInstance() {
        if (instance == null) {
            instance = new UserPrefs(MyApplication.appContext);
            editor = prefs.edit();
        }

        return instance;
    }

    private void saveString(String str_name, String str_value) {
        editor.putString(str_name, str_value);
        editor.commit();
    }

    private Object readStringKey(Object str_name) {
        return prefs.getString((String) str_name, "");
    }

    private void saveLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    private long readLong(String key) {
        return prefs.getLong(key, -1);
    }

    private void saveStringValue(String str_name, String str_value) {
        editor.putString(str_name, str_value);
        editor.commit();
    }

    private String readString(String str_name) {
        return prefs.getString(str_name, "");
    }

    private int readInt(String key) {
        return prefs.getInt(key, -1);
    }

    private void saveInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    private void saveBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean readBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setUserId(int userId) {
        saveInt("userId", userId);
    }

    /**
     * Returns -1 when no id has been stored.
     */
    public int getUserId() {
        return readInt("userId");
    }

    public void setUsername(String userName) {
        saveStringValue("username", userName);
    }

    public String getUsername() {
        return readString("username");
    }

    public String getHxId() {
        // The hxId lives in MyApplication, not in this preferences file, so clearAll does not
        // remove it.
        return MyApplication.getInstance().getUsername();
    }

    public void setHxId(String hxId) {
        MyApplication.getInstance().setUsername(hxId);
    }

    public String getAssHxid() {
        return readString("ass_hxid");
    }

    public void setAssHxid(String hxId) {
        saveStringValue("ass_hxid", hxId);
    }

    public String getAssId() {
        return readString("ass_id");
    }

    public void setAssId(String id) {
        saveStringValue("ass_id", id);
    }

    public int getSex() {
        return readInt("sex");
    }

    public void setSex(int sex) {
        saveInt("sex", sex);
    }

    public void setNick(final String nick) {
        // Null or empty nicks are ignored. The chat server update runs on a background task while
        // the local value is written at once; a failed server update is only logged, and the
        // stored nick is kept.
        if (!TextUtils.isEmpty(nick)) {
            TaskExecutor.getInstance().executeBkg(new Runnable() {
                @Override
                public void run() {
                    boolean upNick = EMChatManager.getInstance().updateCurrentUserNick(nick);
                    if (!upNick) {
                        com.lidroid.xutils.util.LogUtils.w("Update current user nick fail");
                    }
                }
            });
            saveStringValue("nick", nick);
        }
    }

    public String getNick() {
        return readString("nick");
    }

    public void setAvatar(String avatar) {
        saveStringValue("avatar", avatar);
    }

    public String getAvatar() {
        return readString("avatar");
    }

    public String getPhone() {
        return readString("phone");
    }

    public void setPhone(String mPhone) {
        saveStringValue("phone", mPhone);
    }

    public String getEmail() {
        return readString("email");
    }

    public void setEmail(String mEmail) {
        saveStringValue("email", mEmail);
    }

    public int getGradeId() {
        return readInt("gradeId");
    }

    public void setGradeId(int mGradeId) {
        saveInt("gradeId", mGradeId);
    }

    public void setGrade(String grade) {
        saveStringValue("grade", grade);
    }

    public String getGrade() {
        return readString("grade");
    }

    public String getRegionCode() {
        return readString("regionCode");
    }

    public void setRegionCode(String regionCode) {
        saveStringValue("regionCode", regionCode);
    }

    public void setRegion(String region) {
        saveStringValue("region", region);
    }

    public String getRegion() {
        return readString("region");
    }

    public String getCollegeId() {
        return readString("college_id");
    }

    public void setCollegeId(String mCollegeId) {
        saveStringValue("college_id", mCollegeId);
    }

    public void setCollege(String mCollege) {
        saveStringValue("college", mCollege);
    }

    public String getCollege() {
        return readString("college");
    }

    public void setUndergraduateCollegeId(String mCollege) {
        saveStringValue("undergraduate_college_id", mCollege);
    }

    public String getUndergraduateCollegeId() {
        return readString("undergraduate_college_id");
    }

    public void setUndergraduateCollege(String mCollege) {
        saveStringValue("undergraduate_college", mCollege);
    }

    public String getUndergraduateCollege() {
        return readString("undergraduate_college");
    }

    public String getGraduateCollegeId() {
        return readString("graduate_college_id");
    }

    public void setGraduateCollegeId(String mTargetCollegeId) {
        saveStringValue("graduate_college_id", mTargetCollegeId);
    }

    public void setGraduateCollege(String targetCollege) {
        saveStringValue("graduate_college", targetCollege);
    }

    public String getGraduateCollege() {
        return readString("graduate_college");
    }

    public String getUndergraduateSubjectId() {
        return readString("undergraduate_subject_id");
    }

    public void setUndergraduateSubjectId(String mSubject) {
        saveStringValue("undergraduate_subject_id", mSubject);
    }

    public void setUndergraduateSubject(String mSubject) {
        saveStringValue("undergraduate_subject", mSubject);
    }

    public String getUndergraduateSubject() {
        return readString("undergraduate_subject");
    }

    public String getGraduateSubjectId() {
        return readString("graduate_subject_id");
    }

    public void setGraduateSubjectId(String mTargetSubject) {
        saveStringValue("graduate_subject_id", mTargetSubject);
    }

    public void setGraduateSubject(String subject) {
        saveStringValue("graduate_subject", subject);
    }

    public String getGraduateSubject() {
        return readString("graduate_subject");
    }

    public int getAge() {
        return readInt("age");
    }

    public void setAge(int mAge) {
        saveInt("age", mAge);
    }

    /**
     * Unlike readLong, this read defaults to 0.
     */
    public long getUpdateTime() {
        return prefs.getLong("updateTime", 0);
    }

    public void setUpdateTime(long mUpdateTime) {
        editor.putLong("updateTime", mUpdateTime);
        editor.commit();
    }

    public int getRole() {
        return readInt("role");
    }

    public void setRole(int role) {
        saveInt("role", role);
    }

    public void setCityCode(String cityCode) {
        saveStringValue("cityCode", cityCode);
    }

    public int getCityCode() {
        // the city code is stored as a string by setCityCode
        try {
            // A missing or non-numeric value, including the "" default, yields -1 instead of
            // throwing.
            return Integer.parseInt(readString("cityCode"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setCity(String city) {
        saveStringValue("city", city);
    }

    public String getCity() {
        return readString("city");
    }

    public boolean isGuest() {
        // Defaults to true, so a fresh install or a cleared file counts as a guest until
        // setGuest(false) is stored.
        return prefs.getBoolean("guest", true);
    }

    public void setGuest(boolean guest) {
        editor.putBoolean("guest", guest);
        editor.commit();
    }

    public boolean isRegionCodeValid() {
        // Delegates the check of the stored region code to ConfigCache; an unset code is passed as
        // "".
        return ConfigCache.getInstance().isRegionAllowed(getRegionCode());
    }

    public void clearAll() {
        // Removes every key in this file, including role, search history and the guest flag, so
        // isGuest reads true again; the hxId in MyApplication stays.
        editor.clear().commit();
    }

    public String getWorkCode() {
        return readString("work_code");
    }

    public void setWorkCode(String code) {
        saveStringValue("work_code", code);
    }

    public boolean isStudent() {
        // With no stored role getRole returns -1, so none of isStudent, isAssistant and isCounselor is true.
        return getRole() == 1;
    }

    public boolean isAssistant() {
        return getRole() == 2;
    }

    public boolean isCounselor() {
        return getRole() == 3;
    }

    /**
     * Keeps at most MAX_HISTORY_SIZE records, newest first and unique by their "options" value.
     * With stored [A,B,C,D,E], adding F gives [F,A,B,C,D,E], and the sixth entry E is dropped.
     * Adding a record whose options match C removes C first, giving the new record followed by
     * A,B,D,E.
     */
    public void addSearchHistory(Map<String, String> map) {
        String searchHistory = getSearchHistory();
        // If parsing yields null, a fresh array is started; its initial capacity does not limit
        // its size.
        JSONArray historyJSON = (JSONArray) JSON.parse(searchHistory);
        if (historyJSON == null) {
            historyJSON = new JSONArray(MAX_HISTORY_SIZE);
        }

        // remove the same history record if any
        for (int i = 0; i < historyJSON.size(); i++) {
            // Only the first matching record is removed, and then the loop stops.
            if (((Map) historyJSON.get(i)).get("options").equals(map.get("options"))) {
                historyJSON.remove(i);
                break;
            }
        }

        // insert the new record at the front
        historyJSON.add(0, map);

        // if number of records exceed max size, remove the last item
        if (historyJSON.size() > MAX_HISTORY_SIZE) {
            historyJSON.remove(MAX_HISTORY_SIZE);
        }
        String historyJSONString = JSONArray.toJSONString(historyJSON);

        saveStringValue("history", historyJSONString);
    }

    public void saveSearchHistory(JSONArray json) {
        // When the array is longer than MAX_HISTORY_SIZE, removes the element at that index from
        // the passed array itself. It then stores the array under the same "history" key that
        // addSearchHistory uses.
        if (json.size() > MAX_HISTORY_SIZE) {
            json.remove(MAX_HISTORY_SIZE);
        }
        String historyJSONString = JSONArray.toJSONString(json);

        saveStringValue("history", historyJSONString);
    }

    public String getSearchHistory() {
        return readString("history");
    }

    public String getKeyword() {
        return readString("keyword");
    }

    public void setKeyword(String list) {
        saveStringValue("keyword", list);
    }

    public void setCounselorAgree(Boolean counselorAgree) {
        saveBoolean("counselorAgree", counselorAgree);
    }

    /**
     * Returns false when the value was never set.
     */
    public Boolean getCounselorAgree() {
        return readBoolean("counselorAgree");
    }
}
