/*
 * Gives API callers a result hook and a default way of showing request events. JsonCallback calls
 * handleEvent with an event, a code and a message. When the message is non-empty, a failed server
 * response or a result error becomes a long toast through ToastUtil. onResult does nothing until a
 * subclass overrides it, and the stored context is always the application context.
 */
package cn.elrotia.gaoshou.api;

import android.content.Context;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.session.ToastUtil;

public abstract class ResultCallback<T> {
	
	public static final int EVENT_START = -1;
	public static final int EVENT_RESULT_ERROR = -2;
	public static final int EVENT_RESPONSE = -3;
	
	public static final int CODE_OK = 0;
	public static final int CODE_FAILURE = 1;
	public static final int CODE_MESSAGE = -1;
	public static final int CODE_NO_RESULT = -2;
	public static final int CODE_NETWORK_UNSTABLE = -3;
	/**
	 * Used as an event value, alongside the EVENT_ constants, even though it is declared among the
	 * codes.
	 */
	public static final int EVENT_CANCELLED = -4;
	
	private Context context;	
	
	public Context getContext() {
		return context;
	}

	public ResultCallback() {
		this(MyApplication.appContext);
	}
	
	public ResultCallback(Context context) {
		this.context = context.getApplicationContext();
	}
	
	public void onResult(T result) {		
	}

	public void handleEvent(int event, int code, String msg) {
		// Events with a null or empty message, such as start and cancel, never produce a toast.
		if (!TextUtils.isEmpty(msg)) {
			switch (event) {
				case EVENT_START:
					break;
				case EVENT_RESPONSE: {
					// the server's description is only shown for a failed result
					if (code == ResultCallback.CODE_FAILURE) {
						ToastUtil.showLongToast(context, msg);
					}
				}
				break;
				case EVENT_RESULT_ERROR:
					showErrorMessage(code, msg);				
					break;
			}
		}
	}
	
	private void showErrorMessage(int code, String message) {
		if (!TextUtils.isEmpty(message)) {
			switch (code) {
				// This case shows fixed text and ignores the message, though the message must
				// still be non-empty to get here.
				case CODE_NETWORK_UNSTABLE:
					ToastUtil.showLongToast(context, "网络不稳定, 请稍后再试!");
					break;
				case CODE_NO_RESULT:
					ToastUtil.showLongToastRes(context, R.string.net_error_no_result);
					break;
				case CODE_MESSAGE:
					ToastUtil.showLongToast(context, message);
					break;
				default:
			}
		}
	}
	
	
}
