/*
 * Serializable gateway record with an id, a name, a serial number and a bound-client count. The
 * count is a string, so callers must parse it before doing any arithmetic.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class GateBean implements Serializable {
    private String id;
    private String name;
    private String sn;
    private String bindClientNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getBindClientNum() {
        return bindClientNum;
    }

    public void setBindClientNum(String bindClientNum) {
        this.bindClientNum = bindClientNum;
    }
}
