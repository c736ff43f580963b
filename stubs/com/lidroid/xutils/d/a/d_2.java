// Stand-in for xUtils' RequestCallBack (com.lidroid.xutils.http.callback): what a request reports, on the main
// looper: onStart, then a(ResponseInfo) on success or onFailure, or c() when cancelled.
package com.lidroid.xutils.d.a;

import com.lidroid.xutils.exception.HttpException;

public abstract class d_2<T> {
    private String requestUrl;

    public void onStart() {
    }

    public abstract void a(com.lidroid.xutils.d.d_2<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /** The request was cancelled. */
    public void c() {
    }

    /** The full URL of the request, known before onStart. */
    public String f() {
        return requestUrl;
    }

    public void setRequestUrl(String url) {
        requestUrl = url;
    }
}
