package com.driver.hire_me.model;

import java.io.Serializable;

/** One special-price window of GetPriceJson: from start_time to end_time ("HH:mm"), its price_per_km (a percentage). */
public class GetPriceBeanClass implements Serializable {

    /**
     * Package-private so GetPriceJson.getPrice can read the times. A time that is not "HH:mm"
     * makes getPrice skip the window.
     */
    String start_time;
    String end_time;
    private String price_per_km;

    public String getPrice_per_km() {
        return price_per_km;
    }
}
