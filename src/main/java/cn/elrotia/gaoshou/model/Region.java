/*
 * Holds a region's id and name plus cId and cName; toJson writes the same four keys parse reads.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSONObject;

public class Region {

    public int id;
    public String name;
    public String cId;
    public String cName;

    public Region() {
    }

    /**
     * Reads only id and name; cId and cName keep what they held, so loadFromJson does not fully
     * restore toJson output while parse does.
     */
    public void loadFromJson(JSONObject jsonObject) {
        if (jsonObject != null && !jsonObject.isEmpty()) {

            // A missing id reads as 0.
            id = jsonObject.getIntValue("id");
            name = jsonObject.getString("name");

        }
    }

    public static Region parse(JSONObject jsonObject) {
        Region region = null;
        if (jsonObject != null && !jsonObject.isEmpty()) {
            region = new Region();
            region.id = jsonObject.getIntValue("id");
            region.name = jsonObject.getString("name");
            region.cId = jsonObject.getString("cId");
            region.cName = jsonObject.getString("cName");
        }
        return region;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("cId", cId);
        jsonObject.put("cName", cName);
        return jsonObject;
    }

}
