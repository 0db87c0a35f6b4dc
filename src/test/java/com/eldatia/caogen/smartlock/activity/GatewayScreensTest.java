/*
 * Walks the gateway screens against the test server. GatewayRoutes seeds gateways and bound locks;
 * screens are started directly or from the intent a previous screen produced. Each check reads
 * rows of the rv_gateway list, the latest toast, the next started intent or the server's gateway
 * and lock maps. A GateBean extra switches the scan and by-hand screens from adding a gateway to
 * binding a lock to that gateway. Helpers cover finding a bound row, reading its text, pressing a
 * view in it, confirming the latest dialog and building a QR camera frame.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.dialog.TipDialog;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.GateBean;
import com.eldatia.caogen.smartlock.utils.ui.TipBanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.bingoogolapple.qrcode.zxing.ZXingView;
import de.greenrobot.event.EventBus;
import lockcloud.GatewayRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding devices, choosing and managing gateways, binding and unbinding gateway locks. */
public class GatewayScreensTest extends ScreenTest {

    /**
     * Scrolls first because the RecyclerView has holders only for laid-out rows; otherwise
     * findViewHolderForAdapterPosition can return null for a row off screen. Every list screen
     * here uses the rv_gateway id.
     */
    private View row(android.app.Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rv_gateway);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Overload for any view, so it reads text inside a row or from a window's decor view.
     */
    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view inside a row and idles, so the click's follow-up work has run before the next
     * check.
     */
    private void press(View row, int id) {
        row.findViewById(id).performClick();
        idle();
    }

    /** A camera frame (NV21) that shows this text as a QR code. */
    private byte[] frame(String text, Camera.Size size) throws Exception {
        // The writer scales the code to the preview size, so each module covers several pixels.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full-size luminance plane followed by interleaved chroma half that size,
        // hence width × height × 3 / 2 bytes. For a 640×480 preview that is 307200 luminance bytes
        // and 460800 in all. Only the luminance plane is filled, and the chroma stays 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // Row-major indexing: pixel i sits at column i % width and row i / width, so with
            // width 640, i = 641 is column 1 of row 1. Dark modules become 0 and light ones 255.
            frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
        }
        return frame;
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private int count(android.app.Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.rv_gateway)).getAdapter().getItemCount();
    }

    private void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private GateBean bean(JSONObject gateway) {
        // Only the id and serial number are copied from the server record.
        GateBean bean = new GateBean();
        bean.setId(gateway.getString("id"));
        bean.setSn(gateway.getString("sn"));
        return bean;
    }

    private Intent with(Class<?> screen, GateBean bean) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("GateBean", bean);
    }

    /**
     * Finds a lock by its number among the server's locks; returns null when none matches.
     */
    private JSONObject lock(String lockNumber) {
        for (JSONObject lock : server.locks.values()) {
            if (lockNumber.equals(lock.getString("lockNumber"))) {
                return lock;
            }
        }
        return null;
    }

    @Test
    public void addDeviceOpensTheGatewayChooserOrTheBluetoothScreen() {
        AddDeviceActivity screen = start(AddDeviceActivity.class);
        // The gateway button leads to the gateway chooser, and the Bluetooth button leads to the
        // LE scan screen.
        click(screen, R.id.tv_add_gateway);
        assertStarted(GateWayListActivity.class, nextStarted(screen));
        click(screen, R.id.tv_add_bluetooth);
        assertStarted(ClientActivity.class, nextStarted(screen));
    }

    @Test
    public void chooserListsGatewaysRefusesFullOnesAndTipsOnce() throws Exception {
        JSONObject user = login("13800000021");
        // The user has one gateway with one lock and one with twenty. A third belongs to another
        // user and must not be listed, so the list shows two rows.
        JSONObject home = GatewayRoutes.addGateway(server, user, "GW000001");
        GatewayRoutes.bindLock(server, home, "LK000001");
        JSONObject full = GatewayRoutes.addGateway(server, user, "GW000002");
        for (int i = 0; i < 20; i++) {
            GatewayRoutes.bindLock(server, full, "LK1000" + i);
        }
        GatewayRoutes.addGateway(server, server.user("13800000022"), "GW000003");
        GateWayListActivity screen = start(GateWayListActivity.class);
        idle();

        // The tip dialog is found by its fragment tag and shows on the first opening; the banner's
        // first page shows icon_tip_one.
        TipDialog tip = (TipDialog) screen.getFragmentManager().findFragmentByTag("tip");
        assertTrue(tip.getDialog().isShowing());
        TipBanner banner = tip.getView().findViewById(R.id.banner_tip);
        ImageView picture = (ImageView) ((android.view.ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.icon_tip_one, shadowOf(picture.getDrawable()).getCreatedFromResId());
        press(tip.getView(), R.id.iv_cancle);
        // Closing it removes the fragment.
        assertNull(screen.getFragmentManager().findFragmentByTag("tip"));

        assertEquals(2, count(screen));
        assertEquals("网关0001", text(row(screen, 0), R.id.tv_gate_name));
        // The binding text shows the bound count, with the limit of 20 in brackets.
        assertEquals("已添加设备1(20)", text(row(screen, 0), R.id.tv_gate_binding));
        // The row's container spans the list's full width.
        assertEquals(screen.findViewById(R.id.rv_gateway).getWidth(), row(screen, 0).findViewById(R.id.ll_gate).getWidth());
        // The gateway with twenty locks is full, so choosing it only shows a toast and starts
        // nothing.
        press(row(screen, 1), R.id.ll_gate);
        assertEquals("已达安装上限,请选择其他网关进行添加", toast());
        assertNull(nextStarted(screen));
        press(row(screen, 0), R.id.ll_gate);
        Intent bind = nextStarted(screen);
        assertStarted(ScanDeviceActivity.class, bind);
        assertEquals("GW000001", ((GateBean) bind.getSerializableExtra("GateBean")).getSn());
        // The add button opens the same scan screen without a GateBean, which puts it in
        // gateway-adding mode.
        click(screen, R.id.fab_add_gateway);
        Intent add = nextStarted(screen);
        assertStarted(ScanDeviceActivity.class, add);
        assertFalse(add.hasExtra("GateBean"));

        // A second opening shows no tip, so it appears only once.
        GateWayListActivity again = start(GateWayListActivity.class);
        assertNull(again.getFragmentManager().findFragmentByTag("tip"));
    }

    @Test
    public void scannedCodeAddsAGatewayOrBindsALockToTheChosenOne() throws Exception {
        login("13800000021");
        ScanDeviceActivity add = start(ScanDeviceActivity.class);
        // Robolectric's camera shadow supplies the preview size the frame is built for.
        Camera camera = Camera.open();
        byte[] frame = frame("GW000001", camera.getParameters().getPreviewSize());
        ZXingView scanner = add.findViewById(R.id.zxingview);
        scanner.onPreviewFrame(frame, camera);
        scanner.onPreviewFrame(frame, camera); // the code is still before the camera while the request is out
        idle();
        assertEquals("添加网关成功!", toast());
        // Two frames arrive, yet only one gateway is created: the second decode adds nothing.
        assertEquals(1, server.gateways.size());
        JSONObject gateway = server.gateways.values().iterator().next();
        assertEquals("GW000001", gateway.getString("sn"));
        Intent rename = nextStarted(add);
        assertStarted(EditGateNameActivity.class, rename);
        assertEquals(gateway.getString("id"), rename.getStringExtra("GateId"));
        assertEquals("网关0001", rename.getStringExtra("GateName"));
        assertTrue(add.isFinishing());

        // Given the gateway's bean, the same screen binds locks; the decoded text is passed
        // straight to onScanQRCodeSuccess.
        ScanDeviceActivity bind = start(ScanDeviceActivity.class, with(ScanDeviceActivity.class, bean(gateway)));
        assertEquals("添加门锁", text(bind.getWindow().getDecorView(), R.id.head_title));
        bind.onScanQRCodeSuccess("LK000001");
        idle();
        assertEquals("添加设备成功!", toast());
        JSONObject lock = lock("LK000001");
        assertEquals(gateway.getString("id"), lock.getString("gatewayId"));
        Intent lockRename = nextStarted(bind);
        assertStarted(EditLockNameActivity.class, lockRename);
        assertEquals(lock.getString("lockId"), lockRename.getStringExtra("lockId"));
        assertEquals("门锁0001", lockRename.getStringExtra("lockName"));
        // Two events were posted across both scans, and the second has code 111, the code the
        // gateway list reloads on in the test below.
        assertEquals(2, events.size());
        assertEquals(111, events.get(1).getCode());
    }

    @Test
    public void flashlightSwapsItsIconAndByHandTakesTheGatewayAlong() throws Exception {
        JSONObject gateway = GatewayRoutes.addGateway(server, login("13800000021"), "GW000001");
        ScanDeviceActivity screen = start(ScanDeviceActivity.class, with(ScanDeviceActivity.class, bean(gateway)));
        ImageView light = screen.findViewById(R.id.iv_open_light);
        // Each tap flips the torch icon between its two drawables.
        click(screen, R.id.iv_open_light);
        assertEquals(R.drawable.icon_close_light, shadowOf(light.getDrawable()).getCreatedFromResId());
        click(screen, R.id.iv_open_light);
        assertEquals(R.drawable.icon_open_light, shadowOf(light.getDrawable()).getCreatedFromResId());
        // The by-hand screen gets the same GateBean, and the scanner closes.
        click(screen, R.id.add_device_byhand);
        Intent byHand = nextStarted(screen);
        assertStarted(AddDeviceByHandActivity.class, byHand);
        assertEquals("GW000001", ((GateBean) byHand.getSerializableExtra("GateBean")).getSn());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void typedSerialAddsAGatewayOrBindsALockAndEmptyIsRefused() {
        login("13800000021");
        AddDeviceByHandActivity add = start(AddDeviceByHandActivity.class);
        // An empty serial is refused and nothing is created on the server.
        click(add, R.id.tv_sumit);
        assertEquals("请输入正确的设备号", toast());
        assertTrue(server.gateways.isEmpty());
        type(add, R.id.et_device_number, "GW000001");
        click(add, R.id.tv_sumit);
        assertEquals("添加网关成功", toast());
        JSONObject gateway = server.gateways.values().iterator().next();
        assertEquals("GW000001", gateway.getString("sn"));
        assertEquals(gateway.getString("id"), nextStarted(add).getStringExtra("GateId"));

        // Passing the new gateway's bean switches the screen to binding a lock, as its title
        // shows.
        AddDeviceByHandActivity bind = start(AddDeviceByHandActivity.class, with(AddDeviceByHandActivity.class, bean(gateway)));
        assertEquals("添加网关锁", text(bind, R.id.head_title));
        type(bind, R.id.et_device_number, "LK000001");
        click(bind, R.id.tv_sumit);
        assertEquals("添加网关锁成功", toast());
        JSONObject lock = lock("LK000001");
        assertEquals(gateway.getString("id"), lock.getString("gatewayId"));
        Intent rename = nextStarted(bind);
        assertStarted(EditLockNameActivity.class, rename);
        assertEquals(lock.getString("lockId"), rename.getStringExtra("lockId"));
        assertTrue(bind.isFinishing());
    }

    @Test
    public void myGatewaysOpenTheirLocksRenameUnbindAndReloadOn111() throws Exception {
        JSONObject user = login("13800000021");
        JSONObject gateway = GatewayRoutes.addGateway(server, user, "GW000001");
        GatewayRoutes.bindLock(server, gateway, "LK000001");
        MyGateWayListActivity screen = start(MyGateWayListActivity.class);
        idle();
        // On this list the add button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.fab_add_gateway).getVisibility());
        assertEquals("已添加设备1(20)", text(row(screen, 0), R.id.tv_gate_binding));
        press(row(screen, 0), R.id.ll_gate);
        // Tapping a gateway opens its lock list with the gatewayId extra.
        assertEquals(gateway.getString("id"), nextStarted(screen).getStringExtra("gatewayId"));
        press(row(screen, 0), R.id.tv_rename);
        Intent rename = nextStarted(screen);
        assertStarted(EditGateNameActivity.class, rename);
        assertEquals("网关0001", rename.getStringExtra("GateName"));

        press(row(screen, 0), R.id.tv_delete);
        // Delete asks in a floating dialog before anything is removed.
        assertTrue(ShadowDialog.getLatestDialog().getWindow().isFloating());
        confirm();
        assertEquals("解绑成功", toast());
        assertTrue(server.gateways.isEmpty());
        // Unbinding the gateway also removes its bound lock from the server.
        assertTrue(server.locks.isEmpty());
        assertEquals(0, count(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_layout).getVisibility());

        GatewayRoutes.addGateway(server, user, "GW000002");
        // Posting code 111 reloads the list from the server, bringing in the gateway added after
        // the last load.
        EventBus.getDefault().post(new EventBusBean(111, ""));
        idle();
        assertEquals("网关0002", text(row(screen, 0), R.id.tv_gate_name));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void gatewayIsRenamedAndEmptyOrLongNamesRefused() throws Exception {
        JSONObject gateway = GatewayRoutes.addGateway(server, login("13800000021"), "GW000001");
        EditGateNameActivity screen = start(EditGateNameActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditGateNameActivity.class).putExtra("GateId", gateway.getString("id")).putExtra("GateName", "网关0001"));
        assertEquals("网关0001", text(screen, R.id.et_edit_name));
        // A name of spaces counts as empty.
        type(screen, R.id.et_edit_name, "  ");
        click(screen, R.id.tv_submit);
        assertEquals("网关名称不能为空", toast());
        // Nine Latin characters are refused as too long, while the four Chinese characters below
        // are accepted. Neither refusal changes the server or posts an event.
        type(screen, R.id.et_edit_name, "my gate 1");
        click(screen, R.id.tv_submit);
        assertEquals("网关名称过长", toast());
        assertEquals("网关0001", gateway.getString("name"));
        assertTrue(events.isEmpty());

        type(screen, R.id.et_edit_name, "客厅网关");
        click(screen, R.id.tv_submit);
        assertEquals("修改网关名称成功", toast());
        assertEquals("客厅网关", gateway.getString("name"));
        // The success event carries code 111 and the new name.
        assertEquals(111, events.get(0).getCode());
        assertEquals("客厅网关", events.get(0).getName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gatewayLocksAreListedUnboundAndTheEmptyViewFollowsTheList() throws Exception {
        JSONObject gateway = GatewayRoutes.addGateway(server, login("13800000021"), "GW000001");
        GateWayLockListActivity screen = start(GateWayLockListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GateWayLockListActivity.class).putExtra("gatewayId", gateway.getString("id")));
        idle();
        // With no locks, the empty view shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_layout).getVisibility());

        JSONObject key = GatewayRoutes.bindLock(server, gateway, "LK000001");
        // The refresh button reloads the list, which hides the empty view once a lock is bound.
        click(screen, R.id.tv_refash);
        assertEquals(View.GONE, screen.findViewById(R.id.empty_layout).getVisibility());
        assertEquals("门锁0001", text(row(screen, 0), R.id.tv_gate_name));
        // Each row shows the lock's name and battery level.
        assertEquals("电量100%", text(row(screen, 0), R.id.tv_gate_binding));

        // A long press asks to unbind. Confirming removes the lock on the server and empties the
        // list, which brings the empty view back.
        row(screen, 0).performLongClick();
        confirm();
        assertEquals("解绑成功", toast());
        assertNull(server.locks.get(key.getString("lockId")));
        assertEquals(0, count(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_layout).getVisibility());
    }
}
