// Stand-in for Umeng social's SnsPlatform (com.umeng.socialize.bean): a platform in the share list and what a
// click on it does.
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners;

public class SnsPlatform {
    public final String keyword;
    public final int icon;
    /** The label shown. */
    public String label;
    public SocializeListeners.OnSnsPlatformClickListener clickListener;

    public SnsPlatform(String keyword, String label, int icon) {
        this.keyword = keyword;
        this.label = label;
        this.icon = icon;
    }
}
