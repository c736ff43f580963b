/*
 * Holds a server reply as an integer code, compared with CODE_SUCCESS (0) or CODE_FAIL (1), and a
 * text description.
 */
package cn.elrotia.gaoshou.base;

import java.io.Serializable;

public class ApiResult implements Serializable {

	public static final int CODE_SUCCESS = 0;

	public static final int CODE_FAIL = 1;

	private int code;

	private String desc;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
