// Stand-in for Umeng update's UpdateResponse (com.umeng.update): the version a check found.
package com.umeng.update;

public class f {
    public String version;
    public String updateLog;
}
