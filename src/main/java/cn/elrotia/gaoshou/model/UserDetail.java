/*
 * Holds one user's profile, role-specific school, subject or job data and relation flags, and
 * moves them between two JSON shapes. parse and updateFrom merge a server record: updateProfile
 * always runs first, then exactly one of updateAcademic, updateEducation or updateJob is chosen by
 * role, and updateTime is stamped last. Most merge steps keep the existing value when a key is
 * absent or empty, so repeated updateFrom calls build up data rather than wipe it. parseDetail and
 * fillDetail instead read the flat key set that toJson writes and assign every field from it.
 */
package cn.elrotia.gaoshou.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 用户信息
 */
public class UserDetail {
    /**
     * setSex stores only 0 and 1; any other input, such as 2 or -5, is stored as SEX_UNKNOWN (-1).
     */
    public static final int SEX_UNKNOWN = -1;
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 0;

    /**
     * setRole keeps role within ROLE_STUDENT..ROLE_COUNSELOR (1..3), and the role picks which
     * section updateFrom parses.
     */
    public static final int ROLE_STUDENT = 1;

    public static final int ROLE_ASSISTANT = 2;

    public static final int ROLE_COUNSELOR = 3;

    /** [id] 用户id */
    public int userId = -1;

    /** [hxId] 环信id */
    public String hxId;

    /** [userName] 用户名 */
    public String userName;

    /** [nick] 用户昵称 */
    public String nick;

    /** [remark] 用户备注名 */
    public String remark;

    /** [avatar] 用户头像 */
    public String avatar;

    /** [phone] 手机号 */
    public String phone;

    /** [email] 邮箱 */
    public String email;

    /** [qq] qq号 */
    public String qq;

    /** [sex] 性别 */
    public int sex = SEX_UNKNOWN;

    /** [age] 年龄 */
    public int age = -1;

    /** [role] 角色 */
    public int role = ROLE_STUDENT;

    /** [region] 地区 */
    public Region region;

    /** [cCollege] 现就读学校 */
    public College cCollege;

    /** [uCollege] 本科就读学校 */
    public College uCollege;

    /** [gCollege] 目标学校 */
    public College gCollege;

    /** [uSubject] 本科专业 */
    public Subject uSubject;

    /** [gSubject] 读研专业 */
    public Subject gSubject;

    /** [grade] 年级信息 */
    public Grade grade;

    /** [status] 状态信息 */
    public ChatQuota status;

    /** [assHxId] 助手环信号 */
    public String assistantHxId;

    /** [assUserId] 助手id */
    public String assistantUserId;

    /** [bind] 是否绑定 */
    public boolean bind = false;

    /** [contact] 是否是联系人 */
    public boolean contact = false;

    /** [fav] 是否收藏 */
    public boolean fav = false;

    /** 更新时间 */
    public long updateTime = -1;

    /** [job] 职业信息 */
    public Job job;

    /** [desc] 描述信息 */
    public TutorDescription desc;

    /**
     * Null or empty input returns at once, leaving every field and updateTime unchanged. The role
     * branch reads this.role after updateProfile has run, so a positive personKind in the same
     * object decides the branch. Without one, the stored role applies, which is ROLE_STUDENT for a
     * new instance.
     */
    public void updateFrom(JSONObject object) {
        if (!isNonEmpty(object)) {
            return;
        }
        updateProfile(object);
        // Role
        if (isStudent()) {
            updateAcademic(object);
        } else if (isCounselor()) {
            updateEducation(object);
        } else if (isAssistant()) {
            updateJob(object);
        }
        // Stamped only after all parsing succeeds, in milliseconds from System.currentTimeMillis;
        // toJson writes it out and fillDetail reads it back unchanged.
        updateTime = System.currentTimeMillis();
    }

    /**
     * 从json解析User
     */
    public static UserDetail parse(JSONObject jsonObject) {
        // A new instance starts from the field defaults: role ROLE_STUDENT, userId and age -1, sex
        // SEX_UNKNOWN. So an input without personKind is parsed through the student branch.
        UserDetail user;
        if (!isNonEmpty(jsonObject)) {
            user = null;
        } else {
            user = new UserDetail();
            user.updateFrom(jsonObject);
        }
        return user;
    }

    /**
     * Shared guard for parse, updateFrom, fillDetail and parseDetail; both null and an object with
     * no keys count as empty.
     */
    private static boolean isNonEmpty(JSONObject jsonObject) {
        return null != jsonObject && !jsonObject.isEmpty();
    }

    /**
     * Replaces job outright with what Job.parseIfValid returns, rather than merging into the old
     * value as the profile fields do.
     */
    public void updateJob(@NonNull JSONObject jsonObject) {
        this.job = Job.parseIfValid(jsonObject);
    }

    /**
     * Fills the schooling fields from an education record, keeping existing values for keys that
     * are absent or empty; this is the branch updateFrom takes for ROLE_COUNSELOR.
     */
    public void updateEducation(@NonNull JSONObject jsonObject) {
        // region College1
        String uCollegeTmp = jsonObject.getString("regularSName");
        // Only the undergraduate school name is set here; any collegeId already held by uCollege
        // is kept.
        if (!TextUtils.isEmpty(uCollegeTmp)) {
            if (null == uCollege) {
                uCollege = new College();
            }
            uCollege.collegeName = uCollegeTmp;
        }
        // endregion
        // region College2
        String college = jsonObject.getString("masterSName");
        // masterSName takes priority, and masterName is read only when it is empty.
        if (TextUtils.isEmpty(college)) {
            college = jsonObject.getString("masterName");
        }
        String time = jsonObject.getString("masterEntranceTime");
        String limit = jsonObject.getString("masterYearLimit");
        String faculty = jsonObject.getString("masterFaculty");
        // The graduate college is touched only when at least one of the four master keys is
        // non-empty, so a record without them leaves gCollege and cCollege as they were.
        if (!TextUtils.isEmpty(college) || !TextUtils.isEmpty(time)
                || !TextUtils.isEmpty(limit) || !TextUtils.isEmpty(faculty)) {
            if (null == gCollege) {
                gCollege = new College();
            }
            // When there is no current college, cCollege becomes the same object as gCollege.
            // Later writes through either field then show in both, and the paired writes below hit
            // that one object twice. An existing cCollege stays a separate object and receives
            // copies, keeping its own collegeId.
            if (null == cCollege) {
                cCollege = gCollege;
            }
            if (!TextUtils.isEmpty(college)) {
                gCollege.collegeName = college;
                cCollege.collegeName = college;
            }
            if (!TextUtils.isEmpty(faculty)) {
                gCollege.faculty = faculty;
                cCollege.faculty = faculty;
            }
            if (!TextUtils.isEmpty(limit)) {
                gCollege.limit = limit;
                cCollege.limit = limit;
            }
            if (!TextUtils.isEmpty(time)) {
                gCollege.enrollTime = time;
                cCollege.enrollTime = time;
            }
        }
        // endregion
        // region Subject1
        String uSub = jsonObject.getString("regularXuekeName");
        // Each of the three parts may be null; the join below turns null into an empty slot.
        String uSub1 = jsonObject.getString("regularXueke1Name");
        String uSub2 = jsonObject.getString("regularXueke2Name");
        if (!TextUtils.isEmpty(uSub) || !TextUtils.isEmpty(uSub1)
                || !TextUtils.isEmpty(uSub2)) {
            // Unlike the college fields, the subject is rebuilt rather than merged, and its name
            // joins the three parts with ":", so "A", "B", "C" gives "A:B:C"; a missing part stays
            // empty, so "A" alone gives "A::".
            uSubject = new Subject();
            uSubject.name = (uSub == null ? "" : uSub) + ":" + (uSub1 == null ? "" : uSub1) + ":"
                    + (uSub2 == null ? "" : uSub2);
        }
        // endregion
        // region Subject2
        String gSub = jsonObject.getString("masterXuekeName");
        String gSub1 = jsonObject.getString("masterXueke1Name");
        // Each second and third part has two accepted key spellings; the first is preferred and
        // the second is read only when the first is empty.
        if (TextUtils.isEmpty(gSub1)) {
            gSub1 = jsonObject.getString("masterXuekeName1");
        }
        String gSub2 = jsonObject.getString("masterXueke2Name");
        if (TextUtils.isEmpty(gSub2)) {
            gSub2 = jsonObject.getString("masterXuekeName2");
        }
        if (!TextUtils.isEmpty(gSub) || !TextUtils.isEmpty(gSub1)
                || !TextUtils.isEmpty(gSub2)) {
            // Built the same way as the undergraduate subject, so only masterXuekeName2 = "C"
            // gives the name "::C". The previous gSubject, including any xId, is discarded.
            gSubject = new Subject();
            gSubject.name = (gSub == null ? "" : gSub) + ":" + (gSub1 == null ? "" : gSub1) + ":"
                    + (gSub2 == null ? "" : gSub2);
        }
        // endregion
        // TutorDescription
        desc = TutorDescription.parseLoose(jsonObject);
    }

    /**
     * Fills the student fields for ROLE_STUDENT. Grade is replaced on every call, while the assistant,
     * colleges and subjects keep their old values when the new ones are empty.
     */
    public void updateAcademic(@NonNull JSONObject jsonObject) {
        grade = Grade.parseIfValid(jsonObject);
        String jAssHxId = jsonObject.getString("assistantslsID");
        if (!TextUtils.isEmpty(jAssHxId)) {
            assistantHxId = jAssHxId;
        }
        String jAssUserId = jsonObject.getString("assistantGsUserID");
        if (!TextUtils.isEmpty(jAssUserId)) {
            assistantUserId = jAssUserId;
        }
        // U-College
        String uCollegeTmpId = jsonObject.getString("bachelorCollegeID");
        String uCollegeTmp = jsonObject.getString("bachelorCollege");
        // A College is created only when an id or a name arrives, and each part is written only
        // when present. For example, sending only bachelorCollegeID = "12" changes the id and
        // keeps the old name.
        if (!TextUtils.isEmpty(uCollegeTmpId) || !TextUtils.isEmpty(uCollegeTmp)) {
            if (null == uCollege) {
                uCollege = new College();
            }
            if (!TextUtils.isEmpty(uCollegeTmpId)) {
                uCollege.collegeId = uCollegeTmpId;
            }
            if (!TextUtils.isEmpty(uCollegeTmp)) {
                uCollege.collegeName = uCollegeTmp;
            }
        }
        // G-College
        String gCollegeTmpId = jsonObject.getString("targetCollegeID");
        // Same id-and-name merge as the undergraduate college, applied to gCollege.
        String gCollegeTmp = jsonObject.getString("targetCollege");
        if (!TextUtils.isEmpty(gCollegeTmpId) || !TextUtils.isEmpty(gCollegeTmp)) {
            if (null == gCollege) {
                gCollege = new College();
            }
            if (!TextUtils.isEmpty(gCollegeTmpId)) {
                gCollege.collegeId = gCollegeTmpId;
            }
            if (!TextUtils.isEmpty(gCollegeTmp)) {
                gCollege.collegeName = gCollegeTmp;
            }
        }
        // U-Subject
        String uSubId = jsonObject.getString("xuekeID");
        String uSub = jsonObject.getString("xueke");
        // Here uSubject.name gets a plain name, while updateEducation writes a colon-joined name
        // into the same field; an existing xId survives when only the name arrives.
        if (!TextUtils.isEmpty(uSubId) || !TextUtils.isEmpty(uSub)) {
            if (null == uSubject) {
                uSubject = new Subject();
            }
            if (!TextUtils.isEmpty(uSubId)) {
                uSubject.xId = uSubId;
            }
            if (!TextUtils.isEmpty(uSub)) {
                uSubject.name = uSub;
            }
        }
        // G-Subject
        String gSubId = jsonObject.getString("targetXuekeID");
        String gSub = jsonObject.getString("targetXueke");
        // Same id-and-name merge for the target subject. An existing Subject object is kept and
        // updated in place, not replaced.
        if (!TextUtils.isEmpty(gSubId) || !TextUtils.isEmpty(gSub)) {
            if (null == gSubject) {
                gSubject = new Subject();
            }
            if (!TextUtils.isEmpty(gSubId)) {
                gSubject.xId = gSubId;
            }
            if (!TextUtils.isEmpty(gSub)) {
                gSubject.name = gSub;
            }
        }
    }

    /**
     * Merges the fields shared by all roles. Each value is written only when the incoming one is
     * usable, so a sparse record cannot erase what is already known.
     */
    public void updateProfile(@NonNull JSONObject jsonObject) {
        // getIntValue yields 0 for a missing key, so three id keys are tried in turn. For example,
        // userId 0 with userID 57 stores 57, and a non-positive result never overwrites a stored
        // id.
        int userId = jsonObject.getIntValue("userId");
        if (userId <= 0) {
            userId = jsonObject.getIntValue("userID");
        }
        if (userId <= 0) {
            userId = jsonObject.getIntValue("gsUserId");
        }
        if (userId > 0) {
            this.userId = userId;
        }
        // personKind 0 or missing leaves the current role in place.
        int role = jsonObject.getIntValue("personKind");
        // Only positive kinds are applied; setRole then maps anything outside 1..3 to ROLE_STUDENT.
        if (role > 0) {
            setRole(role);
        }
        // slsId is preferred, and hxID is read only when slsId is empty.
        String slsId = jsonObject.getString("slsId");
        if (TextUtils.isEmpty(slsId)) {
            slsId = jsonObject.getString("hxID");
        }
        if (!TextUtils.isEmpty(slsId)) {
            hxId = slsId;
        }
        String username = jsonObject.getString("username");
        if (!TextUtils.isEmpty(username)) {
            userName = username;
        }
        String photo = jsonObject.getString("photo");
        if (!TextUtils.isEmpty(photo)) {
            avatar = photo;
        }
        String gender = jsonObject.getString("sex");
        // The gender text must be a decimal integer, because Integer.parseInt throws
        // NumberFormatException for anything else; setSex then maps the number to 0, 1 or
        // SEX_UNKNOWN.
        if (TextUtils.isEmpty(gender)) {
            gender = jsonObject.getString("gender");
        }
        if (!TextUtils.isEmpty(gender)) {
            setSex(Integer.parseInt(gender));
        }
        String name = jsonObject.getString("name");
        // name, email and qq are checked only for null, so an empty string does replace the stored
        // value. phone, by contrast, must be non-empty: "name": "" sets nick to "", while "phone":
        // "" keeps the old phone.
        if (null != name) {
            nick = name;
        }
        // An age of 0, or a missing age, keeps the old age.
        int jAge = jsonObject.getIntValue("age");
        if (jAge > 0) {
            age = jAge;
        }
        String jPhone = jsonObject.getString("phone");
        if (!TextUtils.isEmpty(jPhone)) {
            phone = jPhone;
        }
        String jEmail = jsonObject.getString("email");
        if (null != jEmail) {
            email = jEmail;
        }
        String jQQ = jsonObject.getString("qq");
        if (null != jQQ) {
            qq = jQQ;
        }
        String regionTmpId = jsonObject.getString("regionID");
        String regionTmp = jsonObject.getString("region");
        // The province name falls back through region, then province, then currentProvinceName;
        // regionID, when present, is parsed with Integer.parseInt.
        if (TextUtils.isEmpty(regionTmp)) {
            regionTmp = jsonObject.getString("province");
        }
        if (TextUtils.isEmpty(regionTmp)) {
            regionTmp = jsonObject.getString("currentProvinceName");
        }
        if (!TextUtils.isEmpty(regionTmpId) || !TextUtils.isEmpty(regionTmp)) {
            if (null == region) {
                region = new Region();
            }
            if (!TextUtils.isEmpty(regionTmpId)) {
                region.id = Integer.parseInt(regionTmpId);
            }
            if (!TextUtils.isEmpty(regionTmp)) {
                region.name = regionTmp;
            }
        }
        String cityCode = jsonObject.getString("cityCode");
        String city = jsonObject.getString("city");
        if (TextUtils.isEmpty(city)) {
            city = jsonObject.getString("currentCityName");
        }
        // City data goes into the same Region object, so either the province block or the city
        // block can create it.
        if (!TextUtils.isEmpty(cityCode) || !TextUtils.isEmpty(city)) {
            if (null == region) {
                region = new Region();
            }
            if (!TextUtils.isEmpty(cityCode)) {
                region.cId = cityCode;
            }
            if (!TextUtils.isEmpty(city)) {
                region.cName = city;
            }
        }
        String cCollegeTmpId = jsonObject.getString("collegeID");
        String cCollegeTmp = jsonObject.getString("college");
        // college is preferred over collegeName. If updateEducation earlier made cCollege share
        // gCollege's object, these writes change gCollege too.
        if (TextUtils.isEmpty(cCollegeTmp)) {
            cCollegeTmp = jsonObject.getString("collegeName");
        }
        if (!TextUtils.isEmpty(cCollegeTmpId) || !TextUtils.isEmpty(cCollegeTmp)) {
            if (null == cCollege) {
                cCollege = new College();
            }
            if (!TextUtils.isEmpty(cCollegeTmpId)) {
                cCollege.collegeId = cCollegeTmpId;
            }
            if (!TextUtils.isEmpty(cCollegeTmp)) {
                cCollege.collegeName = cCollegeTmp;
            }
        }
    }

    /**
     * Replaces status outright with the result of ChatQuota.parseIfValid.
     */
    public void updateStatus(@NonNull JSONObject jsonObject) {
        this.status = ChatQuota.parseIfValid(jsonObject);
    }

    /**
     * Assigns every field, even when a key is absent. A missing age becomes 0 rather than -1, and
     * missing strings become null, so this is a full overwrite, not a merge.
     */
    public void fillDetail(JSONObject jsonObject) {
        if (!isNonEmpty(jsonObject)) {
            return;
        }
        userId = jsonObject.getIntValue("id");
        // A missing "role" reads as 0, which setRole turns into ROLE_STUDENT.
        setRole(jsonObject.getIntValue("role"));
        hxId = jsonObject.getString("hxId");
        userName = jsonObject.getString("userName");
        avatar = jsonObject.getString("avatar");
        // A missing sex reads as 0 and stays SEX_FEMALE. A stored -1 from toJson goes back through
        // setSex and is restored as SEX_UNKNOWN.
        setSex(jsonObject.getIntValue("sex"));
        nick = jsonObject.getString("nick");
        remark = jsonObject.getString("remark");
        age = jsonObject.getIntValue("age");
        phone = jsonObject.getString("phone");
        email = jsonObject.getString("email");
        qq = jsonObject.getString("qq");
        bind = jsonObject.getBoolean("bind");
        contact = jsonObject.getBoolean("contact");
        fav = jsonObject.getBoolean("fav");
        updateTime = jsonObject.getLongValue("updateTime");
        assistantHxId = jsonObject.getString("assHxId");
        assistantUserId = jsonObject.getString("assUserId");
        // Each nested object is read by its own type's parse from the sub-object that toJson wrote
        // under the same key.
        region = Region.parse(jsonObject.getJSONObject("region"));
        cCollege = College.parse(jsonObject.getJSONObject("cCollege"));
        uCollege = College.parse(jsonObject.getJSONObject("uCollege"));
        gCollege = College.parse(jsonObject.getJSONObject("gCollege"));
        uSubject = Subject.parse(jsonObject.getJSONObject("uSubject"));
        gSubject = Subject.parse(jsonObject.getJSONObject("gSubject"));
        grade = Grade.parse(jsonObject.getJSONObject("grade"));
        status = ChatQuota.parse(jsonObject.getJSONObject("status"));
        job = Job.parse(jsonObject.getJSONObject("job"));
        desc = TutorDescription.parseLoose(jsonObject.getJSONObject("desc"));
    }

    /**
     * Unlike parse, the result comes from the flat toJson shape, with no role-based branching.
     */
    public static UserDetail parseDetail(JSONObject object) {
        UserDetail user = null;
        if (!isNonEmpty(object)) {
            return null;
        }
        user = new UserDetail();
        user.fillDetail(object);
        return user;
    }

    /**
     * The three role tests are exclusive, because setRole stores exactly one value in 1..3.
     */
    public boolean isStudent() {
        return role == ROLE_STUDENT;
    }

    public boolean isAssistant() {
        return role == ROLE_ASSISTANT;
    }

    public boolean isCounselor() {
        return role == ROLE_COUNSELOR;
    }

    /**
     * Picks the first non-empty of remark, then nick, then userName. For example, remark "" and
     * nick "Tom" give "Tom"; if remark and nick are both empty, userName is returned as is,
     * possibly null.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(remark) ? (TextUtils.isEmpty(nick) ? userName : nick) : remark;
    }

    public void setSex(int sex) {
        if (sex > SEX_MALE || sex < SEX_FEMALE) {
            this.sex = SEX_UNKNOWN;
        } else {
            this.sex = sex;
        }
    }

    public void setRole(int role) {
        // Out-of-range roles fall back to ROLE_STUDENT, so role always stays within 1..3.
        if (role < ROLE_STUDENT || role > ROLE_COUNSELOR) {
            this.role = ROLE_STUDENT;
        } else {
            this.role = role;
        }
    }

    /**
     * Compares on the first identity that both sides carry: positive userIds, then non-empty
     * userNames, then non-empty hxIds. For example, ids 7 and 7 are equal whatever the names,
     * while id -1 on either side moves on to userName. If no key is shared, the result is false,
     * even for the same instance.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (null != o && o instanceof UserDetail) {
            UserDetail other = (UserDetail) o;
            if (other.userId > 0 && userId > 0) {
                result = (other.userId == userId);
            } else if (!TextUtils.isEmpty(other.userName) && !TextUtils.isEmpty(userName)) {
                result = other.userName.equals(userName);
            } else if (!TextUtils.isEmpty(other.hxId) && !TextUtils.isEmpty(hxId)) {
                result = other.hxId.equals(hxId);
            }
        }
        return result;
    }

    /**
     * Uses fastjson's serialization of the object, whose keys follow the Java field names (for
     * example userId, not id), so the output is not the shape fillDetail reads.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Writes exactly the keys fillDetail reads. Scalar fields are always put, while each nested
     * object is left out when null.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("id", userId);
        obj.put("userName", userName);
        obj.put("hxId", hxId);
        obj.put("nick", nick);
        obj.put("remark", remark);
        obj.put("sex", sex);
        obj.put("avatar", avatar);
        obj.put("phone", phone);
        obj.put("email", email);
        obj.put("qq", qq);
        obj.put("age", age);
        obj.put("role", role);
        obj.put("bind", bind);
        obj.put("contact", contact);
        obj.put("fav", fav);
        obj.put("updateTime", updateTime);
        if (null != region) {
            obj.put("region", region.toJson());
        }
        if (null != cCollege) {
            obj.put("cCollege", cCollege.toJson());
        }
        if (null != uCollege) {
            obj.put("uCollege", uCollege.toJson());
        }
        if (null != gCollege) {
            obj.put("gCollege", gCollege.toJson());
        }
        if (null != uSubject) {
            obj.put("uSubject", uSubject.toJson());
        }
        if (null != gSubject) {
            obj.put("gSubject", gSubject.toJson());
        }
        if (null != grade) {
            obj.put("grade", grade.toJson());
        }
        if (null != status) {
            obj.put("status", status.toJson());
        }
        obj.put("assHxId", assistantHxId);
        obj.put("assUserId", assistantUserId);
        if (null != job) {
            obj.put("job", job.toJson());
        }
        if (null != desc) {
            obj.put("desc", desc.toJson());
        }
        return obj;
    }

    /**
     * Delegates to onRefresh, which does nothing here, so calling refresh has no effect unless a
     * subclass overrides that hook.
     */
    public void refresh() {
        onRefresh();
    }


    public void onRefresh() {
        // Do Nothing
    }
}
