/*
 * Serializable pair of a lock id and its name, with plain getters and setters and no validation.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class GateLockBean implements Serializable {
    private String lockId;
    private String lockName;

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
}
