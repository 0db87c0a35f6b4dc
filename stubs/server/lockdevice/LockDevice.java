package lockdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the smart lock itself, a Bluetooth LE device, under Robolectric's Bluetooth shadows
 * (used by tests and runs, never by the app). It shows up in the phone's LE scans as "Lock" at the
 * address its lock number spells, accepts the GATT connection, offers one service with one
 * characteristic, and answers the frames the phone writes there the way the lock does. A frame is
 * 'Z','D', command, direction (01 command, 02 answer), payload length (2 bytes), payload, and
 * CRC-16/MODBUS low byte first; the phone's commands carry the lock password in bytes 6-15.
 * <ul>
 * <li>0x21 ready: 0x21 with status 00, or 10 on a wrong password;</li>
 * <li>0x22 user data: 0x22 with status 00 (02 when it holds a record of that name, 03 when full,
 * 10 on a wrong password), then the finger prompts 0x23 F1, F2, F3 a second apart and 0x24 with the
 * slot the new record went to;</li>
 * <li>0x30 sync: 0x30 with status, record count and its records (24 bytes each: slot, key type,
 * key number, start and end yy MM dd HH mm, name in 10 GBK bytes, a spare byte), sent in 20-byte
 * notifications;</li>
 * <li>0x26 delete: removes the record in the slot at byte 16 and answers 0x26 with status 00 (02 when
 * it holds no record there, 10 on a wrong password);</li>
 * <li>0x31 stop: 0x31 with status 00.</li>
 * </ul>
 * The phone's acknowledgements (direction 02) get no answer; a frame with a wrong CRC is dropped.
 * {@link #heard} counts the commands taken.
 */
public class LockDevice {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Charset GBK = Charset.forName("GBK");
    private static final int SLOTS = 100;
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    public final String address;
    private final byte[] password;
    /** The enrolled fingerprints, slot to record. */
    private final Map<Integer, byte[]> records = new TreeMap<>();
    /** Command to the number of frames with it the lock has taken. */
    private final Map<Integer, Integer> heard = new TreeMap<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic data;
    private byte[] enrolling;

    /** A lock with this lock number (its MAC address without colons) and password. */
    public LockDevice(String lockNumber, String password) {
        address = lockNumber.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        this.password = Arrays.copyOf(password.getBytes(), 10);
    }

    /** Advertises once: each LE scan running on the phone sees the lock. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Lock");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] advertisement = {2, 0x01, 0x06, 5, 0x09, 'L', 'o', 'c', 'k'};
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, advertisement);
        }
    }

    /** Holds a fingerprint record made on the lock itself (permanent, key number 1). */
    public void enrol(int slot, String name) {
        byte[] record = new byte[24];
        record[0] = (byte) slot;
        record[2] = 1;
        byte[] gbk = name.getBytes(GBK);
        System.arraycopy(gbk, 0, record, 13, Math.min(10, gbk.length));
        records.put(slot, record);
    }

    /** The fingerprints the lock holds: slot to name. */
    public Map<Integer, String> fingerprints() {
        Map<Integer, String> names = new LinkedHashMap<>();
        for (Map.Entry<Integer, byte[]> entry : records.entrySet()) {
            names.put(entry.getKey(), new String(entry.getValue(), 13, 10, GBK).replace("\0", ""));
        }
        return names;
    }

    /** How many frames with this command the lock has taken from the phone. */
    public int heard(int command) {
        return heard.getOrDefault(command, 0);
    }

    private void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        this.gatt = gatt;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        radio.post(() -> shadow.notifyConnection(address));
    }

    /** Passes the link's events on to the phone, and the bytes the phone writes to the lock. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            received(shadowOf(gatt).getLatestWrittenBytes());
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    private void received(byte[] packet) {
        // The link's ATT MTU is 23: a longer write does not reach the lock.
        if (packet.length > 20) {
            return;
        }
        incoming.write(packet, 0, packet.length);
        byte[] frame = incoming.toByteArray();
        if (frame[0] != 'Z' || (frame.length > 1 && frame[1] != 'D')) {
            incoming.reset();
            return;
        }
        if (frame.length < 6 || frame.length < 8 + ((frame[4] & 0xFF) << 8 | frame[5] & 0xFF)) {
            return;
        }
        incoming.reset();
        byte[] crc = crc(frame, frame.length - 2);
        if (crc[0] != frame[frame.length - 2] || crc[1] != frame[frame.length - 1] || frame[3] != 0x01) {
            return;
        }
        heard.merge((int) frame[2], 1, Integer::sum);
        boolean passwordOk = frame.length >= 18 && Arrays.equals(Arrays.copyOfRange(frame, 6, 16), password);
        switch (frame[2]) {
            case 0x21:
                answer(0x21, passwordOk ? 0x00 : 0x10);
                break;
            case 0x22:
                enrol(frame, passwordOk);
                break;
            case 0x30:
                if (!passwordOk) {
                    answer(0x30, 0x10, 0);
                    break;
                }
                byte[] payload = new byte[2 + 24 * records.size()];
                payload[1] = (byte) records.size();
                int at = 2;
                for (byte[] record : records.values()) {
                    System.arraycopy(record, 0, payload, at, 24);
                    at += 24;
                }
                send(frame(0x30, 0x02, payload), 50);
                break;
            case 0x26:
                answer(0x26, !passwordOk ? 0x10 : records.remove(frame[16] & 0xFF) != null ? 0x00 : 0x02);
                break;
            case 0x31:
                enrolling = null;
                answer(0x31, passwordOk ? 0x00 : 0x10);
                break;
        }
    }

    private void enrol(byte[] frame, boolean passwordOk) {
        if (!passwordOk) {
            answer(0x22, 0x10);
            return;
        }
        byte[] name = Arrays.copyOfRange(frame, 28, 38);
        for (byte[] record : records.values()) {
            if (Arrays.equals(Arrays.copyOfRange(record, 13, 23), name)) {
                answer(0x22, 0x02);
                return;
            }
        }
        int free = 1;
        while (records.containsKey(free)) {
            free++;
        }
        if (free > SLOTS) {
            answer(0x22, 0x03);
            return;
        }
        answer(0x22, 0x00);
        if (enrolling != null) {
            return;
        }
        final byte[] record = new byte[24];
        record[0] = (byte) free;
        System.arraycopy(frame, 16, record, 1, 22);
        enrolling = record;
        final int slot = free;
        for (int prompt = 1; prompt <= 3; prompt++) {
            send(frame(0x23, 0x01, (byte) (0xF0 + prompt)), 1000L * prompt);
        }
        radio.postDelayed(() -> {
            if (enrolling == record) {
                records.put(slot, record);
                enrolling = null;
                send(frame(0x24, 0x01, (byte) slot), 0);
            }
        }, 4000);
    }

    private void answer(int command, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(frame(command, 0x02, bytes), 50);
    }

    /** Notifies the frame in 20-byte packets after the delay, while the phone is connected. */
    private void send(final byte[] frame, long delay) {
        radio.postDelayed(() -> {
            for (int i = 0; i < frame.length && shadowOf(gatt).isConnected(); i += 20) {
                byte[] packet = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
                data.setValue(packet);
                phone.onCharacteristicChanged(gatt, data, packet);
            }
        }, delay);
    }

    private static byte[] frame(int command, int direction, byte... payload) {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = 'Z';
        frame[1] = 'D';
        frame[2] = (byte) command;
        frame[3] = (byte) direction;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        byte[] crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = crc[0];
        frame[frame.length - 1] = crc[1];
        return frame;
    }

    /** CRC-16/MODBUS of the first length bytes, table-driven, low byte first. */
    private static byte[] crc(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc = (crc >>> 8) ^ TABLE[(crc ^ bytes[i]) & 0xFF];
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }
}
