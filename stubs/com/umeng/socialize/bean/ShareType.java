// Stand-in for Umeng social's ShareType (com.umeng.socialize.bean).
package com.umeng.socialize.bean;

public enum ShareType {
    SHAKE, NORMAL
}
