// Stand-in for Umeng social's UMAsyncTask (com.umeng.socialize.common): onPreExecute() before, doInBackground()
// on a background thread, onPostExecute(result) after, on the main looper.
package com.umeng.socialize.common;

import android.os.Handler;
import android.os.Looper;

public abstract class UMAsyncTask {
    protected void onPreExecute() {
    }

    protected void onPostExecute(Object result) {
    }

    protected abstract Object doInBackground();

    /** Runs the task. */
    public void execute() {
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }
}
