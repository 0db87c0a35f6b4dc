/*
 * Keeps at most one GATT connection to a lock for the screens that bind to it. A client binds,
 * calls initialize, then calls connect with an address; service discovery starts by itself once
 * connected, and values read or notified come back as broadcasts. Outgoing frames are cut into
 * 20-byte packets queued in mPackets, and each next packet is written only from
 * onCharacteristicWrite after the previous one completes. close drops the queue and the GATT
 * handle, and it runs on connect to a new address, on unbind, on destroy and on the stop
 * broadcast.
 */
package com.eldatia.caogen.smartlock.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙 BLE 服务：连接锁的 GATT 服务器，读写特征值，并把连接状态和锁发来的数据以广播告诉页面
 * (ACTION_GATT_CONNECTED / DISCONNECTED / SERVICES_DISCOVERED / ACTION_DATA_AVAILABLE, the bytes in
 * EXTRA_DATA). It closes the connection and stops on the ACTION_STOP_SERVICE broadcast.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";

    /** 一次写入的最大字节数：默认 MTU 23 减去 3 字节的 ATT 头 */
    private static final int PACKET_SIZE = 20;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Lets connect to the same address reuse the current GATT object; close clears it.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /** 待写的分包，队首正在写；上一包写完(onCharacteristicWrite)才写下一包 */
    private final LinkedList<byte[]> mPackets = new LinkedList<>();
    /**
     * Set by write and used by writeHead for each packet it sends.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Screens learn that services are ready from the discovered broadcast that follows
                // this call, not from the connected one.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure only a log is written, so no discovered broadcast arrives.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Fires only after setCharacteristicNotification has enabled the characteristic.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Runs on a Bluetooth callback thread, so it takes the same lock as write and close.
            // The written head is removed whatever the status, and the next packet goes out only
            // now because a GATT client allows one pending write. Example: a 45-byte frame queues
            // 20, 20 and 5 bytes; two callbacks send the second and third packets, and the third
            // callback empties the queue.
            synchronized (mPackets) {
                mPackets.poll();
                if (!mPackets.isEmpty()) {
                    writeHead();
                }
            }
        }
    };

    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closing here matters because stopSelf does not destroy a service that still has
            // bound clients.
            close();
            stopSelf();
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mStopReceiver, new IntentFilter(ACTION_STOP_SERVICE));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mStopReceiver);
        close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The connection does not outlive the last unbinding client.
        close();
        return super.onUnbind(intent);
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        // A null or empty value sends the intent without EXTRA_DATA, so receivers must allow for
        // its absence.
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    /** 取得蓝牙适配器；手机不支持蓝牙时返回 false */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // Re-read on every call; null means the device has no Bluetooth adapter.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** 连接该地址的设备；结果由 onConnectionStateChange 以广播告知 */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The same address with a live handle just reconnects it. Any other case closes the old
        // handle first, so packets queued for it are dropped too.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        close();
        // autoConnect false makes a direct connection attempt; the outcome arrives in
        // onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        synchronized (mPackets) {
            mPackets.clear();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothDeviceAddress = null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /** 打开或关闭特征值的通知，并写入它的通知开关描述符 */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The lock only sends notifications once this client config descriptor is written; a
        // characteristic without it just gets the local flag.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close; empty until discovery has finished.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * 写一帧数据，超过 20 字节时分包依次写出。Returns false when not connected or when the first
     * packet is refused.
     */
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        synchronized (mPackets) {
            // When a frame is already in flight, the new packets just wait behind it and true is
            // returned, since onCharacteristicWrite will reach them.
            boolean busy = !mPackets.isEmpty();
            // Example: 45 bytes become the ranges 0-20, 20-40 and 40-45.
            for (int i = 0; i < data.length; i += PACKET_SIZE) {
                mPackets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
            }
            mWriteCharacteristic = characteristic;
            return busy || writeHead();
        }
    }

    private boolean writeHead() {
        mWriteCharacteristic.setValue(mPackets.peek());
        // The head stays queued while in flight; onCharacteristicWrite removes it.
        if (mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            return true;
        }
        // A refused packet drops everything queued, including later frames, so the next write
        // starts from an empty queue.
        mPackets.clear();
        return false;
    }
}
