package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class FingerModel implements Serializable {
    private String nickName;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
