/*
 * Carries two strings, status and url, with plain getters and setters. Being Serializable, it can
 * go into an Intent or Bundle extra.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class VersionBean implements Serializable {
    private String status;
    private String url;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
