/*
 * Holds one chapter parsed from a JSON object, and toString writes its public fields back out as
 * JSON.
 */
package cn.elrotia.gaoshou.modules.book;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Chapter {
    public int chapterId;
    public int bookId;
    public String chapterNumber;
    public String chapterName;

    public void parseJson(JSONObject obj) {
        // A null or empty object leaves every field at its default value.
        if (obj == null || obj.isEmpty()) return;
        chapterId = obj.getIntValue("id");
        bookId = obj.getIntValue("book_id");
        chapterNumber = obj.getString("chapter_number");
        chapterName = obj.getString("chapter_name");
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
