// Stand-in for Umeng update's UmengUpdateListener (com.umeng.update): hears the result of a check
// (0 update, 1 none, 3 timeout).
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
