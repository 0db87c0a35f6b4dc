/*
 * Holds the result of a firmware-update check: download path, lock type, target version, device
 * model and an upgrade flag, each with a plain getter and setter and no checks. Being
 * Serializable, it can be put into Intent extras and Bundles.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

/**
 * desc: 是否需要更新固件的bean
 */

public class UpdateFimwareBean implements Serializable {

    /**固件路径*/
    private String firmwareUrl;

    /**锁类型*/
    private int lockType;

    /**更新版本*/
    private String lockVersion;

    /**设备型号*/
    private String model;

    /**是否更新*/
    private int needUpgrade;

    public String getFirmwareUrl() {
        return firmwareUrl;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public String getLockVersion() {
        return lockVersion;
    }

    public void setLockVersion(String lockVersion) {
        this.lockVersion = lockVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Fields that were never set read as Java defaults: 0 for the ints and null for the strings.
     */
    public int getNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(int needUpgrade) {
        this.needUpgrade = needUpgrade;
    }
}
