/*
 * Reads a grade id and name from JSON in two schemes: gradeID and grade through loadFromJson and
 * parseIfValid, or id and name through parse, the keys toJson writes.
 */
package cn.elrotia.gaoshou.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * 年级
 */
public class Grade {
    
    public int gradeId;
    public String gradeName;
    
    public void loadFromJson(JSONObject jsonObject) {
        if (isValid(jsonObject)) {
            int grade = jsonObject.getIntValue("gradeID");
            // Non-positive ids and empty names are skipped, so loadFromJson keeps earlier values
            // rather than clearing them; e.g. gradeID 0 leaves gradeId as it was.
            if (grade > 0) {
                gradeId = grade;
            }
            
            String name = jsonObject.getString("grade");
            if (!TextUtils.isEmpty(name)) {
                gradeName = name;
            }
        }
    }
    
    public static Grade parseIfValid(JSONObject jsonObject) {
        Grade grade = null;
        if (isValid(jsonObject)) {
            grade = new Grade();
            grade.loadFromJson(jsonObject);
        }
        return grade;
    }
    
    public static Grade parse(JSONObject jsonObject) {
        Grade grade = null;
        if (jsonObject != null && !jsonObject.isEmpty()) {
            grade = new Grade();
            grade.gradeId = jsonObject.getIntValue("id");
            grade.gradeName = jsonObject.getString("name");
        }
        return grade;
    }
    
    /**
     * Keyed on grade, not gradeID, so an object holding only gradeID is rejected.
     */
    private static boolean isValid(JSONObject jsonObject) {
        return (jsonObject != null && !jsonObject.isEmpty()
                && jsonObject.containsKey("grade"));
    }
    
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", gradeId);
        jsonObject.put("name", gradeName);
        return jsonObject;
    }

}
