/*
 * Carries one notification's fields as text, written through setters and read back through
 * getters. It is Serializable so it can be put in an Intent extra and rebuilt by the receiving
 * screen.
 */
package com.driver.hire_me.modules.notificationsModule;

import java.io.Serializable;

/**
 * One notification sent to the driver (notificationapi/getnotification); passed to
 * NotificationDetails as the "notificationResponse" extra.
 */
public class NotificationResponse implements Serializable {

    /**
     * Every field is a String, so writing the object needs no other Serializable type.
     */
    private String id;
    private String from_type;
    private String to_type;
    private String from_id;
    private String to_id;
    private String ref_type;
    private String ref_id;
    private String ref_status;
    private String title;
    private String url;
    private String message;
    private String status;
    private String created;

    /**
     * Several fields, id among them, have a setter but no getter here; only title, url, message
     * and created can be read back.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setFrom_type(String from_type) {
        this.from_type = from_type;
    }

    public void setTo_type(String to_type) {
        this.to_type = to_type;
    }

    public void setFrom_id(String from_id) {
        this.from_id = from_id;
    }

    public void setTo_id(String to_id) {
        this.to_id = to_id;
    }

    public void setRef_type(String ref_type) {
        this.ref_type = ref_type;
    }

    public void setRef_id(String ref_id) {
        this.ref_id = ref_id;
    }

    public void setRef_status(String ref_status) {
        this.ref_status = ref_status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
