// Stand-in for xUtils' ResponseInfo (com.lidroid.xutils.http): the answer of a request.
package com.lidroid.xutils.d;

public class d_2<T> {
    /** The response body. */
    public final T a;

    public d_2(T result) {
        a = result;
    }
}
