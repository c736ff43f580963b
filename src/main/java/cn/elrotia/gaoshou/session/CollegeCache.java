/*
 * Keeps region and college lists for offline use. The region list is a JSON string in shared
 * preferences, and college rows go through CollegeDao with a type flag: 0 on every graduate path
 * here and 1 on every undergraduate path. Each list has its own last-saved time in preferences,
 * and college times are keyed per region code. The get and load methods answer from the local copy
 * and call RemoteApi to refresh it when that copy is missing or over 12 hours old. The save and
 * cache methods store fresh data and stamp the time.
 */
package cn.elrotia.gaoshou.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.model.Region;
import cn.elrotia.gaoshou.model.College;
import cn.elrotia.gaoshou.api.RemoteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.database.CollegeDao;
import cn.elrotia.gaoshou.task.TaskExecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class CollegeCache {
    public static final String PREFS_NAME = "college_info";
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private Context context;
    private static CollegeCache instance;
    /**
     * 12 hours is 43,200,000 ms, and a list whose saved time is older than this counts as stale.
     */
    private static final long REFRESH_INTERVAL_MS = 12 * 60 * 60 * 1000; // 12h
    private static final long RETRY_INTERVAL_MS = 10 * 60 * 1000; //10min
    private CollegeDao database;

    private CollegeCache(Context cxt) {
        context = cxt.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Creates the single instance from the application context on the first call and returns that
     * same object on every later call.
     */
    public static CollegeCache getInstance() {
        if (instance == null) {
            instance = new CollegeCache(MyApplication.appContext);
        }
        return instance;
    }

    /**
     * Each write commits synchronously, so the value is on disk before the method returns.
     */
    private void putString(String str_name, String str_value) {
        editor.putString(str_name, str_value);
        editor.commit();
    }

    private String getString(String str_name) {
        return prefs.getString(str_name, "");
    }

    private void putLong(String str, long value) {
        editor.putLong(str, value);
        editor.commit();
    }

    /**
     * A key that was never written reads as 0, so now minus 0 is always past the 12-hour window
     * and a list that was never saved counts as stale.
     */
    private long getLong(String str) {
        return prefs.getLong(str, 0);
    }

    public void saveRegion(String region) {
        putString("region", region);
        saveRegionTime(System.currentTimeMillis());
    }

    private String getRegion() {
        return getString("region");
    }

    private long getRegionTime() {
        return getLong("region_time");
    }

    private void saveRegionTime(long time) {
        putLong("region_time", time);
    }

    private long getGraduateTime(String region) {
        return getLong("graduate_time_" + region);
    }

    public void saveGraduateTime(String region, long time) {
        putLong("graduate_time_" + region, time);
    }

    /**
     * The database write and the time stamp run as one job on the background pool. The stamp comes
     * after saveColleges, so if saving throws, the old time stays and the region keeps looking
     * stale.
     */
    public void cacheGraduates(final String regionCode, final String json) {
        TaskExecutor.getInstance().executeBkg(new Runnable() {
            @Override
            public void run() {
                // The DAO is created by whichever method needs it first, and that may run on the
                // background thread or on the caller's thread.
                if (database == null) {
                    database = new CollegeDao(context);
                }
                database.saveColleges(json, 0);
                saveGraduateTime(regionCode, System.currentTimeMillis());
            }
        });
    }

    public void cacheUndergraduates(final String regionCode, final String json) {
        TaskExecutor.getInstance().executeBkg(new Runnable() {
            @Override
            public void run() {
                if (database == null) {
                    database = new CollegeDao(context);
                }
                database.saveColleges(json, 1);
                saveUndergraduateTime(regionCode, System.currentTimeMillis());
            }
        });
    }

    private long getUndergraduateTime(String region) {
        return getLong("undergraduate_time_" + region);
    }

    public void saveUndergraduateTime(String region, long time) {
        putLong("undergraduate_time_" + region, time);
    }

    public void requestRegions(ResultCallback<List<Region>> callBack) {
        RemoteApi.fetchRegions(callBack);
    }

    /**
     * Returns the stored regions at once and never waits on the network. With no stored JSON it
     * returns an empty list. In that case, or when the last save is over 12 hours old, it asks for
     * a refresh without a callback, so only a later call sees the new data.
     */
    public List<Region> getRegions() {
        String region = getRegion();
        boolean isUpdate = false;
        if (System.currentTimeMillis() - getRegionTime() > REFRESH_INTERVAL_MS) {
            isUpdate = true;
        }
        List<Region> result = new ArrayList<>();
        if (!TextUtils.isEmpty(region)) {
            JSONArray jsonArray = JSON.parseArray(region);
            for (int i = 0; i < jsonArray.size(); i++) {
                Region reg = new Region();
                reg.loadFromJson(jsonArray.getJSONObject(i));
                result.add(reg);
            }
        } else {
            isUpdate = true;
        }
        if (isUpdate) {
            requestRegions(null);
        }
        return result;
    }

    /**
     * Reads the region's undergraduate rows on the calling thread. If rows exist, the caller gets
     * them at once, and a stale copy is also refreshed with no callback. If there are no rows, the
     * caller's callback goes straight to the remote fetch, so the answer comes only from there.
     */
    public void loadUndergraduates(String regionCode, ResultCallback<List<College>> callBack) {
        boolean isUpdate = false;
        if (database == null) {
            database = new CollegeDao(context);
        }
        List<College> result = database.findCollegesByAid(regionCode, 1);
        if (System.currentTimeMillis() - getUndergraduateTime(regionCode) > REFRESH_INTERVAL_MS) {
            isUpdate = true;
        }
        if (result != null && !result.isEmpty()) {
            if (isUpdate) {
                RemoteApi.fetchBachelorSchools(regionCode, null);
            }
            if (callBack != null) {
                callBack.onResult(result);
            }
        } else {
            RemoteApi.fetchBachelorSchools(regionCode, callBack);
        }
    }

    /**
     * Same flow as loadUndergraduates, but with type 0 and fetchSchools. For example, rows saved
     * 13 hours ago are returned to the caller and also trigger fetchSchools with a null callback.
     */
    public void loadGraduates(String regionCode, ResultCallback<List<College>> callBack) {
        boolean isUpdate = false;
        if (database == null) {
            database = new CollegeDao(context);
        }
        List<College> result = database.findCollegesByAid(regionCode, 0);
        if (System.currentTimeMillis() - getGraduateTime(regionCode) > REFRESH_INTERVAL_MS) {
            isUpdate = true;
        }

        if (result != null && !result.isEmpty()) {
            if (isUpdate) {
                RemoteApi.fetchSchools(regionCode, null);
            }
            if (callBack != null) {
                callBack.onResult(result);
            }
        } else {
            RemoteApi.fetchSchools(regionCode, callBack);
        }
    }

    /**
     * Looks up one college by id among the graduate rows (type 0), on the calling thread.
     */
    public College getGraduateById(String id) {
        if (database == null) {
            database = new CollegeDao(context);
        }
        return database.findCollege(id, 0);
    }

    public College getUndergraduateById(String id) {
        if (database == null) {
            database = new CollegeDao(context);
        }
        return database.findCollege(id, 1);
    }
}
