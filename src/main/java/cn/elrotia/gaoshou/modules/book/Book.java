/*
 * Carries one book's data, copied from a fastjson object by parseJson, which maps each snake_case
 * key onto a public field.
 */
package cn.elrotia.gaoshou.modules.book;

import com.alibaba.fastjson.JSONObject;

public class Book {
    public int id;
    public String bookName;
    public String description;
    public String keyword;
    public String imgUrl;
    public int type;
    public Long createTime;

    public void parseJson (JSONObject object) {
        // Null or empty input changes nothing; a missing key yields 0 for the numbers and null for
        // the strings.
        if (object == null || object.isEmpty()) return;
        id = object.getIntValue("id");
        bookName = object.getString("book_name");
        description = object.getString("description");
        keyword = object.getString("key_word");
        imgUrl = object.getString("img_url");
        type = object.getIntValue("type");
        createTime = object.getLongValue("create_time");
    }
}
