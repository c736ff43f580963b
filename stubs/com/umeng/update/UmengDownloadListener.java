// Stand-in for Umeng update's UmengDownloadListener (com.umeng.update): hears a download start, its progress
// and its end (code and file).
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadStart();

    void OnDownloadUpdate(int progress);

    void OnDownloadEnd(int code, String file);
}
