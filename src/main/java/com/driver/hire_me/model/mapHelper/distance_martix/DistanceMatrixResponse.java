package com.driver.hire_me.model.mapHelper.distance_martix;

import java.util.List;

/** A Distance Matrix reply (Gson): its status and one row per origin. */
public class DistanceMatrixResponse {

    private String status;
    /**
     * Null when the reply has no "rows" key, so read it only after checking getStatus.
     */
    private List<Row> rows;

    /** "OK", "INVALID_REQUEST", ... */
    public String getStatus() {
        return status;
    }

    public List<Row> getRows() {
        return rows;
    }
}
