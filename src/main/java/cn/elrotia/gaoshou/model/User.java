/*
 * Extends the Easemob EMContact into the app's user record, using the contact's username as the
 * hxId and its nick as the display name. loadFromJson fills it from server JSON that may give one
 * value under several keys, trying them in order. The record travels between Android components as
 * a Parcelable, and copyFrom copies the same fields one by one. A new field needs matching lines
 * in the parcel constructor, writeToParcel and copyFrom.
 */
package cn.elrotia.gaoshou.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMContact;

public class User extends EMContact implements Parcelable {

    /**
     * Sentinel for int and time fields that have not been set.
     */
    public static final int UNSET = -1;

    public static final int FLAG_ONE = 1;
    public static final int FLAG_ZERO = 0;

    public static final int ROLE_STUDENT   = 1;
    public static final int ROLE_ASSISTANT    = 2;
    public static final int ROLE_COUNSELOR     = 3;

    public int userId = UNSET;
    protected String userName = "";
    protected int sex = UNSET;
    public String avatar = "";
    public String phone = "";
    public String email = "";
    public int age = UNSET;
    public int role = ROLE_STUDENT;
    public String collegeId;// 高校ID
    public String college;// 高校名称
    public String regionId;// 地区ID
    public String region;// 地区
    public int gradeId;// 年级ID
    public String grade;// 年级

    /**
     * loadFromJson never sets it; it changes through direct assignment, parcelling or copyFrom.
     */
    public boolean bound = false;
    public long updateTime = UNSET;

    public User() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. The first three reads take eid, username
     * and nick, which must match what EMContact.writeToParcel writes ahead of this class's fields;
     * any mismatch in order or type shifts every later field.
     */
    protected User(Parcel in) {
        super();

        eid = in.readString();
        username = in.readString();
        nick = in.readString();
        userId = in.readInt();
        userName = in.readString();
        sex = in.readInt();
        avatar = in.readString();
        phone = in.readString();
        email = in.readString();
        age = in.readInt();
        role = in.readInt();
        collegeId = in.readString();
        college = in.readString();
        regionId = in.readString();
        region = in.readString();
        gradeId = in.readInt();
        grade = in.readString();
        // bound travels as an int, 1 for true and 0 for false.
        bound = in.readInt() != 0;
        updateTime = in.readLong();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its own fields first, and the parcel constructor reads them back
        // as eid, username and nick before userId.
        super.writeToParcel(dest, flags);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeInt(sex);
        dest.writeString(avatar);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeInt(age);
        dest.writeInt(role);
        dest.writeString(collegeId);
        dest.writeString(college);
        dest.writeString(regionId);
        dest.writeString(region);
        dest.writeInt(gradeId);
        dest.writeString(grade);

        dest.writeInt(bound ? 1 : 0);
        dest.writeLong(updateTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void loadFromJson(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.isEmpty()) {
            return;
        }

        // Tries userId, then userID, then gsUserId, moving on while the value is not positive;
        // e.g. {userID: 7} gives 7, and if none is positive the last value read, possibly 0, is
        // kept.
        int id = 0;
        id = jsonObject.getIntValue("userId");
        if (id > 0) {
        } else {
            id = jsonObject.getIntValue("userID");
        }
        if (id > 0) {
        } else {
            id = jsonObject.getIntValue("gsUserId");
        }
        this.userId = id;

        
        // The hxId comes from the slsId key.
        String hxId = jsonObject.getString("slsId");
        setHxId(hxId);
        
        userName = jsonObject.getString("username");
        avatar = jsonObject.getString("photo");
        
        // gender is read only when sex is 0 or absent, and the value is stored directly without
        // the 0..1 check that setSex applies.
        sex = jsonObject.getIntValue("sex");
        if (sex == 0) {
            sex = jsonObject.getIntValue("gender");
        }

        // An empty or missing name sets nick to empty, so getNick then falls back to userName.
        String nickname = jsonObject.getString("name");
        if (TextUtils.isEmpty(nickname)) {
            setNick("");
        } else {
            setNick(nickname);
        }

        age = jsonObject.getIntValue("age");
        phone = jsonObject.getString("phone");
        email = jsonObject.getString("email");
        // A personKind outside 1..3, including an absent key, becomes ROLE_STUDENT.
        setRole(jsonObject.getIntValue("personKind"));
        collegeId = jsonObject.getString("collegeID");
        college = jsonObject.getString("college");
        // collegeName and province are fallbacks for when college or region is empty.
        if (TextUtils.isEmpty(college)) {
            college = jsonObject.getString("collegeName");
        }
        region = jsonObject.getString("region");
        if (TextUtils.isEmpty(region)) {
            region = jsonObject.getString("province");
        }
        regionId = jsonObject.getString("regionID");
        gradeId = jsonObject.getIntValue("gradeID");
        grade = jsonObject.getString("grade");

        // Stamps the load time in epoch milliseconds, replacing UNSET.
        updateTime = System.currentTimeMillis();
    }
    
    public String getHxId() {
        return getUsername();
    }

    public void setHxId(String hxId) {
        setUsername(hxId);
    }
    
    /**
     * Falls back to userName when the contact nick is null or empty, so the display name is not
     * blank while userName is set.
     */
    @Override
    public String getNick() {
        String nick = super.getNick();
        if (TextUtils.isEmpty(nick)) {
            nick = getUserName();
        }
        return nick;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        // Only 0 and 1 are kept; e.g. setSex(2) stores UNSET.
        if (sex <= 1 && sex >= 0) {
            this.sex = sex;
        } else {
            this.sex = UNSET;
        }
    }

    /**
     * Identity is userName, which may be null; the hxId plays no part in equals or hashCode.
     */
    @Override
    public int hashCode() {
        return (userName == null ? 0 : userName.hashCode()) * 17;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof User
                && TextUtils.equals(userName, ((User) o).userName);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id: ").append(userId);
        builder.append(", userName: ").append(userName);
        builder.append(", role: ").append(role);
        builder.append(", nick: ").append(getNick());
        builder.append(", avatar: ").append(avatar);
        builder.append(", hxId: ").append(getHxId());
        builder.append(", updateTime: ").append(updateTime);
        return builder.toString();
    }

    public void setRole(int role) {
        if (ROLE_STUDENT <= role && role <= ROLE_COUNSELOR) {
            this.role = role;
        } else {
            this.role = ROLE_STUDENT;
        }
    }

    /**
     * Copies every field this class declares plus the EMContact eid, username and nick.
     */
    public void copyFrom(User user) {
        this.eid = user.getEid();
        this.username = user.getUsername();
        // Taken through getNick, so an empty source nick becomes the source's userName in the
        // copy.
        this.nick = user.getNick();
        this.userId = user.userId;
        this.userName = user.userName;
        this.sex = user.getSex();
        this.avatar = user.avatar;
        this.phone = user.phone;
        this.email = user.email;
        this.age = user.age;
        this.role = user.role;
        this.collegeId = user.collegeId;
        this.college = user.college;
        this.regionId = user.regionId;
        this.region = user.region;
        this.gradeId = user.gradeId;
        this.grade = user.grade;
        this.bound = user.bound;
        this.updateTime = user.updateTime;
    }

    /**
     * Required by Parcelable; createFromParcel goes through the protected parcel constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
