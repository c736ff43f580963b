// Stand-in for xUtils' RequestCallBack (com.lidroid.xutils.http.callback): what a request reports, on the main
// looper: onStart, then onSuccess(ResponseInfo) or onFailure, or onCancelled() when cancelled.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {
    private String requestUrl;

    public void onStart() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /** The request was cancelled. */
    public void onCancelled() {
    }

    /** The full URL of the request, known before onStart. */
    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String url) {
        requestUrl = url;
    }
}
