package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class FingerModel implements Serializable {
    private String fingerMarkKeyId;
    private String nickName;

    public String getFingerMarkKeyId() {
        return fingerMarkKeyId;
    }

    public void setFingerMarkKeyId(String fingerMarkKeyId) {
        this.fingerMarkKeyId = fingerMarkKeyId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
