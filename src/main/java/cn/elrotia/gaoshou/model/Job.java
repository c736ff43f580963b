/*
 * Holds a job number and category name read from JSON in two schemes. loadFromJson and
 * parseIfValid read jobNumber and jobCategoryName and need jobNumber. parse reads num and
 * category, the keys toJson writes.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Job {

    public String jobNumber;
    public String jobCategoryName;

    public Job() {
    }

    public void loadFromJson(JSONObject jsonObject) {
        if (isValid(jsonObject)) {
            jobCategoryName = jsonObject.getString("jobCategoryName");
            jobNumber = jsonObject.getString("jobNumber");
        }
    }

    public static Job parseIfValid(JSONObject jsonObject) {
        Job job = null;
        if (isValid(jsonObject)) {
            job = new Job();
            job.loadFromJson(jsonObject);
        }
        return job;
    }

    private static boolean isValid(JSONObject jsonObject) {
        return jsonObject != null && !jsonObject.isEmpty()
                && jsonObject.containsKey("jobNumber");
    }

    public static Job parse(JSONObject jsonObject) {
        Job job = null;
        // Accepts any non-empty object; without num or category the fields stay null.
        if (jsonObject != null && !jsonObject.isEmpty()) {
            job = new Job();

            job.jobCategoryName = jsonObject.getString("category");
            job.jobNumber = jsonObject.getString("num");

        }
        return job;
    }

    @Override
    public String toString() {
        // fastjson serializes the public fields, so the keys here are the field names, not the num
        // and category that toJson uses.
        return JSON.toJSONString(this);
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("num", jobNumber);
        jsonObject.put("category", jobCategoryName);
        return jsonObject;
    }

}
