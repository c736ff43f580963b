/*
 * Wraps the server's information, search and subscription endpoints as static calls. Each call
 * builds a parameter map and wraps the caller's ResultCallback in a JsonCallback that turns the
 * response JSON into model objects. It then posts through the shared HttpClient singleton and
 * returns the HttpHandler for the request. The subscription calls read the current user id from
 * UserPrefs. The add and delete calls turn a failure response into a false result instead of
 * passing it to the default dispatch.
 */
package cn.elrotia.gaoshou.modules.info;

import android.text.TextUtils;
import android.util.Pair;

import cn.elrotia.gaoshou.api.HttpClient;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.model.College;
import cn.elrotia.gaoshou.model.Subject;
import cn.elrotia.gaoshou.session.UserPrefs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoApi {
    /**
     * The keyword and start value are sent as given; neither is checked or trimmed here.
     */
    public static HttpHandler searchByKeyword(String keyword, int  start, final ResultCallback<List<InfoItem>> callback) {
        Map<String , Object> params=new HashMap<String, Object>();
        params.put("keyword",keyword);
        params.put("start",start);

        JsonCallback jsonCallback = new JsonCallback( callback) {
            @Override
            public void onJsonReceived(String json) {
                // With a null callback the response body is not parsed at all.
                if (callback != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<InfoItem> result = new ArrayList<InfoItem>();
                    // A null or empty array still produces an empty list, so the callback gets a
                    // non-null list for any body that parses.
                    if (array != null && array.size() > 0) {
                    	for (int i = 0; i < array.size(); i++) {
    						JSONObject obj = array.getJSONObject(i);
    						InfoItem info = new InfoItem();
    						// Each array element fills its own InfoItem through parseFromJson, and
    						// the list keeps the server's order.
    						info.parseFromJson(obj);
    						result.add(info);
    					}
                    }
                    callback.onResult(result);
                }
            }
        };

        return HttpClient.getInstance().post( "http://api.example/app/gsapp/gsinfoByKeyword.do", params,jsonCallback);
    }
    /**
     * info by type
     */
    public static HttpHandler searchByFilters(String type,String childtype,String origin,String areaID,String schoolID,String major1,String major2,String major3,int  start, final ResultCallback<List<InfoItem>> callback) {
        Map<String , Object> params=new HashMap<String, Object>();
        // Filters that are null or empty are left out of the map, so the server only sees the
        // filters that are set. For example, type "1" with every other filter null sends only type
        // and start.
        if (!TextUtils.isEmpty(type))
        params.put("type",type);
        if (!TextUtils.isEmpty(childtype))
        params.put("childtype",childtype);
        if (!TextUtils.isEmpty(origin))
        params.put("origin",origin);
        if (!TextUtils.isEmpty(areaID))
        params.put("area",areaID);
        if (!TextUtils.isEmpty(schoolID))
        params.put("school",schoolID);
        if (!TextUtils.isEmpty(major1))
        params.put("major1",major1);
        if (!TextUtils.isEmpty(major2))
        params.put("major2",major2);
        if (!TextUtils.isEmpty(major3))
        params.put("major3",major3);
        // Unlike the filters, start is always sent, including 0.
        params.put("start",start);

        JsonCallback jsonCallback = new JsonCallback( callback) {
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<InfoItem> result = new ArrayList<InfoItem>();
                    if (array != null && array.size() > 0) {
                    	for (int i = 0; i < array.size(); i++) {
    						JSONObject obj = array.getJSONObject(i);
    						InfoItem info = new InfoItem();
    						info.parseFromJson(obj);
    						result.add(info);
    					}
                    }
                    callback.onResult(result);
                }
            }
        };

        return HttpClient.getInstance().post( "http://api.example/app/gsapp/gsinfoByType.do", params,jsonCallback);
    }

    /**
     * info detail
     *
     * @param id
     * @param callback
     * @return
     */
    public static HttpHandler getContent(String id, final ResultCallback<String> callback) {
        Map<String , Object> params=new HashMap<String, Object>();
        params.put("id",id);
        JsonCallback jsonCallback = new JsonCallback( callback) {
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    // The reply is read as a JSON object, and only its content field is handed on;
                    // fastjson's getString gives null when that key is absent.
                    JSONObject obj = JSON.parseObject(json);
					callback.onResult(obj.getString("content"));
                }
            }
        };

        return HttpClient.getInstance().post( "http://api.example/app/gsapp/gsinfoDataByID.do", params,jsonCallback);
    }

    /**
     * index infos
     *
     * @param callback
     * @return
     */
    public static HttpHandler getFindList(final ResultCallback<List<InfoItem>> callback) {
        final Map<String , Object> params=new HashMap<String, Object>();
        // The type is fixed to "2", so this call never takes a type from the caller.
        params.put("type", "2");
        JsonCallback jsonCallback = new JsonCallback( callback) {
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<InfoItem> result = new ArrayList<InfoItem>();
                    if (array != null && array.size() > 0) {
                        // Same conversion as the searches: a null or empty array gives an empty
                        // list.
                        for (int i = 0; i < array.size(); i++) {
                            InfoItem info = new InfoItem();
                            info.parseFromJson(array.getJSONObject(i));
                            result.add(info);
                        }
                    }
                    callback.onResult(result);
                }
            }
        };
        return HttpClient.getInstance().post( "http://api.example/app/gsapp/gsfindListByType.do", params,jsonCallback);
    }

    public static HttpHandler addSubscription(String  beSubscriberId,String  beSubscriberType, final ResultCallback<Boolean> callback) {
        Map<String , Object> params=new HashMap<String, Object>();
        // The user id comes from the stored session and is sent as a decimal string, e.g. 42
        // becomes "42".
        int userId = UserPrefs.getInstance().getUserId();
        params.put("beSubscriberId", beSubscriberId);
        params.put("userId", String.valueOf(userId));
        params.put("beSubscriberType",beSubscriberType);

        JsonCallback jsonCallback = new JsonCallback( callback) {
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    // Any body that reaches onJsonReceived counts as success; its content is not
                    // inspected.
                    callback.onResult(true);
                }
            }
            @Override
            public void dispatchEvent(int event, int code, String msg) {
                // Only a response event carrying CODE_FAILURE becomes false. Every other event,
                // including network errors, falls through to the default dispatch.
                if (callback != null && event == ResultCallback.EVENT_RESPONSE && ResultCallback.CODE_FAILURE==code) {
                    callback.onResult(false);
                } else {
                    super.dispatchEvent(event,code,msg);
                }
            }

        };

        return HttpClient.getInstance().post( "http://api.example/app/gsappInfo/addSubscription.do", params,jsonCallback);
	}

    public static HttpHandler deleteSubscription(String  beSubscriberId,String  beSubscriberType, final ResultCallback<Boolean> callback) {
        Map<String , Object> params=new HashMap<String, Object>();
        // Same parameters as addSubscription; only the endpoint differs.
        int userId = UserPrefs.getInstance().getUserId();
        params.put("beSubscriberId", beSubscriberId);
        params.put("userId", String.valueOf(userId));
        params.put("beSubscriberType",beSubscriberType);

        JsonCallback jsonCallback = new JsonCallback( callback) {
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    // As in addSubscription, reaching this point means true, and a response
                    // failure code is mapped to false below.
                    callback.onResult(true);
                }
            }
            @Override
            public void dispatchEvent(int event, int code, String msg) {
                // A response event with CODE_FAILURE gives false; every other event goes to the
                // default dispatch.
                if (callback != null && event == ResultCallback.EVENT_RESPONSE && ResultCallback.CODE_FAILURE==code) {
                    callback.onResult(false);
                } else {
                    super.dispatchEvent(event,code,msg);
                }
            }

        };

        return HttpClient.getInstance().post( "http://api.example/app/gsappInfo/deleteSubscription.do", params,jsonCallback);
    }
    public static HttpHandler findSubscriptions(final ResultCallback<Pair<List<College>, List<Subject>>> callback) {
        int userId=UserPrefs.getInstance().getUserId();
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("userId",String.valueOf(userId));
        JsonCallback jsonCallback = new JsonCallback() {
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    JSONObject obj = JSON.parseObject(json);
                    List<College> college = new ArrayList<College>();
                    List<Subject> subject = new ArrayList<Subject>();
                    // A null or empty object still yields a Pair of two empty lists.
                    if (obj != null && !obj.isEmpty()) {
                        // Colleges come from oSchoolItemList and subjects from xuekeBeanList.
                        // Either array may be absent, and each is handled on its own.
                        JSONArray arrayCollege = obj.getJSONArray("oSchoolItemList");
                        JSONArray arraySubject = obj.getJSONArray("xuekeBeanList");
                        if (arrayCollege != null && arrayCollege.size() > 0) {
                            for (int i = 0; i < arrayCollege.size(); i++) {
                                College tmp = new College();
                                tmp.fillFromJson(arrayCollege.getJSONObject(i));
                                college.add(tmp);
                            }
                        }
                        if (arraySubject != null && arraySubject.size() > 0) {
                            for (int i = 0; i < arraySubject.size(); i++) {
                                Subject tmp = new Subject();
                                // Subjects are filled through loadFromJson with a second argument
                                // of 0, while colleges use fillFromJson.
                                tmp.loadFromJson(arraySubject.getJSONObject(i),0);
                                subject.add(tmp);
                            }
                        }
                    }
                    // The Pair's first list holds the colleges and its second holds the subjects.
                    callback.onResult(new Pair<List<College>, List<Subject>>(college, subject));
                }
            }
        };
        return HttpClient.getInstance().post("http://api.example/app/gsappInfo/findSubscription.do", params,jsonCallback);
    }
}
