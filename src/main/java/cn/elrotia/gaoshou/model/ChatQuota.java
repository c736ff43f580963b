/*
 * Carries a student's chat allowance, as total and used counts, read from JSON in two key schemes.
 * loadFromJson and parseIfValid read snake-style keys such as all_times and need a type key. parse
 * reads camel-case keys such as allChatTime and accepts any non-empty object, and toJson writes
 * that same scheme, so its output reads back through parse.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSONObject;

public class ChatQuota {
    
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    public String studentUserId;
    public int allTimes;
    public int userTimes;
    public long createTime;
    public String description;
    /**
     * Starts at 1; loadFromJson always finds a type key, but parse sets 0 when the key is absent.
     */
    public int type = 1;
    
    public ChatQuota() {
    }
    
    /**
     * Leaves every field unchanged when the object is null, empty or has no type key.
     */
    public void loadFromJson(JSONObject jsonObject) {
        if (isValid(jsonObject)) {
            studentUserId = jsonObject.getString("studentUserID");
            createTime = jsonObject.getLongValue("create_time");
            allTimes = jsonObject.getIntValue("all_times");
            userTimes = jsonObject.getIntValue("user_times");
            description = jsonObject.getString("description");
            type = jsonObject.getIntValue("type");
        }
    }
    
    /**
     * Returns null for input isValid rejects, e.g. an object holding only all_times gives null.
     */
    public static ChatQuota parseIfValid(JSONObject jsonObject) {
        ChatQuota status = null;
        if (isValid(jsonObject)) {
            status = new ChatQuota();
            status.loadFromJson(jsonObject);
        }
        return status;
    }
    
    public static ChatQuota parse(JSONObject jsonObject) {
        ChatQuota status = null;
        if (jsonObject != null && !jsonObject.isEmpty()) {
            status = new ChatQuota();
            status.studentUserId = jsonObject.getString("userId");
            status.allTimes = jsonObject.getIntValue("allChatTime");
            status.userTimes = jsonObject.getIntValue("usedChatTime");
            status.createTime = jsonObject.getLongValue("createTime");
            status.type = jsonObject.getIntValue("type");
            status.description = jsonObject.getString("description");
        }
        return status;
    }
    
    /**
     * Writes the camel-case keys that parse reads.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", studentUserId);
        jsonObject.put("allChatTime", allTimes);
        jsonObject.put("usedChatTime", userTimes);
        jsonObject.put("createTime", createTime);
        jsonObject.put("type", type);
        jsonObject.put("description", description);
        return jsonObject;
    }

    private static boolean isValid(JSONObject jsonObject)
    {
        // Only the type key is checked; other keys may be missing and then read as null or 0.
        return (jsonObject != null && !jsonObject.isEmpty() && jsonObject
                .containsKey("type"));
    }

}
