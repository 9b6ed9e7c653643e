/*
 * Holds a driver-asset reply built through setters. Only the asset list can be read back, so code,
 * offsets and message are write-only here. Both this class and its list elements are Serializable,
 * so the whole reply can be serialized.
 */
package com.driver.hire_me.model.GetDriverAsset;

import java.io.Serializable;
import java.util.List;

/** The reply of driverassetapi/getdriverassets: code, offsets, message and the assets. */
public class GetDriverAsset implements Serializable {

    private int code;
    private String nextOffset;
    private String lastOffset;
    private String message;
    /**
     * Null until set. The setter stores the caller's own list without copying, so later changes to
     * that list show through the getter.
     */
    private List<GetDriverAssetResponse> getDriverAssetResponse;

    public void setCode(int code) {
        this.code = code;
    }

    public void setNextOffset(String nextOffset) {
        this.nextOffset = nextOffset;
    }

    public void setLastOffset(String lastOffset) {
        this.lastOffset = lastOffset;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<GetDriverAssetResponse> getGetDriverAssetResponse() {
        return getDriverAssetResponse;
    }

    public void setGetDriverAssetResponse(List<GetDriverAssetResponse> getDriverAssetResponse) {
        this.getDriverAssetResponse = getDriverAssetResponse;
    }
}
