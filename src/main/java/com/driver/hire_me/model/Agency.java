package com.driver.hire_me.model;

/** An agency a driver can belong to: its user id and name. */
public class Agency extends BaseModel {

    /**
     * Gson fills these by their names, which are the server's JSON keys.
     */
    private String user_id;
    private String u_name;

    public String getUser_id() {
        return user_id;
    }

    public String getU_name() {
        return u_name;
    }
}
