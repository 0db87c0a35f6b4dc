/*
 * Serializable record linking a lock id to a data string and an energy reading, both kept as text
 * with plain getters and setters and no parsing.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class OpenHistoryBean implements Serializable {
    private String lockId;
    private String data;
    private String energy;

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getEnergy() {
        return energy;
    }

    public void setEnergy(String energy) {
        this.energy = energy;
    }
}
