/*
 * Holds an exam result as strings: a total, a politics score, and name, score and code triples for
 * math, the foreign language and two major courses. Two JSON schemes are read. loadFromJson and
 * parseIfValid take short keys such as flScore and pc1Name and need a totalScore key. parse takes
 * the long field-style keys that toJson writes, so toJson output reads back through parse but not
 * through loadFromJson.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ExamScore {

    /**
     * Scores stay strings exactly as the JSON gives them; no numeric parsing or range check
     * happens here.
     */
    public String totalScore;
    public String politicsScore;
    public String mathScore;
    public String mathName;
    public String mathCode;
    public String foreignLanguageScore;
    public String foreignLanguageName;
    public String foreignLanguageCode;
    public String majorOneName;
    public String majorOneScore;
    public String majorOneCode;
    public String majorTwoName;
    public String majorTwoScore;
    public String majorTwoCode;

    public ExamScore() {
    }

    /**
     * Does nothing unless isValid passes; a missing short key then sets its field to null,
     * overwriting any earlier value.
     */
    public void loadFromJson(JSONObject jsonObject) {
        if (isValid(jsonObject)) {
            totalScore = jsonObject.getString("totalScore");
            politicsScore = jsonObject.getString("politicsScore");
    
            mathName = jsonObject.getString("mathName");
            mathScore = jsonObject.getString("mathScore");
            mathCode = jsonObject.getString("mathCode");
            
            // The fl prefix fills the foreign-language fields, and pc1 and pc2 below fill the
            // first and second major course.
            foreignLanguageName = jsonObject.getString("flName");
            foreignLanguageScore = jsonObject.getString("flScore");
            foreignLanguageCode = jsonObject.getString("flCode");
            
            majorOneName = jsonObject.getString("pc1Name");
            majorOneScore = jsonObject.getString("pc1Score");
            majorOneCode = jsonObject.getString("pc1Code");
            
            majorTwoName = jsonObject.getString("pc2Name");
            majorTwoScore = jsonObject.getString("pc2Score");
            majorTwoCode = jsonObject.getString("pc2Code");
        }
    }

    /**
     * Returns null when isValid rejects the object, for example an object carrying only mathScore.
     */
    public static ExamScore parseIfValid(JSONObject jsonObject) {
        ExamScore score = null;
        if (isValid(jsonObject)) {
            score = new ExamScore();
            score.loadFromJson(jsonObject);
        }

        return score;
    }

    public static ExamScore parse(JSONObject jsonObject) {

        ExamScore score = null;

        // Any non-empty object is accepted here, even without totalScore; absent keys leave null
        // fields.
        if (jsonObject != null && !jsonObject.isEmpty()) {
            score = new ExamScore();
            score.totalScore = jsonObject.getString("totalScore");
            score.politicsScore = jsonObject.getString("politicsScore");
            score.mathScore = jsonObject.getString("mathScore");
            score.mathName = jsonObject.getString("mathName");
            score.mathCode = jsonObject.getString("mathCode");
            score.foreignLanguageScore = jsonObject.getString("foreignLanguageScore");
            score.foreignLanguageName = jsonObject.getString("foreignLanguageName");
            score.foreignLanguageCode = jsonObject.getString("foreignLanguageCode");
            score.majorOneName = jsonObject.getString("majorOneName");
            score.majorOneScore = jsonObject.getString("majorOneScore");
            score.majorOneCode = jsonObject.getString("majorOneCode");
            score.majorTwoName = jsonObject.getString("majorTwoName");
            score.majorTwoScore = jsonObject.getString("majorTwoScore");
            score.majorTwoCode = jsonObject.getString("majorTwoCode");
        }

        return score;
    }

    private static boolean isValid(JSONObject jsonObject) {
        return jsonObject != null && !jsonObject.isEmpty()
                && jsonObject.containsKey("totalScore");
    }

    @Override
    public String toString() {
        // fastjson serializes the public fields under their own names, the same names toJson
        // writes.
        return JSON.toJSONString(this);
    }

    /**
     * Writes the long keys parse reads, so parse(toJson()) restores every field.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("totalScore", totalScore);
        jsonObject.put("politicsScore", politicsScore);
        jsonObject.put("mathScore", mathScore);
        jsonObject.put("mathName", mathName);
        jsonObject.put("mathCode", mathCode);
        jsonObject.put("foreignLanguageScore", foreignLanguageScore);
        jsonObject.put("foreignLanguageName", foreignLanguageName);
        jsonObject.put("foreignLanguageCode", foreignLanguageCode);
        jsonObject.put("majorOneName", majorOneName);
        jsonObject.put("majorOneScore", majorOneScore);
        jsonObject.put("majorOneCode", majorOneCode);
        jsonObject.put("majorTwoName", majorTwoName);
        jsonObject.put("majorTwoScore", majorTwoScore);
        jsonObject.put("majorTwoCode", majorTwoCode);
        return jsonObject;
    }
}
