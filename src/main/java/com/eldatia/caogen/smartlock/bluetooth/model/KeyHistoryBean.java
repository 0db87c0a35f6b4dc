/*
 * Serializable holder for one unlock record: who unlocked, their image, the lock type and the
 * unlock time, each a string with a plain getter and setter.
 */
package com.eldatia.caogen.smartlock.bluetooth.model;

import java.io.Serializable;

public class KeyHistoryBean implements Serializable {
    private String userName;
    private String userImage;
    private String lockType;
    /**
     * Kept exactly as given; no date parsing or format check happens here.
     */
    private String unlockTime;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getLockType() {
        return lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getUnlockTime() {
        return unlockTime;
    }

    public void setUnlockTime(String unlockTime) {
        this.unlockTime = unlockTime;
    }
}
