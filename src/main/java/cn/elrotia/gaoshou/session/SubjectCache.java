/*
 * Serves graduate and undergraduate subject lists from a local SubjectDao and decides when to
 * refresh them from the server. Both list getters first check the stored update time for their
 * kind. When that time is more than twelve hours old, they start a remote fetch with no callback
 * and then return whatever the database already holds, without waiting for the fetch. The cache
 * methods write JSON into the database on a background task and only then record the update time
 * in the "subject_info" preferences.
 */
package cn.elrotia.gaoshou.session;

import android.content.Context;
import android.content.SharedPreferences;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.api.RemoteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.database.SubjectDao;
import cn.elrotia.gaoshou.model.Subject;
import cn.elrotia.gaoshou.task.TaskExecutor;

import java.util.List;

/**
 * 专业大类缓存，包括本科和考研的专业大类提供获取服务，并负责缓存和更新
 * 缓存的更新间隔是12个小时
 * <p/>
 * Model 单例模式
 */
public class SubjectCache {

    public final static String PREFS_NAME = "subject_info";
    /**
     * Serves as the staleness limit for both the graduate and the undergraduate lists.
     */
    private static final long GRADUATE_UPDATE_INTERVAL = 12 * 60 * 60 * 1000; // 12 hours in milliseconds
    private static final long CHECK_INTERVAL = 10 * 60 * 1000; // 10 minutes in milliseconds
    private static SharedPreferences prefs;
    private static SubjectCache instance;
    private Context appContext;
    private SubjectDao subjectDb;

    /**
     * Keeps only the application context, so the statically held instance does not keep an
     * Activity alive; the static prefs field is assigned here.
     */
    private SubjectCache(Context cxt) {
        appContext = cxt.getApplicationContext();
        prefs = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Created lazily from MyApplication.appContext on the first call, so that field must already
     * be set before first use.
     */
    public static SubjectCache getInstance() {
        if (instance == null) {
            instance = new SubjectCache(MyApplication.appContext);
        }

        return instance;
    }

    public List<Subject> getGraduateSubjects() {
        // The DAO is created on first use by whichever method runs first. Type 0 holds graduate
        // rows and type 3 holds undergraduate rows, matching the two cache methods.
        if (subjectDb == null) {
            subjectDb = new SubjectDao(appContext);
        }

        refreshGraduateSubjectsIfStale();

        return subjectDb.getRootSubjects(0);
    }

    public List<Subject> getUndergraduateSubjects() {
        if (subjectDb == null) {
            subjectDb = new SubjectDao(appContext);
        }

        refreshUndergraduateSubjectsIfStale();

        return subjectDb.getRootSubjects(3);
    }

    public Subject getSubject(String xId, int type) {
        if (subjectDb == null) {
            subjectDb = new SubjectDao(appContext);
        }

        return subjectDb.findSubject(xId, type);
    }

    public List<Subject> getSubjects(List<String> xIds, int type) {
        if (subjectDb == null) {
            subjectDb = new SubjectDao(appContext);
        }

        return subjectDb.getSubjectsByXIds(xIds, type);
    }

    public void cacheGraduateSubjects(final String json) {
        TaskExecutor.getInstance().executeBkg(new Runnable() {
            @Override
            public void run() {
                if (subjectDb == null) {
                    subjectDb = new SubjectDao(appContext);
                }

                // The update time is written only after saveSubjects returns, so if saving throws,
                // the old time stays and the next getter sees the data as stale again.
                subjectDb.saveSubjects(json, 0);
                setGraduateUpdateTime(System.currentTimeMillis());
            }
        });
    }

    public void cacheUndergraduateSubjects(final String json) {
        TaskExecutor.getInstance().executeBkg(new Runnable() {
            @Override
            public void run() {
                if (subjectDb == null) {
                    subjectDb = new SubjectDao(appContext);
                }

                subjectDb.saveSubjects(json, 3);
                setUndergraduateUpdateTime(System.currentTimeMillis());
            }
        });
    }

    public void refreshGraduateSubjectsIfStale() {
        // The comparison is strict: an update 13 hours ago gives 13h > 12h and triggers a fetch,
        // while exactly 12 hours does not. An unset time reads as 0, so the first check after
        // install finds the data stale.
        boolean stale = System.currentTimeMillis() - getGraduateUpdateTime()
                > GRADUATE_UPDATE_INTERVAL;
        if (stale) {
            fetchGraduateSubjects(null);
        }
    }

    /**
     * Passes the callback straight to RemoteApi; the staleness checks call this with null.
     */
    public void fetchGraduateSubjects(ResultCallback<List<Subject>> callBack) {
        RemoteApi.fetchSubjects(callBack);
    }

    /**
     * Uses the same twelve-hour limit and the same strict comparison as the graduate check.
     */
    public void refreshUndergraduateSubjectsIfStale() {
        boolean stale = System.currentTimeMillis() - getUndergraduateUpdateTime()
                > GRADUATE_UPDATE_INTERVAL;
        if (stale) {
            fetchUndergraduateSubjects(null);
        }
    }

    public void fetchUndergraduateSubjects(ResultCallback<List<Subject>> callBack) {
        RemoteApi.fetchBachelorSubjects(callBack);
    }

    public void setGraduateUpdateTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("graduate_update_time", time);
        editor.commit();
    }

    private long getGraduateUpdateTime() {
        return prefs.getLong("graduate_update_time", 0);
    }

    public void setUndergraduateUpdateTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("undergraduate_update_time", time);
        editor.commit();
    }

    private long getUndergraduateUpdateTime() {
        return prefs.getLong("undergraduate_update_time", 0);
    }

}
