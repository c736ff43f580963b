// Stand-in for Umeng update's UmengDialogButtonListener (com.umeng.update): hears the button chosen in the update
// dialog (5 update, 6 later).
package com.umeng.update;

public interface UmengDialogButtonListener {
    void onClick(int status);
}
