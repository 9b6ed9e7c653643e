package com.driver.hire_me.model.GetDriverAsset;

import java.io.Serializable;

/** One document image of the driver (driverassetapi/getdriverassets); field names are the server's JSON keys. */
public class GetDriverAssetResponse implements Serializable {

    /**
     * All fields are text, the dates included. None has an accessor.
     */
    private String driver_asset_id;
    private String driver_id;
    private String asset_type;
    private String is_front;
    private String img_path;
    private String expire_date;
    private String image_description;
    private String created;
}
