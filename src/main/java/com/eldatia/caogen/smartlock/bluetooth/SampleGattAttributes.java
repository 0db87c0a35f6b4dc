package com.eldatia.caogen.smartlock.bluetooth;

import java.util.HashMap;

/**
 * 已知的 GATT 服务和特征值 UUID 及其名称。
 */
public class SampleGattAttributes {
    /** 特征值的通知开关描述符 */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        attributes.put("0000ffe0-0000-1000-8000-00805f9b34fb", "Lock Service");
        attributes.put("0000ffe1-0000-1000-8000-00805f9b34fb", "Lock Data");
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
    }

    /** The name of a known UUID (lower case, as UUID.toString gives it), else defaultName. */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
