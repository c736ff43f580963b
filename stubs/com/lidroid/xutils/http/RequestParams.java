// Stand-in for xUtils' RequestParams (com.lidroid.xutils.http): headers, query and body parameters of a request,
// in the order they are added; a name added twice is sent twice.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    final List<String[]> headers = new ArrayList<String[]>();
    final List<String[]> query = new ArrayList<String[]>();
    /** Body parameters: name and a String or File value. */
    final List<Object[]> body = new ArrayList<Object[]>();

    /** Adds a header. */
    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    /** Adds a query string parameter. */
    public void addQueryStringParameter(String name, String value) {
        query.add(new String[]{name, value});
    }

    /** Adds a text body parameter. */
    public void addBodyParameter(String name, String value) {
        body.add(new Object[]{name, value});
    }

    /** Adds a file body parameter: the body is then sent as multipart. */
    public void addBodyParameter(String name, File file) {
        body.add(new Object[]{name, file});
    }
}
