// Stand-in for Umeng update's UpdateConfig (com.umeng.update): whether a found update may download silently.
package com.umeng.update;

public class UpdateConfig {
    /** Silent download is not offered here: a found update is always put to the user first. */
    public static boolean isSilentDownload() {
        return false;
    }
}
