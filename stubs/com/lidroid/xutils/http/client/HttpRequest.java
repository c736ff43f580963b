// Stand-in for xUtils' HttpRequest (com.lidroid.xutils.http.client): holds the request methods.
package com.lidroid.xutils.http.client;

public final class HttpRequest {
    public enum HttpMethod {
        POST
    }
}
