/*
 * Assembles a tutor's home-page details (video, description, exam scores, teaching stats and
 * appraisal) from JSON and writes them back. parse and fillFromJson read one flat object that must
 * contain coachStudent, and pass that same object to each sub-parser. toJson instead nests the
 * parts under their own keys, which is the shape parseLoose reads back.
 */
package cn.elrotia.gaoshou.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 学长主页详情
 */
public class TutorDescription {
    public ExamScore exam; // 考试分数，可能为null
    public TeachStats teach; // 辅导情况，可能为null
    public Appraisal appraisal; // 学长评价，可能为null
    public String videoUrl; // 介绍视频url，可能为空
    public String description; // 文字描述，可能为空

    public TutorDescription() {
    }

    public void fillFromJson(JSONObject json) {
        if (isValid(json)) {

            String url = json.getString("videoUrl");
            // An empty or missing string keeps the earlier value, so a fresh instance stays null
            // here.
            if (!TextUtils.isEmpty(url)) {
                videoUrl = url;
            }
            String desc = json.getString("description");
            if (!TextUtils.isEmpty(desc)) {
                description = desc;
            }

            exam = ExamScore.parseIfValid(json);
            teach = TeachStats.parseIfValid(json);
            // Appraisal.parse needs appraiseNum in this same flat object; without it, appraisal
            // becomes null.
            appraisal = Appraisal.parse(json);
        }
    }

    public static TutorDescription parse(JSONObject json) {
        TutorDescription desc = null;
        if (isValid(json)) {
            desc = new TutorDescription();
            desc.fillFromJson(json);
        }
        return desc;
    }

    /**
     * 放宽校验规则
     */
    public static TutorDescription parseLoose(JSONObject json) {
        TutorDescription desc = null;
        // Expects the nested layout that toJson writes, with "exam", "teach" and "appraisal"
        // sub-objects.
        if (json != null && !json.isEmpty()) {
            desc = new TutorDescription();

            desc.videoUrl = json.getString("videoUrl");
            desc.description = json.getString("description");
            desc.exam = ExamScore.parse(json.getJSONObject("exam"));
            desc.teach = TeachStats.parse(json.getJSONObject("teach"));
            // A missing "appraisal" key gives null, which Appraisal.parseLoose turns into a null
            // appraisal.
            desc.appraisal = Appraisal.parseLoose(json.getJSONObject("appraisal"));
        }

        return desc;
    }

    private static boolean isValid(JSONObject json) {
        // Only the presence of the key is checked; the value of coachStudent is not read here.
        return json != null
                && !json.isEmpty()
                && json.containsKey("coachStudent");
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        json.put("videoUrl", videoUrl);
        json.put("description", description);
        // Null parts are left out rather than written as null values.
        if (exam != null) {
            json.put("exam", exam.toJson());
        }
        if (teach != null) {
            json.put("teach", teach.toJson());
        }
        if (appraisal != null) {
            json.put("appraisal", appraisal.toJson());
        }

        return json;
    }
}
