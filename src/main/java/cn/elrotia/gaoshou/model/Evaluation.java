/*
 * Holds one review of a tutor: five integer scores, the review text, a timestamp, and the ids,
 * names and photo of both parties. parse and fillFromJson act only when the object has an
 * appraiseTime key. Appraisal.fillFromJson calls parse for each element of its review array.
 */
package cn.elrotia.gaoshou.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 学长的评价
 */
public class Evaluation {
    public int comprehensive; // 综合评分
    public int descConform; // 描述相符
    public int teachAttitude; // 教学态度
    public int teachQuality; // 教学内容
    public int answerSpeed; // 响应速度

    public int appraiseNum;

    public String content; // 评论内容
    /**
     * Read with getLongValue, so a null value becomes 0.
     */
    public long appraiseTime; // 评论时间
    public String valuatorId; // 评论人id
    public String valuatorName; // 评论人名称
    public String photo; // 评论人头像
    public String beEvaluatorId; // 被评论人id
    public String beEvaluatorName; // 被评论人名称

    public Evaluation() {
    }

    public void fillFromJson(JSONObject json) {
        if (isValid(json)) {
            // Missing score keys read as 0, whereas Appraisal keeps the same scores as strings.
            comprehensive = json.getIntValue("comprehensive");
            descConform = json.getIntValue("descConform");
            teachAttitude = json.getIntValue("teachAttitude");
            teachQuality = json.getIntValue("teachQuality");
            answerSpeed = json.getIntValue("answerSpeed");

            content = json.getString("content");
            valuatorId = json.getString("valuatorId");
            valuatorName = json.getString("valuatorName");
            photo = json.getString("photo");
            beEvaluatorId = json.getString("beEvaluatorId");
            beEvaluatorName = json.getString("beEvaluatorName");
            appraiseTime = json.getLongValue("appraiseTime");
        }
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Returns null rather than an empty object when the check fails.
     */
    public static Evaluation parse(JSONObject json) {
        Evaluation comment = null;
        if (isValid(json)) {
            comment = new Evaluation();
            comment.fillFromJson(json);
        }
        return comment;
    }

    private static boolean isValid(JSONObject json) {
        // Only the presence of the key is tested, so an appraiseTime of null still passes.
        return json != null
                && !json.isEmpty()
                && json.containsKey("appraiseTime");
    }
}
