/*
 * Holds counts of coached students and total hours. loadFromJson and parseIfValid read them from
 * coachStudent and totalHour, while parse reads count and hour, the keys toJson writes.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class TeachStats {

    public int coachStudent;
    public int totalHour;

    public TeachStats() {
    }

    public void loadFromJson(JSONObject jsonObject) {
        if (isValid(jsonObject)) {
            coachStudent = jsonObject.getIntValue("coachStudent");
            totalHour = jsonObject.getIntValue("totalHour");
        }
    }

    public static TeachStats parseIfValid(JSONObject jsonObject) {
        TeachStats status = null;
        if (isValid(jsonObject)) {
            status = new TeachStats();
            status.loadFromJson(jsonObject);
        }
        return status;
    }

    /**
     * Only coachStudent is required; a missing totalHour reads as 0.
     */
    private static boolean isValid(JSONObject jsonObject) {
        return jsonObject != null && !jsonObject.isEmpty()
                && jsonObject.containsKey("coachStudent");
    }

    public static TeachStats parse(JSONObject jsonObject) {
        TeachStats status = null;
        // Any non-empty object passes, and a missing count or hour gives 0.
        if (jsonObject != null && !jsonObject.isEmpty()) {
            status = new TeachStats();

            status.coachStudent = jsonObject.getIntValue("count");
            status.totalHour = jsonObject.getIntValue("hour");

        }
        return status;
    }

    @Override
    public String toString() {
        // fastjson writes the field names coachStudent and totalHour here, unlike the count and
        // hour keys of toJson.
        return JSON.toJSONString(this);
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("count", coachStudent);
        jsonObject.put("hour", totalHour);
        return jsonObject;
    }
}
