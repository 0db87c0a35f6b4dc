/*
 * Envelope of server replies: a code, a message, and a data payload kept as a string. The home
 * screen parses resultData again, as JSON for the key list and as an integer for the unread count.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class BaseResultBean implements Serializable {
    private String resultCode;
    private String resultMsg;
    private String resultData;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }
}
