/*
 * Wraps each server endpoint as a static method that builds the body map, picks a JsonCallback and
 * posts through HttpClient.getInstance().post. The callbacks first write the raw info JSON to a
 * session cache (subjects, colleges, config), and then, only when a ResultCallback is given, parse
 * it into model objects and call onResult. Callbacks built with JsonCallback(callBack) also
 * forward start, response and error events, and so error toasts, to the caller. The others report
 * only results. The heat and heartbeat calls send without any callback.
 */
package cn.elrotia.gaoshou.api;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.elrotia.gaoshou.model.Banner;
import cn.elrotia.gaoshou.model.College;
import cn.elrotia.gaoshou.model.Region;
import cn.elrotia.gaoshou.model.Subject;
import cn.elrotia.gaoshou.session.CollegeCache;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.SubjectCache;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.sync.LoginManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteApi {
	
	/**
	 * The cache is written before the null check, so passing a null callBack still refreshes
	 * SubjectCache.
	 */
	public static HttpHandler fetchSubjects(final ResultCallback<List<Subject>> callBack) {
		final String url = "http://server.example/service/gsappCoze/gsfind_all_xueke.do";
		JsonCallback rCallBack = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
				SubjectCache.getInstance().cacheGraduateSubjects(json);
				if (callBack!=null) {
					List<Subject> res = new ArrayList<Subject>();
					// If info is null or not an array this throws; JsonCallback.onSuccess catches
					// it and reports a parse error.
					JSONArray array = JSON.parseArray(json);
					for (int i=0; i<array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Subject sub = new Subject();
						// Graduate subjects are loaded with 0 here; fetchBachelorSubjects passes
						// 3.
						sub.loadFromJson(obj, 0);
						res.add(sub);
					}
					callBack.onResult(res);
				}
			}
		};
		return HttpClient.getInstance().post(url, null, rCallBack);
	}
	
	public static HttpHandler fetchBachelorSubjects (final ResultCallback<List<Subject>> callBack) {
		final String url = "http://server.example/service/gsappCoze/gsfind_all_xueke_bachelor.do";
		JsonCallback rCallBack = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
				SubjectCache.getInstance().cacheUndergraduateSubjects(json);
				if (callBack!=null) {
					List<Subject> res = new ArrayList<Subject>();
					JSONArray array = JSON.parseArray(json);
					for (int i=0; i<array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Subject sub = new Subject();
						sub.loadFromJson(obj, 3);
						res.add(sub);
					}
					callBack.onResult(res);
				}
			}
		};
		return HttpClient.getInstance().post(url, null, rCallBack);
	}
	
	public static HttpHandler fetchRegions(final ResultCallback<List<Region>> callBack) {
		final String url = "http://server.example/service/gsapp/find_region.do";
		// Built with callBack so that response and error events, and the toasts they cause, reach
		// the caller.
		JsonCallback gsRequestCallBack = new JsonCallback(callBack) {
			@Override
			public void onJsonReceived(String json) {
				CollegeCache.getInstance().saveRegion(json);
				if (callBack!=null) {
					JSONArray array = JSON.parseArray(json);
					List<Region> result = new ArrayList<Region>();
					// A null or empty array yields an empty list, so onResult is still called.
					if (array!=null && array.size()>0) {
						for (int i=0; i<array.size(); i++) {
							Region region = new Region();
							region.loadFromJson(array.getJSONObject(i));
							result.add(region);
						}
					}
					callBack.onResult(result);
				}
			}
		};
		return HttpClient.getInstance().post(url, null, gsRequestCallBack);
	}
	
	/**
	 * regionCode is sent as the "pID" body field and also used as the cache key, so results for
	 * each region are cached separately.
	 */
	public static HttpHandler fetchSchools(final String regionCode, final ResultCallback<List<College>> callBack) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pID"	, regionCode);
		final String url = "http://server.example/service/gsapp/gsfind_school_by_pID.do";
		JsonCallback rCallBack = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
					CollegeCache.getInstance().cacheGraduates(regionCode, json);
					if (callBack!=null) {
						List<College> res = new ArrayList<College>();
						JSONArray array = JSON.parseArray(json);
						for (int i=0; i<array.size(); i++) {
							JSONObject obj = array.getJSONObject(i);
							College col = new College();
							// 0 marks a graduate school; fetchBachelorSchools sets 1.
							col.type = 0;
							col.collegeId = obj.getString("id");
							col.regionId = obj.getString("aid");
							col.collegeName = obj.getString("name");
							res.add(col);
						}
						callBack.onResult(res);
					}
				}
		};
		return HttpClient.getInstance().post(url, map, rCallBack);
	}
	
	public static HttpHandler fetchBachelorSchools(final String regionCode, final ResultCallback<List<College>> callBack) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pID"	, regionCode);
		final String url = "http://server.example/service/gsapp/gsfind_school_bachelor_by_pID.do?";
		JsonCallback rCallBack = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
					CollegeCache.getInstance().cacheUndergraduates(regionCode, json);
					if (callBack!=null) {
						List<College> res = new ArrayList<College>();
						JSONArray array = JSON.parseArray(json);
						for (int i=0; i<array.size(); i++) {
							JSONObject obj = array.getJSONObject(i);
							College col = new College();
							col.type = 1;
							col.collegeId = obj.getString("id");
							col.regionId = obj.getString("aid");
							col.collegeName = obj.getString("name");
							res.add(col);
						}
						callBack.onResult(res);
					}
				}
		};
		return HttpClient.getInstance().post(url, map, rCallBack);
	}

	public static HttpHandler fetchGrades(final ResultCallback<List<Pair<Integer, String>>> callBack) {
		final String url = "http://server.example/service/gsapp/find_grade.do";
		JsonCallback rCB = new JsonCallback(callBack) {
			@Override
			public void onJsonReceived(String json) {
				ConfigCache.getInstance().saveGrade(json);
				if (callBack!=null) {
					// Parsing is delegated to ConfigCache, so the list format is the same as what
					// the cache holds.
					List<Pair<Integer, String>> lst = ConfigCache.getInstance().parseGrades(json);
					callBack.onResult(lst);
				}
			}
		};
		return HttpClient.getInstance().post(url, null, rCB);
	}
	
	/**
	 * Shared by the config fetchers; type selects the config, with 1 for region list, 2 for
	 * carousels, 3 for primary config and 5 for app config, and the Integer reaches the body as
	 * "1", "2" and so on.
	 */
	private static HttpHandler fetchConfig(int type, JsonCallback callBack) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		final String url = "http://server.example/service/Config/findConfigByType.do";
		return HttpClient.getInstance().post(url, map, callBack);
	}
	
	public static HttpHandler fetchPrimaryConfig(final ResultCallback<String> callBack) {
		JsonCallback rCB = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
				JSONArray array = JSON.parseArray(json);
				if (array!=null && array.size()>0) {
					// Only the first array element is cached as the course intro; the callback
					// still receives the whole info JSON.
					ConfigCache.getInstance().saveCourseIntro(array.getString(0));
				}
				if (callBack!=null) {
					callBack.onResult(json);
				}
			}
		};
		return fetchConfig(3, rCB);
	}
	
	public static HttpHandler fetchAppConfig(final ResultCallback<String> callBack) {
		JsonCallback rCB = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
				if (callBack!=null) {
					callBack.onResult(json);
				}
			}
		};
		return fetchConfig(5, rCB);
	}
	
	public static HttpHandler shareUserInfo(String userId, String type, final ResultCallback<String> callBack) {
		JsonCallback rCB = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
				if (callBack!=null) {
					callBack.onResult(json);
				}
			}
		};
		return postUserShare(userId, type, rCB);
	}
	
	/**
	 * The fields are nested in a JSONObject and sent as one "data" body field holding its JSON
	 * text, for example data={"userID":"42","type":"1"}.
	 */
	private static HttpHandler postUserShare(String userId, String type, JsonCallback callBack) {
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject data = new JSONObject();
		data.put("userID", userId);
		data.put("type", type);
		map.put("data", data);
		
		final String url = "http://server.example/service/gsapp/usershar.do";
		return HttpClient.getInstance().post(url, map, callBack);
	}
	
	public static HttpHandler confirmCounselorAgreement(String userId, final ResultCallback<String> callBack) {
		JsonCallback rCB = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
				if (callBack!=null) {
					callBack.onResult(json);
				}
			}
		};
		return postCounselorAgreement(userId, rCB);
	}
	
	/**
	 * Public and takes a raw JsonCallback, so callers can handle the info JSON themselves.
	 */
	public static HttpHandler postCounselorAgreement(String userId, JsonCallback callBack) {
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject data = new JSONObject();
		data.put("userID", userId);
		map.put("data", data);
		
		final String url = "http://server.example/service/gsapp/counseloragree.do";
		return HttpClient.getInstance().post(url, map, callBack);
	}
	
	public static HttpHandler fetchConfigList(final ResultCallback<List<String>> callBack) {
		JsonCallback rCB = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
				// Cached before parsing, whether or not a callBack is given.
				ConfigCache.getInstance().saveUnAllowRegions(json);
				if (callBack!=null) {
					JSONArray array = JSON.parseArray(json);
					List<String> result = new ArrayList<String>();
					if (array!=null && !array.isEmpty()) {
						for (int i=0; i<array.size(); i++) {
							result.add(array.getString(i));
						}
					}
					callBack.onResult(result);
				}
			}
		};
		return fetchConfig(1, rCB);
	}
	
	public static HttpHandler fetchCarousels(final ResultCallback<List<Banner>> callBack) {
		JsonCallback rCB = new JsonCallback() {
			@Override
			public void onJsonReceived(String json) {
				// An empty info string is not cached, so the last saved carousel stays in
				// ConfigCache.
				if (!TextUtils.isEmpty(json)) {
					ConfigCache.getInstance().saveHomeCarousel(json);
				}
				if (callBack!=null) {
					JSONArray array = JSON.parseArray(json);
					List<Banner> carousels = new ArrayList<Banner>();
					if (array!=null && array.size()>0) {
						for (int i=0; i<array.size(); i++) {
							Banner carousel = new Banner();
							carousel.fillFromJson(array.getJSONObject(i));
							carousels.add(carousel);
						}
					}
					callBack.onResult(carousels);
				}
			}
		};
		return fetchConfig(2, rCB);
	}
	
	/**
	 * Sent without a callback, so there is no result, no event and no analytics timing; type 1
	 * marks a counselor, and reportInfoHeat uses 2 on the same endpoint.
	 */
	public static HttpHandler reportCounselorHeat(String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", 1);
		map.put("heatID", id);
		final String url = "http://server.example/service/gsapp/gsUpdateHeat.do";
		return HttpClient.getInstance().post(url, map, null);
	}
	
	public static HttpHandler reportInfoHeat(String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", 2);
		map.put("heatID", id);
		final String url = "http://server.example/service/gsapp/gsUpdateHeat.do";
		return HttpClient.getInstance().post(url, map, null);
		
	}
	
	/**
	 * Returns null instead of a handle when the stored user id is 0 or negative or no login is
	 * active, so callers must allow a null return.
	 */
	public static HttpHandler sendHeartBeat() {
		int userId = UserPrefs.getInstance().getUserId();
		if (userId <=0 || !LoginManager.getInstance().isLoggedIn()) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject obj = new JSONObject();
		obj.put("userID", String.valueOf(userId));
		map.put("data", obj);
		final String url = "http://server.example/service/gsapp/studentHeartBeat.do";
		return HttpClient.getInstance().post(url, map, null);
	}

}
