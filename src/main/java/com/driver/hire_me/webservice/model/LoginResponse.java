/*
 * Login reply whose "response" JSON object Gson maps onto a Driver, alongside the shared code,
 * status and message.
 */
package com.driver.hire_me.webservice.model;

import com.driver.hire_me.model.Driver;
import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse {

    @SerializedName("response")
    private Driver driver;

    public Driver getDriver() {
        return driver;
    }

}
