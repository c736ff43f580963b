// Stand-in for Umeng social's UMAsyncTask (com.umeng.socialize.common): a() before, b() on a background thread,
// a(result) after, on the main looper.
package com.umeng.socialize.common;

import android.os.Handler;
import android.os.Looper;

public abstract class e_2 {
    protected void a() {
    }

    protected void a(Object result) {
    }

    protected abstract Object b();

    /** Runs the task. */
    public void c() {
        a();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object result = b();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        a(result);
                    }
                });
            }
        }).start();
    }
}
