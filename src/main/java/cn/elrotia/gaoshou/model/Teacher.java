/*
 * Fills a teacher's listing fields (id, heat, user id, name, photo and master subject names) from
 * one JSON object, returning early and keeping defaults on null or empty input.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSONObject;

public class Teacher {
    
    public int id;
    
    public int heat;
    
    public int gsUserId;
    
    public String name;
    
    public String photo;
    
    public String masterSName;
    
    public String masterXuekeName;
    
    public String masterXueke1Name;
    
    public String masterXueke2Name;
    
    public void loadFromJson(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.isEmpty()) {
            return;
        }
        
        id = jsonObject.getInteger("id");
        heat = jsonObject.getInteger("heat");
        
        // This key is snake-case gs_user_id, unlike the camel-case keys around it.
        gsUserId = jsonObject.getInteger("gs_user_id");
        name = jsonObject.getString("name");
        photo = jsonObject.getString("photo");
        
        masterSName = jsonObject.getString("masterSName");
        masterXuekeName = jsonObject.getString("masterXuekeName");
        masterXueke1Name = jsonObject.getString("masterXueke1Name");
        masterXueke2Name = jsonObject.getString("masterXueke2Name");
    }

}
