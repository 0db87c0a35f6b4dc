/*
 * Serializable keypad-key record nested in KeyModel: an id, a nickname, the keypad password, type,
 * status and a validity window, each a string with a plain getter and setter.
 */
package com.eldatia.caogen.smartlock.bluetooth.model;

import java.io.Serializable;

public class KeybordBean implements Serializable {
    private String keybordKeyId;
    private String nickName;
    /**
     * Held as text, so a numeric password keeps any leading zeros exactly as given.
     */
    private String keyPassword;
    private String keyType;
    private String keyStatus;
    /**
     * Start and end stay unparsed strings; nothing here checks their format or their order.
     */
    private String startTime;
    private String endTime;

    public String getKeybordKeyId() {
        return keybordKeyId;
    }

    public void setKeybordKeyId(String keybordKeyId) {
        this.keybordKeyId = keybordKeyId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeyStatus() {
        return keyStatus;
    }

    public void setKeyStatus(String keyStatus) {
        this.keyStatus = keyStatus;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
