/*
 * Reads an okhttp response body as text and maps it with Gson onto the shared reply fields; a read
 * failure yields an empty instance.
 */
package com.driver.hire_me.webservice.model;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ErrorHanding extends BaseResponse {




    public static ErrorHanding parse(ResponseBody response){

        try {
            String str= response.string();
            return new Gson().fromJson(str,ErrorHanding.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new ErrorHanding();
    }


}
