package com.eldatia.caogen.smartlock.bluetooth.share;

/**
 * 锁通讯帧的校验码
 * CRC-16/MODBUS: polynomial 0x8005 (0xA001 reflected), initial value 0xFFFF, input and output
 * reflected, no final XOR. The two bytes come low byte first, the order the frames carry them.
 */
public class CrcUtils {

    public static byte[] crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }
}
