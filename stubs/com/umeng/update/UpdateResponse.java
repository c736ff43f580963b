// Stand-in for Umeng update's UpdateResponse (com.umeng.update): the version a check found.
package com.umeng.update;

public class UpdateResponse {
    public String version;
    public String updateLog;
}
