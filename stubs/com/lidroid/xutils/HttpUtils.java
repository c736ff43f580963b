// Stand-in for xUtils' HttpUtils (com.lidroid.xutils): sends requests through HttpHandler.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {
    private final int timeoutMs;
    private int retryCount;

    public HttpUtils(int connTimeoutMs) {
        timeoutMs = connTimeoutMs;
    }

    /** Sets how many times a request is tried again after an I/O failure. */
    public HttpUtils configRequestRetryCount(int count) {
        retryCount = count;
        return this;
    }

    /** Sends the request off the calling thread and returns its handle at once. */
    public HttpHandler send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack callBack) {
        HttpHandler handler = new HttpHandler(method, url, params, callBack, timeoutMs, retryCount);
        handler.start();
        return handler;
    }
}
