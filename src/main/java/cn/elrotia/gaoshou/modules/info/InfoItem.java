/*
 * Holds one information record and fills it from a fastjson object, mapping server keys such as
 * id, title, from, type, sid, zid and aid onto public fields.
 */
package cn.elrotia.gaoshou.modules.info;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;

public class InfoItem {
    public String infoId;
    public String title;
    public String description;
    public String publishTime;
    public String content;
    public String keywords;
    public String years;
    public String origin;
    public String infoType;
    public int sourceId;
    public int categoryId;
    public int articleId;

    private final  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public void parseFromJson(JSONObject obj) {
        // A null or empty object leaves every field at its previous value.
        if (obj == null || obj.isEmpty()) {
            return;
        }
        infoId = obj.getString("id");
        title = obj.getString("title");
        description = obj.getString("description");

        // addtime may be a timestamp or an already formatted string
        try {
            // A positive number is taken as epoch milliseconds and formatted. Zero or less, or a
            // value that throws NumberFormatException, keeps the raw addtime string instead.
            long time = obj.getLongValue("addtime");
            if (time > 0) {
                publishTime = dateFormat.format(time);
            } else {
                publishTime = obj.getString("addtime");
            }
        } catch (NumberFormatException e) {
            publishTime = obj.getString("addtime");
        }

        content = obj.getString("content");
        keywords = obj.getString("keywords");
        years = obj.getString("years");
        origin = obj.getString("from");
        infoType = obj.getString("type");
        sourceId = obj.getIntValue("sid");
        categoryId = obj.getIntValue("zid");
        articleId = obj.getIntValue("aid");
    }
}
