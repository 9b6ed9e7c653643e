/*
 * Gson-mapped fields shared by server replies: numeric code, status text, and a message of any
 * JSON shape.
 */
package com.driver.hire_me.webservice.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {


    @SerializedName("code")
    private int code;

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private Object message;

}
