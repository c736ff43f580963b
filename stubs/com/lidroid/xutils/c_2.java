// Stand-in for xUtils' HttpUtils (com.lidroid.xutils): sends requests through HttpHandler.
package com.lidroid.xutils;

import com.lidroid.xutils.d.a.d_2;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

public class c_2 {
    private final int timeoutMs;
    private int retryCount;

    public c_2(int connTimeoutMs) {
        timeoutMs = connTimeoutMs;
    }

    /** Sets how many times a request is tried again after an I/O failure. */
    public c_2 e(int count) {
        retryCount = count;
        return this;
    }

    /** Sends the request off the calling thread and returns its handle at once. */
    public HttpHandler a(HttpRequest.HttpMethod method, String url, RequestParams params, d_2 callBack) {
        HttpHandler handler = new HttpHandler(method, url, params, callBack, timeoutMs, retryCount);
        handler.start();
        return handler;
    }
}
