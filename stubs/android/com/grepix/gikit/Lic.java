// Stand-in for the app maker's kit (GIKit): one entry of the licence server's answer.
package com.grepix.gikit;

public class Lic {

    private String status;
    private String json;

    public String getStatus() {
        return status;
    }

    public String getJson() {
        return json;
    }
}
