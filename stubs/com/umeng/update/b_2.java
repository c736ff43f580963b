// Stand-in for Umeng update's UmengDownloadListener (com.umeng.update): hears a download start, its progress
// and its end (code and file).
package com.umeng.update;

public interface b_2 {
    void a();

    void a(int progress);

    void a(int code, String file);
}
