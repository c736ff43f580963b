/*
 * Extends User with the fields a tutor list row needs: city, undergraduate school and subject,
 * target school and subject, assistant ids, and a cached capital initial used for alphabetical
 * indexing. The initial is recomputed each time setUserName or setNick runs and falls back to "#".
 * compareTo orders tutors by that initial. Loading from JSON, copying and parcelling each run the
 * User step first and then handle these fields.
 */
package cn.elrotia.gaoshou.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.easemob.util.HanziToPinyin;

/**
 * 学长列表项Profile，包含索引用字段
 */
public class TutorProfile extends User implements Parcelable, Comparable {
    /**
     * The cached index letter, either an uppercase A–Z or "#". It starts as "#" and is parcelled
     * as it is, so an unparcelled object keeps it without recomputing.
     */
    private String pinyinHeader = "#";

    public String cityCode;
    public String city;

    public String bachelorCollegeId;
    public String bachelorCollege; // 本科学校
    public String xuekeId;
    public String xueke; // 本科学科

    public String targetCollegeId;
    public String targetCollege; // 考研意向院校
    public String targetXuekeId;
    public String targetXueke; // 考研意向专业

    public String assistantSlsId;
    public String assistantGsUserId;

    public String extraInfo;

    public TutorProfile() {
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Throws ClassCastException for anything other than a TutorProfile. Tutors with the same
        // initial compare as 0.
        return compareByHeader((TutorProfile) another);
    }

    /**
     * The field order must match writeToParcel exactly, after User's own part.
     */
    protected TutorProfile(Parcel in) {
        super(in);
        this.pinyinHeader = in.readString();
        this.bachelorCollegeId = in.readString();
        this.bachelorCollege = in.readString();

        this.xuekeId = in.readString();
        this.xueke = in.readString();
        this.cityCode = in.readString();
        this.city = in.readString();

        this.targetCollegeId = in.readString();
        this.targetCollege = in.readString();
        this.targetXuekeId = in.readString();
        this.targetXueke = in.readString();

        this.assistantSlsId = in.readString();
        this.assistantGsUserId = in.readString();

        this.extraInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.pinyinHeader);
        dest.writeString(this.bachelorCollegeId);
        dest.writeString(this.bachelorCollege);
        dest.writeString(this.xuekeId);
        dest.writeString(this.xueke);
        dest.writeString(this.cityCode);
        dest.writeString(this.city);
        dest.writeString(this.targetCollegeId);
        dest.writeString(this.targetCollege);
        dest.writeString(this.targetXuekeId);
        dest.writeString(this.targetXueke);
        dest.writeString(this.assistantSlsId);
        dest.writeString(this.assistantGsUserId);
        dest.writeString(this.extraInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a TutorProfile from a Parcel through the protected constructor.
     */
    public static final Creator<TutorProfile> CREATOR = new Creator<TutorProfile>() {
        @Override
        public TutorProfile createFromParcel(Parcel in) {
            return new TutorProfile(in);
        }

        @Override
        public TutorProfile[] newArray(int size) {
            return new TutorProfile[size];
        }
    };

    @Override
    public void loadFromJson(JSONObject json) {
        // The keys differ in case from the field names, for example "bachelorCollegeID" and
        // "assistantslsID".
        if (json != null && !json.isEmpty()) {
            super.loadFromJson(json);

            cityCode = json.getString("cityCode");
            city = json.getString("city");

            bachelorCollegeId = json.getString("bachelorCollegeID");
            bachelorCollege = json.getString("bachelorCollege");

            xuekeId = json.getString("xuekeID");
            xueke = json.getString("xueke");

            targetCollegeId = json.getString("targetCollegeID");
            targetCollege = json.getString("targetCollege");
            targetXuekeId = json.getString("targetXuekeID");
            targetXueke = json.getString("targetXueke");
            assistantSlsId = json.getString("assistantslsID");
            assistantGsUserId = json.getString("assistantGsUserID");
        }
    }

    @Override
    public void setUserName(String userName) {
        // The superclass setter runs first so that updatePinyinHeader sees the new name.
        super.setUserName(userName);

        updatePinyinHeader();
    }

    /**
     * 返回姓名的首字母大写英文
     *
     * @return 姓名首字母，若首字母不是a-z中的一个，返回 "#"
     */
    public String getPinyinHeader() {
        // Returns "#" in place of an empty cached value.
        return TextUtils.isEmpty(pinyinHeader)?"#":pinyinHeader;
    }

    private void updatePinyinHeader() {
        // The nick takes precedence over the user name; a null, empty or blank result gives "#".
        String name = !TextUtils.isEmpty(getNick()) ? getNick() : getUserName();
        // Trimming comes first, so a name like "  Li" is judged by 'L' and not by a space.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
            name = name.trim();
            // 第一个字符是否是数字
            if (Character.isDigit(name.charAt(0))) {
                // A leading digit, as in "3rd", maps straight to "#" with no pinyin conversion.
                pinyinHeader = "#";
            } else {
                // 转换为拼音首字母大写
                pinyinHeader = ((HanziToPinyin.Token) HanziToPinyin.getInstance().get(name.substring(0, 1)).get(0)).target.substring(0, 1).toUpperCase();
                // 判断第一个英文字母是否为a-z，若不是，返回 "#"
                char header = getPinyinHeader().toLowerCase().charAt(0);
                // Any converted initial outside a–z after lowercasing, such as a symbol, is
                // replaced by "#".
                if (header < 'a' || header > 'z') {
                    pinyinHeader = "#";
                }
            }
        } else {
            pinyinHeader = "#";
        }
    }

    @Override
    public void setNick(String nick) {
        super.setNick(nick);

        // Runs after super.setNick because the header reads getNick(), which must already hold the
        // new value.
        updatePinyinHeader();
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public void copyFrom(TutorProfile user) {
        super.copyFrom(user);

        // Copies through the getter, so an empty source header arrives here as "#".
        pinyinHeader = user.getPinyinHeader();
        cityCode = user.cityCode;
        city = user.city;
        bachelorCollegeId = user.bachelorCollegeId;
        bachelorCollege = user.bachelorCollege;
        xuekeId = user.xuekeId;
        xueke=user.xueke;
        targetCollegeId = user.targetCollegeId;
        targetCollege = user.targetCollege;
        targetXueke = user.targetXueke;
        targetXuekeId=user.targetXuekeId;
        assistantGsUserId = user.assistantGsUserId;
        assistantSlsId = user.assistantSlsId;
    }

    public int compareByHeader(@NonNull TutorProfile another) {
        // String.compareTo on single letters returns their code difference, so "#" (0x23) sorts
        // before "A" (0x41), and "B" against "A" gives 1.
        return pinyinHeader.compareTo(another.getPinyinHeader());
    }
}
