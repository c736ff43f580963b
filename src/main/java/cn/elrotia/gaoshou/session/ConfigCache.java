/*
 * Caches app configuration fetched through RemoteApi in a private shared-preferences file: blocked
 * region ids, course intro text, home carousel banners, the grade list and a version code. Each
 * JSON or text value is stored next to its own save time. The getters return the stored copy, and
 * when it is empty or older than its window (12 hours for most values, 4 hours for the carousel)
 * they ask RemoteApi for new data. A callback is passed on only where the caller has nothing
 * cached to show. The record methods keep two JSON maps of id to last report time, so each id's
 * heat is reported to the server at most once per day.
 */
package cn.elrotia.gaoshou.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.model.Banner;
import cn.elrotia.gaoshou.api.RemoteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.task.TaskExecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigCache {

    public static final String PREFS_NAME = "config";
    private static final long SHORT_TTL_MS = 10 * 60 * 1000; //10min
    private static final long REFRESH_TTL_MS = 12 * 60 * 60 * 1000; //12h
    private static final long RETRY_TTL_MS = 10 * 60 * 1000; //10min
    private static final long CAROUSEL_TTL_MS = 4 * 60 * 60 * 1000; //4h
    /**
     * 24 hours, or 86,400,000 ms, is the minimum gap between two heat reports for the same id.
     */
    private static final long HOT_TTL_MS = 24 * 60 * 60 * 1000; //1day

    private static ConfigCache instance;

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private ConfigCache(Context cxt) {
        prefs = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Creates the single instance from the application context on first use and returns that same
     * object afterwards.
     */
    public static ConfigCache getInstance() {
        if (instance == null) {
            instance = new ConfigCache(MyApplication.appContext);
        }
        return instance;
    }

    private void putString(String str_name, String str_value) {
        editor.putString(str_name, str_value);
        editor.commit();
    }

    private Object getStringValue(Object str_name) {

        return prefs.getString((String) str_name, "");
    }

    /**
     * Every put commits synchronously, so the value is on disk before the method returns.
     */
    private void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Missing time keys read as -1, so now minus -1 is always past every window and a value that
     * was never saved counts as stale.
     */
    private long getLong(String key) {
        return prefs.getLong(key, -1);
    }

    private void saveString(String str_name, String str_value) {
        editor.putString(str_name, str_value);
        editor.commit();
    }

    private String getString(String str_name) {
        return prefs.getString(str_name, "");
    }

    /**
     * Missing int keys read as -1, and getVersionCode returns that until a version has been saved.
     */
    private int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    private void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void requestUnAllowRegions(ResultCallback<List<String>> callBack) {
        RemoteApi.fetchConfigList(callBack);
    }

    /**
     * Returns the blocked region ids parsed from the stored JSON array. When nothing is stored, or
     * the array has no elements, the result is an empty list. An empty store or a copy older than
     * 12 hours triggers a refresh without a callback, so this call still gets the old or empty
     * list.
     */
    public List<String> getUnAllowRegions() {
        String region = getString("un_allow_region");
        boolean isUpdate = false;
        if (!TextUtils.isEmpty(region)) {
            if (System.currentTimeMillis() - getUnAllowTime() > REFRESH_TTL_MS) {
                isUpdate = true;
            }
        } else {
            isUpdate = true;
        }
        JSONArray array = JSON.parseArray(region);
        List<String> result = new ArrayList<>();
        if (array != null && !array.isEmpty()) {
            for (int i = 0; i < array.size(); i++) {
                result.add(array.getString(i));
            }
        }
        if (isUpdate) {
            requestUnAllowRegions(null);
        }

        return result;
    }

    private void saveUnAllowTime(long intr) {
        putLong("un_allow_time", intr);
    }

    private long getUnAllowTime() {
        return getLong("un_allow_time");
    }

    /**
     * For example, with ["11","12"] stored, "12" gives false and "13" gives true. With nothing
     * stored, every id is allowed because the list is empty, and the call also sets off a refresh.
     */
    public boolean isRegionAllowed(String regionId) {
        List<String> regions = getUnAllowRegions();
        return !regions.contains(regionId);
    }

    public void saveUnAllowRegions(String region) {
        saveString("un_allow_region", region);
        saveUnAllowTime(System.currentTimeMillis());
    }

    public void saveCourseIntro(String intr) {
        saveString("course_intr", intr);
        saveCourseIntroTime(System.currentTimeMillis());
    }

    /**
     * Returns the stored text as it is, or the empty string when nothing is saved. When the text
     * is empty or over 12 hours old, it also requests the primary config without a callback.
     */
    public String getCourseIntro() {
        String intr = getString("course_intr");
        boolean isUpdate = false;
        if (!TextUtils.isEmpty(intr)) {
            if (System.currentTimeMillis() - getCourseIntroTime() > REFRESH_TTL_MS) {
                isUpdate = true;
            }
        } else {
            isUpdate = true;
        }
        if (isUpdate) {
            requestCourseIntro(null);
        }
        return intr;
    }

    /**
     * The intro's time is stored under "carousel_intr_time", a key separate from the banner time
     * "home_carousel_time", so the two windows run independently.
     */
    public void saveCourseIntroTime(long intr) {
        putLong("carousel_intr_time", intr);
    }

    private long getCourseIntroTime() {
        return getLong("carousel_intr_time");
    }

    public void saveHomeCarousel(String intr) {
        saveString("home_carousel", intr);
        saveHomeCarouselTime(System.currentTimeMillis());
    }

    /**
     * If banners are stored, a non-null callback gets them parsed at once, and a copy older than 4
     * hours is then refreshed with no callback. For example, banners saved 5 hours ago are shown
     * and also refetched. If nothing is stored, the callback goes to the fetch itself and no
     * second refresh is made.
     */
    public void getHomeCarousel(ResultCallback<List<Banner>> callBack) {
        String carousel = getString("home_carousel");
        boolean isUpdate = false;
        if (!TextUtils.isEmpty(carousel)) {
            if (System.currentTimeMillis() - getHomeCarouselTime() > CAROUSEL_TTL_MS) {
                isUpdate = true;
            }
            if (callBack != null) {
                JSONArray array = JSON.parseArray(carousel);
                List<Banner> carousels = new ArrayList<>();
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        Banner car = new Banner();
                        car.fillFromJson(array.getJSONObject(i));
                        carousels.add(car);
                    }
                }
                callBack.onResult(carousels);
            }
        } else {
            isUpdate = false;
            requestHomeCarousel(callBack);
        }
        if (isUpdate) {
            requestHomeCarousel(null);
        }
    }

    public void requestHomeCarousel(ResultCallback<List<Banner>> callBack) {
        RemoteApi.fetchCarousels(callBack);
    }

    public void saveHomeCarouselTime(long intr) {
        putLong("home_carousel_time", intr);
    }

    private long getHomeCarouselTime() {
        return getLong("home_carousel_time");
    }

    public void requestCourseIntro(ResultCallback<String> callBack) {
        RemoteApi.fetchPrimaryConfig(callBack);
    }

    public void requestShareInfo(ResultCallback<String> callBack) {
        RemoteApi.fetchAppConfig(callBack);
    }

    //counselor_hot 记录上报时间，同一 id 超过一天才再次上报热度
    public void recordCounselorHot(final String id) {
        // Runs on the background pool. Reading the map, checking it, reporting and writing it back
        // all happen under one lock on the shared editor, which recordInfoHot also uses. This
        // keeps two jobs from each reading the old map and overwriting the other's entry.
        TaskExecutor.getInstance().executeBkg(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                synchronized (editor) {
                    String record = getString("counselor_hot");
                    boolean isUpdate = false;
                    Map<String, Long> hots = null;
                    if (!TextUtils.isEmpty(record)) {
                        // The stored value is a JSON object that maps each reported id to its last
                        // report time in ms.
                        hots = JSON.parseObject(record, Map.class);
                    }
                    // With no map yet, or an empty one, a new map is started and the id is
                    // reported without any time check.
                    if (hots == null || hots.isEmpty()) {
                        hots = new HashMap<>();
                        RemoteApi.reportCounselorHeat(id);
                        hots.put(id, currentTime);
                        isUpdate = true;
                    } else {
                        Long time = hots.get(id);
                        // An id not in the map yet is reported at once. The report repeats only
                        // after strictly more than one day. For example, a report at t repeats at
                        // t + 86,400,001 ms, but not at exactly t + 86,400,000.
                        if (time == null || currentTime - time > HOT_TTL_MS) {
                            RemoteApi.reportCounselorHeat(id);
                            hots.put(id, currentTime);
                            isUpdate = true;
                        }
                    }
                    // The map is written back only after a report, so calls inside the one-day
                    // window change nothing in preferences.
                    if (isUpdate) {
                        saveString("counselor_hot", JSON.toJSON(hots).toString());
                    }
                }
            }
        });
    }

    //info_hot 记录上报时间，同一 id 超过一天才再次上报资讯热度
    public void recordInfoHot(final String id) {
        TaskExecutor.getInstance().executeBkg(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                synchronized (editor) {
                    String record = getString("info_hot");
                    boolean isUpdate = false;
                    Map<String, Long> hots = null;
                    if (!TextUtils.isEmpty(record)) {
                        hots = JSON.parseObject(record, Map.class);
                    }
                    if (hots == null || hots.isEmpty()) {
                        hots = new HashMap<>();
                        RemoteApi.reportInfoHeat(id);
                        hots.put(id, currentTime);
                        isUpdate = true;
                    } else {
                        Long time = hots.get(id);
                        // Same rule as for counselors: an id not seen before, or one last reported
                        // more than 86,400,000 ms ago, is reported and its time is reset to now.
                        if (time == null || currentTime - time > HOT_TTL_MS) {
                            RemoteApi.reportInfoHeat(id);
                            hots.put(id, currentTime);
                            isUpdate = true;
                        }
                    }
                    if (isUpdate) {
                        saveString("info_hot", JSON.toJSON(hots).toString());
                    }
                }
            }
        });
    }

    private void saveGradeTime(long intr) {
        putLong("grade_time", intr);
    }

    private long getGradeTime() {
        return getLong("grade_time");
    }

    public void saveGrade(String grade) {
        saveString("grade", grade);
        saveGradeTime(System.currentTimeMillis());
    }

    /**
     * Returns the grades parsed from the stored JSON, or an empty list when none are stored. An
     * empty store requests grades at once. A copy over 12 hours old is still returned and is also
     * refreshed. Neither request carries a callback.
     */
    public List<Pair<Integer, String>> getGrades() {

        String grade = getString("grade");
        boolean isUpdate = false;
        if (!TextUtils.isEmpty(grade)) {
            if (System.currentTimeMillis() - getGradeTime() > REFRESH_TTL_MS) {
                isUpdate = true;
            }
        } else {
            requestGrades(null);
        }
        if (isUpdate) {
            requestGrades(null);
        }

        return parseGrades(grade);
    }

    /**
     * Expects a JSON array of objects with "id" and "name". For example, [{"id":3,"name":"A"}]
     * gives one pair (3, "A"). A string that yields no array, or an empty array, gives an empty
     * list.
     */
    public List<Pair<Integer, String>> parseGrades(String grade) {
        JSONArray array = JSON.parseArray(grade);
        List<Pair<Integer, String>> result = new ArrayList<>();
        if (array != null && !array.isEmpty()) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                result.add(new Pair<Integer, String>(object.getIntValue("id"), object.getString("name")));
            }
        }
        return result;
    }

    public void requestGrades(ResultCallback<List<Pair<Integer, String>>> callBack) {
        RemoteApi.fetchGrades(callBack);
    }

    /**
     * Returns -1 until saveVersionCode has been called.
     */
    public int getVersionCode() {
        return getInt("version_code");
    }

    public void saveVersionCode(int versionCode) {
        putInt("version_code", versionCode);
    }
}
