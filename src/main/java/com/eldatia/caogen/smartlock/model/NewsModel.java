/*
 * Serializable message entry holding its text and its creation time, the time kept as an unparsed
 * string.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class NewsModel implements Serializable {
    private String content;
    private String gmtCreated;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGmtCreated() {
        return gmtCreated;
    }

    public void setGmtCreated(String gmtCreated) {
        this.gmtCreated = gmtCreated;
    }
}
