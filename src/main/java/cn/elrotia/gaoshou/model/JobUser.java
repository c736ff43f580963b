/*
 * Extends User with a job number and a job category, which are read from JSON, copied from another
 * JobUser and carried through a Parcel. Each method runs the User version first and then handles
 * the two extra fields.
 */
package cn.elrotia.gaoshou.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

/**
 * 包含职位字段的用户类
 */
public class JobUser extends User implements Parcelable {
    public String jobNumber;
    public String jobCategoryName;

    public JobUser() {
    }

    @Override
    public void loadFromJson(JSONObject json) {
        // Null or empty input returns before super.loadFromJson is reached.
        if (json != null && !json.isEmpty()) {
            super.loadFromJson(json);

            jobCategoryName = json.getString("jobCategoryName");
            jobNumber = json.getString("jobNumber");
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", jobNum: " + jobNumber + ", jobCategory: " + jobCategoryName;
    }

    public void copyFrom(JobUser user) {
        super.copyFrom(user);

        jobNumber = user.jobNumber;
        jobCategoryName = user.jobCategoryName;
    }

    /**
     * Must read in exactly the order writeToParcel writes: the User part first, then jobNumber,
     * then jobCategoryName.
     */
    protected JobUser(Parcel in) {
        super(in);
        jobNumber = in.readString();
        jobCategoryName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(jobNumber);
        dest.writeString(jobCategoryName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a JobUser from a Parcel through the protected constructor, so both job fields come
     * back along with the User part.
     */
    public static final Creator<JobUser> CREATOR = new Creator<JobUser>() {
        @Override
        public JobUser createFromParcel(Parcel in) {
            return new JobUser(in);
        }

        @Override
        public JobUser[] newArray(int size) {
            return new JobUser[size];
        }
    };
}
