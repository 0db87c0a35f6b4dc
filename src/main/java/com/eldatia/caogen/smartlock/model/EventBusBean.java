package com.eldatia.caogen.smartlock.model;

/**
 * What the screens post on EventBus: a code from Constants (EVENT_*) and a name, such as a new
 * lock name or password.
 */
public class EventBusBean {
    private int code;
    private String name;

    public EventBusBean(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
