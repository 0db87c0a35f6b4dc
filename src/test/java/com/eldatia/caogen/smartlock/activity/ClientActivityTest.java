/*
 * Drives the Bluetooth lock-adding screen through Robolectric's Bluetooth shadows. Each test
 * enables or disables the default adapter before the screen starts, then pushes sightings straight
 * into the LE scan callback the screen registered. It checks the resulting list, the server's lock
 * records, the posted event and the next started screen, with idle() after each scan-driven step
 * so work the screen posted runs before the assertions.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a Bluetooth lock found by an LE scan. */
public class ClientActivityTest extends ScreenTest {

    /**
     * Reaches the adapter through the BluetoothManager system service and returns its shadow,
     * which later exposes the LE scan callbacks the screen registered. Tests call it before
     * start() because the screen acts on the adapter state as it opens, as the second test shows.
     */
    private ShadowBluetoothAdapter bluetooth(boolean enabled) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(enabled);
        return shadowOf(adapter);
    }

    /**
     * Builds a device whose shadow reports the given name, so the row and the added lock can carry
     * that name.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void scannedLockIsAddedAsTheUsersAndOpenedForRenaming() {
        JSONObject user = login("13800000031");
        ShadowBluetoothAdapter bluetooth = bluetooth(true);
        ClientActivity screen = start(ClientActivity.class);
        // The one callback the screen registered; sightings are fed into it by hand instead of
        // coming from a real scan.
        BluetoothAdapter.LeScanCallback scan = bluetooth.getSingleLeScanCallback();
        BluetoothDevice lock = device("AA:BB:CC:DD:EE:FF", "Lock");
        // The lock is seen twice with different signal strengths and another device once, yet the
        // list must end with a single row: a repeat sighting adds no second row and the other
        // device is left out.
        scan.onLeScan(lock, -60, new byte[0]);
        scan.onLeScan(device("11:22:33:44:55:66", "Phone"), -60, new byte[0]);
        scan.onLeScan(lock, -58, new byte[0]);
        idle();
        RecyclerView list = screen.findViewById(R.id.rv_device);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        assertEquals("添加门锁成功", toast());
        // Choosing the lock stops the scan, so no callback stays registered.
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
        JSONObject added = server.locks.values().iterator().next();
        // The lock number is the device address lower-cased with its colons dropped, as the
        // expected value shows.
        assertEquals("aabbccddeeff", added.getString("lockNumber"));
        assertEquals("1", added.getString("lockType"));
        assertEquals(10, added.getString("lockPassword").length());
        assertEquals(user.getString("userId"), added.getString("adminId"));
        Intent rename = nextStarted(screen);
        assertEquals(EditLockNameActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals(added.getString("lockId"), rename.getStringExtra("lockId"));
        assertEquals("Lock", rename.getStringExtra("lockName"));
        assertEquals(106, events.get(0).getCode());
        assertTrue(screen.isFinishing());

        // A fresh screen sees the same lock again; the server already holds it, so choosing it
        // shows the already-added toast, stores nothing new and keeps the screen open.
        ClientActivity again = start(ClientActivity.class);
        bluetooth.getSingleLeScanCallback().onLeScan(lock, -60, new byte[0]);
        idle();
        ((RecyclerView) again.findViewById(R.id.rv_device)).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("该门锁已被添加", toast());
        assertEquals(1, server.locks.size());
        assertFalse(again.isFinishing());
    }

    @Test
    public void bluetoothOffIsAskedForAndTheScreenLeavesWhenRefused() {
        login("13800000031");
        // With the adapter off, the screen asks the system to enable Bluetooth for a result and
        // registers no scan; a cancelled result ends the screen with a toast.
        ShadowBluetoothAdapter bluetooth = bluetooth(false);
        ClientActivity screen = start(ClientActivity.class);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("请打开蓝牙", toast());
        assertTrue(screen.isFinishing());
    }
}
