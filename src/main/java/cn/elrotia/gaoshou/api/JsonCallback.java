/*
 * Turns a raw xUtils string response into the app's result flow. onStart records the start time
 * and the URL's last path segment. onSuccess parses the body as a JSON envelope of code, desc and
 * info, and hands info to the subclass's onJsonReceived only when code is 0. Start, response,
 * error and cancel events are forwarded to an optional ResultCallback. Each finished request is
 * timed and logged to Umeng analytics under "net".
 */
package cn.elrotia.gaoshou.api;

import android.content.Context;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class JsonCallback extends com.lidroid.xutils.http.callback.RequestCallBack<String> {
	private static final boolean DEBUG = false;
	/**
	 * Set by onCancelled; once true, onSuccess does nothing.
	 */
	private boolean cancelled = false;
	private Context context;
	/**
	 * Only the ResultCallback constructor sets this; with the other constructors it stays null and
	 * dispatchEvent does nothing.
	 */
	private ResultCallback<?> callBack;
	private long startTime;
	private String requestPath;

    public JsonCallback(Context context) {
        this.context = context.getApplicationContext();
    }

	/**
	 * A null callBack falls back to the application context so reportEvent still has a context.
	 */
	public JsonCallback(ResultCallback<?> callBack) {
		this.callBack = callBack;
		if (callBack != null) {
			this.context = callBack.getContext();
		} else {
			this.context = MyApplication.appContext;
		}
	}
	
	public JsonCallback() {
		this(MyApplication.appContext);
	}
	
	protected ResultCallback<?> getCallBack() {
		return callBack;
	}

	public abstract void onJsonReceived(String json);

	public void dispatchEvent(int event, int code, String msg) {
		if (callBack != null) {
			callBack.handleEvent(event, code, msg);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// requestPath below keeps the leading slash, for example ".../gsapp/find_grade.do" becomes
		// "/find_grade.do".
		String url = getRequestUrl();
		startTime = System.currentTimeMillis();
		// last path segment, used as the analytics key
		requestPath = url.substring(url.lastIndexOf("/"));
		dispatchEvent(ResultCallback.EVENT_START, ResultCallback.CODE_OK, null);
	}

	@Override
	public void onSuccess(com.lidroid.xutils.http.ResponseInfo<String> responseInfo) {
		if (!cancelled) {
			String resultContent = responseInfo.result;
			if (!TextUtils.isEmpty(resultContent)) {
				try {
					JSONObject json = JSON.parseObject(resultContent);
					// fastjson's getIntValue gives 0 when "code" is absent, so a body without a
					// code is treated as success.
					int code = json.getIntValue("code");
					String desc = json.getString("desc");
					String info = json.getString("info");
					// The response event goes out before onJsonReceived runs, so the
					// ResultCallback sees desc before any onResult call.
					dispatchEvent(ResultCallback.EVENT_RESPONSE, code, desc);
					// Any exception thrown by onJsonReceived is caught below as well, and is
					// reported like a parse error.
					if (code == 0) {
						reportEvent(System.currentTimeMillis(), false, 0);
						onJsonReceived(info);
					} else {
						reportEvent(System.currentTimeMillis(), false, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					reportEvent(System.currentTimeMillis(), true, 0);
					dispatchEvent(ResultCallback.EVENT_RESULT_ERROR, ResultCallback.CODE_MESSAGE, "数据解析错误, 请稍后重试.");
				}
			} else {
				// Here msg is empty or null, and ResultCallback.handleEvent ignores empty
				// messages, so the default handler shows nothing.
				dispatchEvent(ResultCallback.EVENT_RESULT_ERROR, ResultCallback.CODE_NO_RESULT, responseInfo.result);
			}
		}
	}

	/**
	 * Duration is finish minus startTime in milliseconds, truncated to int; for example a start at
	 * 1000 and a finish at 1350 records 350.
	 */
	private void reportEvent(long finish, boolean isFailure, int code) {
		Map<String, String> event = new HashMap<String, String>();
		event.put("url", requestPath);
		event.put("状态", String.valueOf(isFailure));
		// Code is recorded only for completed responses: 0 when the server returned code 0, and 1
		// for any other server code.
		if (!isFailure) {
			event.put("code", String.valueOf(code));
		}
		com.umeng.analytics.MobclickAgent.onEventValue(context, "net", event, (int) (finish - startTime));
	}
	
	@Override
	public void onFailure(com.lidroid.xutils.exception.HttpException error, String message) {
		// The cancelled flag is not checked here.
		reportEvent(System.currentTimeMillis(), true, 0);
		dispatchEvent(ResultCallback.EVENT_RESULT_ERROR, ResultCallback.CODE_NETWORK_UNSTABLE, message);
	}

	@Override
	public void onCancelled() {
		// Set before super.onCancelled so that a later onSuccess is ignored.
		cancelled = true;
		super.onCancelled();
		dispatchEvent(ResultCallback.EVENT_CANCELLED, ResultCallback.CODE_OK, null);
	}

}
