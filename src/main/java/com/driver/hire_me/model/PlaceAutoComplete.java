package com.driver.hire_me.model;

import com.google.gson.annotations.SerializedName;

/** A place suggestion (a Places Autocomplete prediction): its description text. */
public class PlaceAutoComplete extends BaseModel {

    /**
     * Filled from "description"; the field may be renamed, but the annotation key may not.
     */
    @SerializedName("description")
    private String placeDesc;

    public String getPlaceDesc() {
        return placeDesc;
    }
}
