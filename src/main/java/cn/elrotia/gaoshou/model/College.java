/*
 * Represents a school read from JSON, sorted by the first pinyin letter of its name and compared
 * for equality by id. There are two readers with different keys: fillFromJson reads only id, name
 * and a region taken from "aid". parse also reads enrollment time, limit, faculty and type, and
 * takes the region from "rId". toJson writes the same keys parse reads, so its output parses back
 * through parse.
 */
package cn.elrotia.gaoshou.model;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.easemob.util.HanziToPinyin;

/**
 * 学校
 */
public class College implements Comparable {
    public static final int TYPE_PRIMARY = 0;
    public static final int TYPE_SECONDARY = 1;

    public String collegeId;
    public String regionId;
    public String collegeName;

    public String enrollTime;
    public String limit;
    public String faculty;
    /**
     * parse sets this to 0, which is TYPE_PRIMARY, when the "type" key is missing.
     */
    public int type = TYPE_PRIMARY;

    public College() {
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Throws ClassCastException when given anything other than a College.
        return compareByPinyin((College) another);
    }

    public void fillFromJson(JSONObject json) {
        if (json != null && !json.isEmpty()) {
            collegeId = json.getString("id");
            collegeName = json.getString("name");
            regionId = json.getString("aid");
        }
    }

    public static College parse(JSONObject json) {
        College college = null;
        if (json != null && !json.isEmpty()) {
            college = new College();
            college.collegeId = json.getString("id");
            college.collegeName = json.getString("name");
            college.regionId = json.getString("rId");
            college.enrollTime = json.getString("time");
            college.limit = json.getString("limit");
            college.faculty = json.getString("faculty");
            college.type = json.getIntValue("type");
        }
        return college;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on collegeId alone, and collegeId must be non-null on this instance.
        return o != null
                && o instanceof College
                && collegeId.equals(((College) o).collegeId);
    }

    /**
     * 按照首字母顺序排序
     *
     * @param another the object to be compared.
     * @return 差值
     */
    public int compareByPinyin(@NonNull College another) {
        // Only the first character is converted, so two names with the same initial compare as 0.
        // collegeName must be non-empty, or substring throws.
        String thisName = ((HanziToPinyin.Token) HanziToPinyin.getInstance().get(collegeName.substring(0, 1)).get(0)).target.substring(0, 1).toUpperCase();
        String thatName = ((HanziToPinyin.Token) HanziToPinyin.getInstance().get(another.collegeName.substring(0, 1)).get(0)).target.substring(0, 1).toUpperCase();

        return thisName.compareTo(thatName);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        json.put("id", collegeId);
        json.put("name", collegeName);
        json.put("rId", regionId);
        json.put("time", enrollTime);
        json.put("limit", limit);
        json.put("faculty", faculty);
        json.put("type", type);

        return json;
    }
}
