/*
 * Maps a chat session record from the keys id, stuHxId, couHxId, assHxId and time onto the session
 * id, the three participants' hxIds and a time kept as text.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ChatSession {
    
    public String sessionId;
    public String studentHxId;
    public String counselorHxId;
    public String assistantHxId;
    public String time;
    
    @Override
    public String toString() {
        // fastjson serializes the public fields, so the output is JSON.
        return JSON.toJSONString(this);
    }
    
    /**
     * Null or empty input leaves every field as it was.
     */
    public void loadFromJson(JSONObject jsonObject) {
        if (jsonObject != null && !jsonObject.isEmpty()) {
            
            sessionId = jsonObject.getString("id");
            studentHxId = jsonObject.getString("stuHxId");
            counselorHxId = jsonObject.getString("couHxId");
            assistantHxId = jsonObject.getString("assHxId");
            time = jsonObject.getString("time");
            
        }
    }
    
}
