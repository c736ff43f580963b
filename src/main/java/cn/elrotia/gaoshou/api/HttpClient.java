/*
 * Builds and sends every API POST through one shared xUtils HttpUtils client configured with a
 * 20-second timeout and 10 retries. getInstance creates the single instance lazily, and the
 * constructor reads the device and app details once from MyApplication.appContext. postWithQuery
 * stamps each request with the send time and those device headers, adds optional query parameters
 * and then the body fields, and passes the callback straight to xUtils. post is the same call
 * without query parameters.
 */
package cn.elrotia.gaoshou.api;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.session.AppUtils;

import java.io.File;
import java.util.Map;
import java.util.Map.Entry;

public class HttpClient {
	
	private static final int 	TIMEOUT_MS = 20000;
	private static final int	RETRY_COUNT = 10;
	private static final String DEVICE_TYPE = "1";
	private static final String	DEFAULT_VERSION = "1";
	/**
	 * Set only by getInstance; created on first use and reused for the life of the process.
	 */
	private static HttpClient instance = null;
	
	private com.lidroid.xutils.HttpUtils client;
	private final String appVersion;
	private final String deviceId;
	private final String deviceName;
	private final String deviceInfo;

	
	/**
	 * MyApplication.appContext must already be set before the first getInstance call, because the
	 * device id and version code are read from it here.
	 */
	private HttpClient() {
		client = new com.lidroid.xutils.HttpUtils(TIMEOUT_MS);
		client.configRequestRetryCount(RETRY_COUNT);
		deviceId = AppUtils.getDeviceId(MyApplication.appContext);
		deviceName = AppUtils.getDeviceName();
		deviceInfo = String.valueOf(AppUtils.getApiLevel());
		appVersion = String.valueOf(AppUtils.getVersionCode(MyApplication.appContext));
	}
	
	public static HttpClient getInstance() {
		if (instance == null) {
			synchronized (HttpClient.class) {
				if (instance == null) {
					instance = new HttpClient();
				}
			}
		}
		return instance;
	}


	public com.lidroid.xutils.HttpUtils getClient() {
		return client;
	}
	
	public com.lidroid.xutils.http.HttpHandler post(String url, Map<String, Object> params, com.lidroid.xutils.http.callback.RequestCallBack callBack) {
		return postWithQuery(url, null, params, callBack);
	}
	
	public com.lidroid.xutils.http.HttpHandler postWithQuery(String url, Map<String, String> queryParams, Map<String, Object> params, com.lidroid.xutils.http.callback.RequestCallBack callBack) {
		// Taken at call time, so a request retried by xUtils still carries its original timestamp.
		String time = String.valueOf(System.currentTimeMillis());
		com.lidroid.xutils.http.RequestParams requestParams = new com.lidroid.xutils.http.RequestParams();
		requestParams.addHeader("time", time);
		requestParams.addHeader("API-DeviceID", deviceId);
		requestParams.addHeader("API-DeviceType", DEVICE_TYPE);
		requestParams.addHeader("API-DeviceInfo", deviceInfo);
		requestParams.addHeader("API-DeviceName", deviceName);
		requestParams.addHeader("API-AppVersion", appVersion);
		
		if (queryParams!=null) {
			for (Entry<String, String> q:queryParams.entrySet()) {
				requestParams.addQueryStringParameter(q.getKey(), q.getValue());
			}
		}

		if (params!=null) {
			// Adds "v" to the caller's own map when it is missing, so the map is changed after the
			// call; for example {"pID":"11"} becomes {"pID":"11","v":"1"}.
			if (params.get("v")==null) {
				params.put("v", DEFAULT_VERSION);
			}
			for (Entry<String, Object> p:params.entrySet()) {
				// File values are sent as file parts; every other value is converted with
				// String.valueOf, so an Integer 3 is sent as "3" and a fastjson JSONObject is sent
				// as its JSON text.
				if (p.getValue() instanceof File) {
					requestParams.addBodyParameter(p.getKey(), (File)p.getValue());
				} else {
					requestParams.addBodyParameter(p.getKey(), String.valueOf(p.getValue()));
				}
			}
		} else {
			// With no params the body still carries v=1.
			requestParams.addBodyParameter("v", DEFAULT_VERSION);
		}
		return client.send(com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST, url, requestParams, callBack);
	}
}
