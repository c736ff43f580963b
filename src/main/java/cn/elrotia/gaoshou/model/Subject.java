/*
 * Describes a subject node with id, xId, pId, type and grade, read from JSON by loadFromJson with
 * a level hint or by parse. Only loadFromJson also collects the xId of each child in
 * xuekeBeanList; parse and toJson leave that list out. Equality and hashing rest on xId alone.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Subject {

    public static final int TYPE_ZERO = 0;

    public static final int TYPE_ONE = 1;

    public static final int TYPE_TWO = 2;

    public static final int TYPE_THREE = 3;

    /**
     * -1 marks a subject never loaded; a load with no id key sets 0.
     */
    public int id = -1;

    public String name;

    public String xId;

    public String pId;

    public int type = TYPE_ZERO;

    public int grade = 0;

    public List<String> xuekeIds = null;

    public void loadFromJson(JSONObject jsonObject, int level) {
        if (jsonObject == null || jsonObject.isEmpty()) {
            return;
        }

        // A level of TYPE_THREE forces type 3 whatever the JSON says; any other level takes the
        // JSON type, 0 if absent.
        if (level == TYPE_THREE) {
            type = TYPE_THREE;
        } else {
            type = jsonObject.getIntValue("type");
        }

        id = jsonObject.getIntValue("id");
        xId = jsonObject.getString("xId");
        name = jsonObject.getString("name");
        pId = jsonObject.getString("pId");
        grade = jsonObject.getIntValue("grade");

        JSONArray cIdArray = jsonObject.getJSONArray("xuekeBeanList");
        // The list is replaced on each load and stays empty rather than null when the array is
        // missing or empty; null entries are skipped, but an entry without xId adds null.
        xuekeIds = new ArrayList<String>();
        if (cIdArray != null && cIdArray.size() > 0) {
            for (int j = 0; j < cIdArray.size(); j++) {
                JSONObject item = cIdArray.getJSONObject(j);
                if (item != null) {
                    String cXId = item.getString("xId");
                    xuekeIds.add(cXId);
                }
            }

        }

    }

    public static Subject parse(JSONObject jsonObject) {
        Subject subject = null;
        if (jsonObject != null && !jsonObject.isEmpty()) {
            subject = new Subject();

            subject.id = jsonObject.getIntValue("id");
            subject.name = jsonObject.getString("name");
            subject.xId = jsonObject.getString("xId");
            subject.pId = jsonObject.getString("pId");
            subject.type = jsonObject.getIntValue("type");
            subject.grade = jsonObject.getIntValue("grade");
        }
        return subject;
    }

    @Override
    public boolean equals(Object o) {
        // Two subjects with the same xId are equal even when id, name or type differ, so a set of
        // subjects keeps one per xId.
        return o != null && o instanceof Subject
                && xId.equals(((Subject) o).xId);
    }

    @Override
    public int hashCode() {
        return xId.hashCode();
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("xId", xId);
        jsonObject.put("pId", pId);
        jsonObject.put("type", type);
        jsonObject.put("grade", grade);
        return jsonObject;
    }

}
