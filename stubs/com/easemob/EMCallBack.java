/*
 * Stand-in for the Easemob chat SDK's com.easemob.EMCallBack: the result of a login or a send.
 * The stand-in calls it on its own worker thread, as the SDK does.
 */
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
