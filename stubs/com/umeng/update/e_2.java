// Stand-in for Umeng update's config (com.umeng.update): whether a found update may download silently.
package com.umeng.update;

public class e_2 {
    /** Silent download is not offered here: a found update is always put to the user first. */
    public static boolean e() {
        return false;
    }
}
