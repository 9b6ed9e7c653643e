/*
 * Reply listing nearby users: Gson fills the list from the "response" array, leaving it null when
 * that key is absent.
 */
package com.driver.hire_me.webservice.model;

import com.driver.hire_me.model.User;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NearUserResponse extends BaseResponse {

    @SerializedName("response")
    private ArrayList<User> nearUsers;

    public ArrayList<User> getNearUsers() {
        return nearUsers;
    }


}
