/*
 * Extends the tutor list profile with the full home-page detail. That covers the graduate-entrance
 * schedule, the name, score and code for each exam subject, undergraduate and graduate subjects,
 * coaching totals, the intro video and text, and the rating summary. loadFromJson first lets
 * TutorProfile fill its fields, then overwrites several inherited ones (region, city, target
 * school, school, target subject, bachelor school and subject) from this payload's own keys. All
 * these fields also travel through a Parcel in one fixed order after the TutorProfile part.
 * getMasterXueke picks the most specific graduate subject available.
 */
package cn.elrotia.gaoshou.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * 学长主页详情
 */
public class TutorDetail extends TutorProfile implements Parcelable {
    /**
     * 考研相关信息
     */
    public int masterEntranceTime;
    /**
     * Holds the same value as faculty, since both are read from the "masterFaculty" key.
     */
    public String masterFaculty;
    public int masterYearLimit;

    public String mathName;
    /**
     * Exam scores are kept as the strings the payload sends; nothing here parses them as numbers.
     */
    public String mathScore;
    public String mathCode;
    public String pc1Name;
    public String pc1Score;
    public String pc1Code;
    public String pc2Name;
    public String pc2Score;
    public String pc2Code;
    public String flName;
    public String flScore;
    public String flCode;

    public String masterXueke1Name;
    public String masterXueke2Name;

    public String politicsScore;
    public String totalScore;

    public String faculty;

    /**
     * 本科相关信息
     */
    public String regularXueke1Name;
    public String regularXueke2Name;

    /**
     * 辅导情况
     */
    public int totalHour;
    public int coachStudent;

    /**
     * 学长介绍视频&描述
     */
    public String videoUrl;
    public String description;


    /**
     * 学长的评论信息
     */
    public String counselorAppraiseBeanList;

    /**
     * The rating summary is kept as plain strings, as in Appraisal, rather than as a parsed
     * Appraisal object.
     */
    public int appraiseNum;
    public String comprehensive;
    public String descConform;
    public String teachAttitude;
    public String teachQuality;
    public String answerSpeed;

    public String qqNumber;

    public TutorDetail() {
    }

    @Override
    public void loadFromJson(JSONObject json) {
        // Null or empty input leaves every field untouched, including the inherited ones.
        if (json != null && !json.isEmpty()) {
            super.loadFromJson(json);

            qqNumber = json.getString("qq");

            // Missing numeric keys such as these, coachStudent and totalHour become 0 through
            // getIntValue.
            masterEntranceTime = json.getIntValue("masterEntranceTime");
            masterYearLimit = json.getIntValue("masterYearLimit");
            masterFaculty = json.getString("masterFaculty");

            videoUrl = json.getString("videoUrl");
            description = json.getString("description");


            totalScore = json.getString("totalScore");
            politicsScore = json.getString("politicsScore");
            mathName = json.getString("mathName");
            mathScore = json.getString("mathScore");
            mathCode = json.getString("mathCode");
            flName = json.getString("flName");
            flScore = json.getString("flScore");
            flCode = json.getString("flCode");
            pc1Name = json.getString("pc1Name");
            pc1Score = json.getString("pc1Score");
            pc1Code = json.getString("pc1Code");
            pc2Name = json.getString("pc2Name");
            pc2Score = json.getString("pc2Score");
            pc2Code = json.getString("pc2Code");

            coachStudent = json.getIntValue("coachStudent");
            totalHour = json.getIntValue("totalHour");

            // These lines run after super.loadFromJson, so they replace what TutorProfile and User
            // read. For example, city ends up from "currentCityName" rather than "city", and
            // bachelorCollege and xueke later come from the regular* keys.
            region = json.getString("currentProvinceName");
            city = json.getString("currentCityName");

            // Prefers masterSName and falls back to masterName when it is null or empty. For
            // example, {masterSName: "", masterName: "X"} gives "X".
            targetCollege = json.getString("masterSName");
            if (TextUtils.isEmpty(targetCollege)) {
                targetCollege = json.getString("masterName");
            }
            // college copies the target school, so both hold the same value after loading.
            college = targetCollege;

            faculty = json.getString("masterFaculty");

            targetXueke = json.getString("masterXuekeName");

            // Each graduate subject accepts two spellings: masterXueke1Name is tried first, then
            // masterXuekeName1. Subject 2 works the same way.
            masterXueke1Name = json.getString("masterXueke1Name");
            if (TextUtils.isEmpty(masterXueke1Name)) {
                masterXueke1Name = json.getString("masterXuekeName1");
            }
            masterXueke2Name = json.getString("masterXueke2Name");
            if (TextUtils.isEmpty(masterXueke2Name)) {
                masterXueke2Name = json.getString("masterXuekeName2");
            }
            bachelorCollege = json.getString("regularSName");

            xueke = json.getString("regularXuekeName");

            regularXueke1Name = json.getString("regularXueke1Name");
            regularXueke2Name = json.getString("regularXueke2Name");

            // The review array is stored as its raw string text and is not parsed into Evaluation
            // objects.
            setCounselorAppraiseBeanList(json.getString("counselorAppraiseBeanList"));
            appraiseNum = json.getIntValue("appraiseNum");
            comprehensive = json.getString("comprehensive");
            descConform = json.getString("descConform");
            teachAttitude = json.getString("teachAttitude");
            teachQuality = json.getString("teachQuality");
            answerSpeed = json.getString("answerSpeed");
        }
    }

    /**
     * Returns the first non-empty value of masterXueke2Name, masterXueke1Name and targetXueke. For
     * example, an empty 2 and a 1 of "Law" give "Law". If all three are empty, targetXueke is
     * returned as it is, possibly null.
     */
    public String getMasterXueke() {
        // 考研专业
        return !TextUtils.isEmpty(masterXueke2Name) ?
                masterXueke2Name :
                (!TextUtils.isEmpty(masterXueke1Name) ?
                        masterXueke1Name :
                        targetXueke);
    }


    /**
     * Reads in exactly the order writeToParcel writes: the TutorProfile part first, then qqNumber
     * through faculty. A new field must go in at the same position in both methods.
     */
    protected TutorDetail(Parcel in) {
        super(in);
        qqNumber = in.readString();
        masterEntranceTime = in.readInt();
        masterYearLimit = in.readInt();
        masterFaculty = in.readString();
        videoUrl = in.readString();
        description = in.readString();
        totalScore = in.readString();
        politicsScore = in.readString();
        mathName = in.readString();
        mathScore = in.readString();
        mathCode = in.readString();
        flName = in.readString();
        flScore = in.readString();
        flCode = in.readString();
        pc1Name = in.readString();
        pc1Score = in.readString();
        pc1Code = in.readString();
        pc2Name = in.readString();
        pc2Score = in.readString();
        pc2Code = in.readString();
        coachStudent = in.readInt();
        totalHour = in.readInt();
        masterXueke1Name = in.readString();
        masterXueke2Name = in.readString();
        regularXueke1Name = in.readString();
        regularXueke2Name = in.readString();
        counselorAppraiseBeanList = in.readString();
        appraiseNum = in.readInt();
        comprehensive = in.readString();
        descConform = in.readString();
        teachAttitude = in.readString();
        teachQuality = in.readString();
        answerSpeed = in.readString();
        faculty = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part is written first because the Parcel constructor reads it first.
        super.writeToParcel(dest, flags);
        dest.writeString(qqNumber);
        dest.writeInt(masterEntranceTime);
        dest.writeInt(masterYearLimit);
        dest.writeString(masterFaculty);
        dest.writeString(videoUrl);
        dest.writeString(description);
        dest.writeString(totalScore);
        dest.writeString(politicsScore);
        dest.writeString(mathName);
        dest.writeString(mathScore);
        dest.writeString(mathCode);
        dest.writeString(flName);
        dest.writeString(flScore);
        dest.writeString(flCode);
        dest.writeString(pc1Name);
        dest.writeString(pc1Score);
        dest.writeString(pc1Code);
        dest.writeString(pc2Name);
        dest.writeString(pc2Score);
        dest.writeString(pc2Code);
        dest.writeInt(coachStudent);
        dest.writeInt(totalHour);
        dest.writeString(masterXueke1Name);
        dest.writeString(masterXueke2Name);
        dest.writeString(regularXueke1Name);
        dest.writeString(regularXueke2Name);
        dest.writeString(counselorAppraiseBeanList);

        dest.writeInt(appraiseNum);
        dest.writeString(comprehensive);
        dest.writeString(descConform);
        dest.writeString(teachAttitude);
        dest.writeString(teachQuality);
        dest.writeString(answerSpeed);
        dest.writeString(faculty);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a TutorDetail from a Parcel through the protected constructor, so the detail fields
     * come back too.
     */
    public static final Creator<TutorDetail> CREATOR = new Creator<TutorDetail>() {
        @Override
        public TutorDetail createFromParcel(Parcel in) {
            return new TutorDetail(in);
        }

        @Override
        public TutorDetail[] newArray(int size) {
            return new TutorDetail[size];
        }
    };

    /**
     * A plain setter; loadFromJson stores the review text through it.
     */
    public void setCounselorAppraiseBeanList(String counselorAppraiseBeanList) {
        this.counselorAppraiseBeanList = counselorAppraiseBeanList;
    }

    public String getCounselorAppraiseBeanList() {
        return counselorAppraiseBeanList;
    }
}
