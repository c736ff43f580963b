/*
 * Generic response envelope: a numeric code, description text and an untyped info payload.
 */
package cn.elrotia.gaoshou.model;

import java.io.Serializable;

public class Result implements Serializable {

    public int code;
    public String desc;
    public Object info;

    public Result() {
    }
}
