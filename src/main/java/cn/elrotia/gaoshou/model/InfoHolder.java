package cn.elrotia.gaoshou.model;

import cn.elrotia.gaoshou.base.ApiResult;

/**
 * API result whose payload is a single info string.
 */
public class InfoHolder extends ApiResult {

    private String info;

    /**
     * @return the info
     */
    public String getInfo() {
        return info;
    }

    /**
     * @param info
     *            the info to set
     */
    public void setInfo(String info) {
        this.info = info;
    }
    
}
