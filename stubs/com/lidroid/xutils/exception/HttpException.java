// Stand-in for xUtils' HttpException (com.lidroid.xutils.exception): a failed request, with its message
// (the HTTP status or the I/O error) and the cause.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
