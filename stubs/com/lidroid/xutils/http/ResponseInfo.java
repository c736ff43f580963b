// Stand-in for xUtils' ResponseInfo (com.lidroid.xutils.http): the answer of a request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    /** The response body. */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
