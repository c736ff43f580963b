/*
 * Sends four search requests to the app's server as static methods. Each method builds a parameter
 * map and wraps the caller's ResultCallback in a JsonCallback that turns the JSON reply into model
 * objects. The map and wrapper go to the HttpClient singleton, and the returned HttpHandler stands
 * for the running request. When the caller's callback is null, the reply is not parsed at all. The
 * sort constants are the values that callers pass as sortField and sortType.
 */
package cn.elrotia.gaoshou.modules.search;

import android.text.TextUtils;

import cn.elrotia.gaoshou.api.HttpClient;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.model.Teacher;
import cn.elrotia.gaoshou.model.TutorDetail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchApi {
    /**
     * No instances: every member is static.
     */
    private SearchApi() {
    }

    /**
     * Values for the sortType parameter.
     */
    public static final String SORT_DESC = "DESC";
    public static final String SORT_ASC = "ASC";

    /**
     * Values for the sortField parameter. The results screen pairs each of them with ASC or DESC.
     */
    public static final String SORT_USERNAME = "USERNAME";
    public static final String SORT_TEACH_NUM = "TEACH_NUM";
    public static final String SORT_COMPREHENSIVE = "COMPREHENSIVE";

    /**
     * Any empty or null id is left out of the request. pageSize and pageNo are sent only when
     * above zero, so page 0 sends no pageNo at all. The five ids go out, in order, as regionId,
     * masterSid, masterXuekeId, masterXueke1Id and masterXueke2Id.
     */
    public static HttpHandler searchCounselorsByOptions(String regionId,
            String collegeId, String majorId, String majorOneId,
            String majorTwoId, int pageNo, int pageSize, String field,
            String type, ResultCallback<List<TutorDetail>> callBack) {
        Map<String, Object> map = new HashMap<String, Object>();
        // type is sent with every request, as the integer 1.
        map.put("type", 1);

        if (!TextUtils.isEmpty(regionId)) {
            map.put("regionId", regionId);
        }

        if (!TextUtils.isEmpty(collegeId)) {
            map.put("masterSid", collegeId);
        }

        if (!TextUtils.isEmpty(majorId)) {
            map.put("masterXuekeId", majorId);
        }

        if (!TextUtils.isEmpty(majorOneId)) {
            map.put("masterXueke1Id", majorOneId);
        }

        if (pageSize > 0) {
            map.put("pageSize", pageSize);
        }

        if (!TextUtils.isEmpty(majorTwoId)) {
            map.put("masterXueke2Id", majorTwoId);
        }

        if (pageNo > 0) {
            map.put("pageNo", pageNo);
        }

        if (!TextUtils.isEmpty(field)) {
            map.put("sortField", field);
        }

        if (!TextUtils.isEmpty(type)) {
            map.put("sortType", type);
        }

        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    List<TutorDetail> result = new ArrayList<TutorDetail>();
                    // A reply without cozePersonBeanList, or with an empty one, yields an empty
                    // list, so the caller is still answered whenever the reply parses as an
                    // object.
                    JSONArray array = JSONObject.parseObject(json).getJSONArray("cozePersonBeanList");
                    if (array != null && !array.isEmpty()) {
                        for (int i = 0; i < array.size(); i++) {
                            TutorDetail counselor = new TutorDetail();
                            counselor.loadFromJson(array.getJSONObject(i));
                            result.add(counselor);
                        }
                    }
                    callBack.onResult(result);
                }
            }

        };

        return HttpClient
                .getInstance()
                .post("http://api.example/gaoshou/gsappCoze/gsCounselorAndgroupsByOptions.do",
                        map, rCB);
    }

    /**
     * Uses the same paging, sorting and reply handling as the filter search, but the only
     * criterion is keyword, which is dropped when empty.
     */
    public static HttpHandler searchCounselorsByKeyword(String keyword,
            int pageNo, int pageSize, String field, String type,
            ResultCallback<List<TutorDetail>> callBack) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("type", 1);


        if (!TextUtils.isEmpty(keyword)) {
            map.put("keyword", keyword);
        }

        if (pageSize > 0) {
            map.put("pageSize", pageSize);
        }

        if (pageNo > 0) {
            map.put("pageNo", pageNo);
        }

        if (!TextUtils.isEmpty(field)) {
            map.put("sortField", field);
        }

        if (!TextUtils.isEmpty(type)) {
            map.put("sortType", type);
        }

        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    List<TutorDetail> result = new ArrayList<TutorDetail>();
                    JSONArray array = JSONObject.parseObject(json).getJSONArray("cozePersonBeanList");
                    if (array != null && !array.isEmpty()) {
                        for (int i = 0; i < array.size(); i++) {
                            TutorDetail counselor = new TutorDetail();
                            counselor.loadFromJson(array.getJSONObject(i));
                            result.add(counselor);
                        }
                    }
                    callBack.onResult(result);
                }
            }

        };

        return HttpClient.getInstance().post("http://api.example/gaoshou/gsappCoze/findCounselorAndgroupsByKeyword.do", map, rCB);
    }

    /**
     * Expects the reply to be a bare JSON array of Teacher objects. Here type goes out as the
     * string "1" rather than an integer.
     */
    public static HttpHandler loadGsList(final ResultCallback<List<Teacher>> callback) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "1");

        JsonCallback rCB = new JsonCallback(callback) {

            @Override
            public void onJsonReceived(String json) {
                if(callback != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<Teacher> reslut = new ArrayList<Teacher>();
                    // onResult is called only when the array has at least one element, so an empty
                    // or absent array leaves the caller without an answer.
                    if(array != null && array.size() > 0) {
                        for(int i = 0; i < array.size(); i++) {
                            Teacher gsBean = new Teacher();
                            gsBean.loadFromJson(array.getJSONObject(i));
                            reslut.add(gsBean);
                        }
                        callback.onResult(reslut);
                    }
                }
            }
        };

        return HttpClient.getInstance().post("http://api.example/gaoshou/gsapp/gsfindListByType.do", params, rCB);
    }

    /**
     * Sends no parameters and collects the keyword strings of the reply's objects in array order.
     * The JsonCallback here is built without the caller's callback, unlike the other three.
     */
    public static HttpHandler loadKeywords(final ResultCallback<List<String>> callback) {



        JsonCallback rCB = new JsonCallback() {

            @Override
            public void onJsonReceived(String json) {
                if(callback != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<String> result = new ArrayList<String>();

                    if(array != null && array.size() > 0) {
                        for(int i = 0; i < array.size(); i++) {
                            // For an object without a keyword field, fastjson's getString returns
                            // null, so a null entry is added.
                            result.add(array.getJSONObject(i).getString("keyword"));
                        }
                    }

                    callback.onResult(result);
                }
            }
        };

        return HttpClient.getInstance().post("http://api.example/gaoshou/gsappCoze/findKeywordList.do", null, rCB);
    }
}
