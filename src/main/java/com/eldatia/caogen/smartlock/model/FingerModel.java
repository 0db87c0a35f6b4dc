/*
 * Serializable fingerprint key record: an id, a nickname, the lock slot, a type and a validity
 * window, each a string with a plain getter and setter.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class FingerModel implements Serializable {
    private String fingerMarkKeyId;
    private String nickName;
    /** The slot the lock keeps this fingerprint in. */
    private String userLockId;
    /**
     * Free text here; no set of allowed values is enforced.
     */
    private String keyType;
    /**
     * Start and end are unparsed strings; nothing here checks their format or that start comes
     * first.
     */
    private String startTime;
    private String endTime;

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

    public String getUserLockId() {
        return userLockId;
    }

    public void setUserLockId(String userLockId) {
        this.userLockId = userLockId;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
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
