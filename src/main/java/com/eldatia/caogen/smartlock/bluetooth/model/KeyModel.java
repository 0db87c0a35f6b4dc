/*
 * Serializable record of one key a user holds for a lock. It combines lock details, the holder,
 * the issuing admin, validity and sending flags, and nested firmware and keypad-key objects. Every
 * field is a string or an object with a plain getter and setter, so any numeric or flag meaning is
 * left to callers. The home screen fills a list of these from the key-list response, with fastjson
 * matching JSON property names to these setters. It then appends one empty instance as the
 * add-lock card, and every getter of that instance returns null.
 */
package com.eldatia.caogen.smartlock.bluetooth.model;

import com.eldatia.caogen.smartlock.model.UpdateFimwareBean;

import java.io.Serializable;

public class KeyModel implements Serializable {
    private String keyId;
    /**
     * The home screen opens a lock with this value: for gateway locks it is appended to the unlock
     * URL, and for other locks it is sent as the lockId parameter.
     */
    private String lockId;
    private String lockName;
    private String lockNumber;
    private String lockPassword;
    /**
     * Compared as text. The home screen sends "4" and "5" through the gateway unlock request and
     * sends any other value, null included, through the open-lock request.
     */
    private String lockType;
    private String lockEnergy;
    private String lockVersion;
    private String needUpgrade;
    /**
     * Nested firmware details deserialized together with the key; the field stays null until
     * something sets it.
     */
    private UpdateFimwareBean firmwareVo;
    /**
     * The keypad key tied to this lock, itself Serializable, so it is written along with the key
     * by Java serialization.
     */
    private KeybordBean keybordKeyVo;
    private String userId;
    private String userName;
    private String userImage;
    private String userMobile;
    private String userLockId;
    private String roleType;
    private String keyType;
    private String keyStatus;
    /**
     * Start and end of validity are kept as unparsed strings; nothing here checks their format or
     * that start comes before end.
     */
    private String startTime;
    private String endTime;
    private String sendType;
    private String sendKeyType;
    private String isOpenKeySend;
    /**
     * The admin fields describe who issued the key and are set separately from the holder's
     * userId, userName and userMobile.
     */
    private String adminId;
    private String adminName;
    private String adminPhone;

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockNumber() {
        return lockNumber;
    }

    public void setLockNumber(String lockNumber) {
        this.lockNumber = lockNumber;
    }

    public String getLockPassword() {
        return lockPassword;
    }

    public void setLockPassword(String lockPassword) {
        this.lockPassword = lockPassword;
    }

    public String getLockType() {
        return lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getLockEnergy() {
        return lockEnergy;
    }

    public void setLockEnergy(String lockEnergy) {
        this.lockEnergy = lockEnergy;
    }

    public String getLockVersion() {
        return lockVersion;
    }

    public void setLockVersion(String lockVersion) {
        this.lockVersion = lockVersion;
    }

    public String getNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(String needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public UpdateFimwareBean getFirmwareVo() {
        return firmwareVo;
    }

    public void setFirmwareVo(UpdateFimwareBean firmwareVo) {
        this.firmwareVo = firmwareVo;
    }

    public KeybordBean getKeybordKeyVo() {
        return keybordKeyVo;
    }

    public void setKeybordKeyVo(KeybordBean keybordKeyVo) {
        this.keybordKeyVo = keybordKeyVo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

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

    public String getUserMobile() {
        return userMobile;
    }

    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }

    public String getUserLockId() {
        return userLockId;
    }

    public void setUserLockId(String userLockId) {
        this.userLockId = userLockId;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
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

    public String getSendType() {
        return sendType;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public String getSendKeyType() {
        return sendKeyType;
    }

    public void setSendKeyType(String sendKeyType) {
        this.sendKeyType = sendKeyType;
    }

    public String getIsOpenKeySend() {
        return isOpenKeySend;
    }

    public void setIsOpenKeySend(String isOpenKeySend) {
        this.isOpenKeySend = isOpenKeySend;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public void setAdminPhone(String adminPhone) {
        this.adminPhone = adminPhone;
    }
}
