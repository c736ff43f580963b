/*
 * Holds a tutor's rating summary (a review count and five score strings) and, optionally, the
 * individual reviews, all read from fastjson objects. parse and fillFromJson act only on objects
 * that carry an appraiseNum key, and they also build the nested review array through
 * Evaluation.parse. parseLoose skips that key check and the array. toJson writes back only the
 * count and the five scores, which is the shape parseLoose reads.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 学长的评价汇总
 */
public class Appraisal {
    public int appraiseNum; // 评论数
    public String comprehensive; // 综合评分
    public String descConform; // 描述相符
    public String teachAttitude; // 教学态度
    public String teachQuality; // 教学内容
    public String answerSpeed; // 响应速度

    /**
     * Stays null until fillFromJson sees a non-empty array. Each entry is whatever
     * Evaluation.parse returns, so a review without appraiseTime becomes a null element.
     */
    public List<Evaluation> counselorAppraiseBeanList; // 学长的评论信息

    public Appraisal() {
    }

    public void fillFromJson(JSONObject json) {
        // If the appraiseNum key is missing, the whole call does nothing and every field keeps its
        // earlier value.
        if (isValid(json)) {
            appraiseNum = json.getIntValue("appraiseNum");
            comprehensive = json.getString("comprehensive");
            descConform = json.getString("descConform");
            teachAttitude = json.getString("teachAttitude");
            teachQuality = json.getString("teachQuality");
            answerSpeed = json.getString("answerSpeed");

            JSONArray evaluations = json.getJSONArray("counselorAppraiseBeanList");
            // An absent or empty array leaves any earlier list in place rather than clearing it.
            if (evaluations != null && !evaluations.isEmpty()) {
                counselorAppraiseBeanList = new ArrayList<>();
                for (int i = 0; i < evaluations.size(); i++) {
                    counselorAppraiseBeanList.add(Evaluation.parse(evaluations.getJSONObject(i)));
                }
            }
        }
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public static Appraisal parse(JSONObject json) {
        Appraisal a = null;
        if (isValid(json)) {
            a = new Appraisal();
            a.fillFromJson(json);
        }
        return a;
    }

    /**
     * 放宽校验规则
     */
    public static Appraisal parseLoose(JSONObject json) {
        Appraisal a = null;
        // No appraiseNum check is made here; missing keys give 0 for the count and null for the
        // scores.
        if (json != null && !json.isEmpty()) {
            a = new Appraisal();

            a.appraiseNum = json.getIntValue("appraiseNum");
            a.comprehensive = json.getString("comprehensive");
            a.descConform = json.getString("descConform");
            a.teachAttitude = json.getString("teachAttitude");
            a.teachQuality = json.getString("teachQuality");
            a.answerSpeed = json.getString("answerSpeed");
        }
        return a;
    }

    private static boolean isValid(JSONObject json) {
        return json != null
                && !json.isEmpty()
                && json.containsKey("appraiseNum");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        json.put("appraiseNum", appraiseNum);
        json.put("comprehensive", comprehensive);
        json.put("descConform", descConform);
        json.put("teachAttitude", teachAttitude);
        json.put("teachQuality", teachQuality);
        json.put("answerSpeed", answerSpeed);

        return json;
    }
}
