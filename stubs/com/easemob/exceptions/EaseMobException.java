/*
 * Stand-in for the Easemob chat SDK's com.easemob.exceptions.EaseMobException: a failed call to the
 * chat server, with the server's code (or -1 when the server could not be reached) and message.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    private final int errorCode;

    public EaseMobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
