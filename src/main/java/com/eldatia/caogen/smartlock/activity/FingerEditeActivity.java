/*
 * Renaming is a single server request. Deleting is a Bluetooth exchange with the lock followed by
 * a server request. deleteOnLock starts a scan and one 15-second give-up timer that covers the
 * whole exchange. mLeScanCallback binds BluetoothLeService for the matching device, and
 * mGattUpdateReceiver sends the password frame, then the delete frame, and reads the lock's
 * answers. mBluetoothLeService, mServiceConnection, mCharacteristic and mBleHandler are shared by
 * these steps, and stopBle resets them; stopBle is called on give-up, on a final lock answer and
 * in onDestroy. Server replies return to onHandleMessage as 1001 for a rename and 1002 for a
 * delete.
 */
package com.eldatia.caogen.smartlock.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.BluetoothLeService;
import com.eldatia.caogen.smartlock.bluetooth.common.Loading;
import com.eldatia.caogen.smartlock.bluetooth.share.CrcUtils;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.FingerModel;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 指纹钥匙修改：改名(服务器)或删除指纹钥匙(extra "FingerModel")。删除先经蓝牙连上 "macAddress" 的锁，
 * 以 "lockPassword" 通过 0x21 校验后写 0x26 帧删掉锁上该编号的指纹，锁答 00 才删除服务器上的记录。
 * 成功后发出 107，指纹列表随之重新加载。
 */
public class FingerEditeActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitle;
    private EditText mFingerName;
    private FingerModel mFingerModel;
    private String pageName = "指纹钥匙修改";
    private String lockPassword;
    private String macAddress;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattCharacteristic mCharacteristic;
    private ServiceConnection mServiceConnection;
    /**
     * Carries both the give-up timer and the delayed frame writes, so stopBle can cancel them all
     * at once.
     */
    private final Handler mBleHandler = new Handler();
    /** Ends the deletion when the lock is not found or does not answer in time; the server keeps the fingerprint. */
    private final Runnable mGiveUp = new Runnable() {
        @Override
        public void run() {
            stopBle();
            ToastUtil.show("锁通讯出错，请激活锁后重试");
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_edite);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
        initData();
        // The receiver stays registered for the screen's whole life and is unregistered in
        // onDestroy. Between exchanges, the null-service check in onReceive makes it ignore
        // broadcasts.
        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        registerReceiver(mGattUpdateReceiver, filter);
    }

    private void initView() {
        mFingerModel = (FingerModel) getIntent().getSerializableExtra("FingerModel");
        lockPassword = getIntent().getStringExtra("lockPassword");
        macAddress = getIntent().getStringExtra("macAddress");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mFingerName = (EditText) findViewById(R.id.et_finger_name);
        // The "FingerModel" extra is required: its nickname fills the field, and its ids and times
        // are used later.
        mFingerName.setText(mFingerModel.getNickName());
    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("指纹管理");
        mBackBtn.setOnClickListener(this);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        findViewById(R.id.tv_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_submit:
                String name = mFingerName.getText().toString();
                // Spaces are removed before the emptiness test, so a name made only of spaces is
                // rejected. A name that passes is still sent with its spaces.
                if (TextUtils.isEmpty(name.replaceAll(" ", ""))) {
                    ToastUtil.show("指纹名称不能为空！");
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("fingerMarkKeyId", mFingerModel.getFingerMarkKeyId());
                map.put("nickName", name);
                RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, Constants.EDITE_FINGER_KEY_URL, map, null);
                break;
            case R.id.tv_delete:
                new AlertDialog.Builder(mContext).setTitle("温馨提示")
                        .setMessage("确定删除该指纹？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion starts only after the user confirms; the server record
                                // is removed only after the lock agrees.
                                deleteOnLock();
                            }
                        }).setNegativeButton("取消", null).create().show();
                break;
        }
    }

    /** Looks for the lock; the deletion goes on in mLeScanCallback and mGattUpdateReceiver. */
    private void deleteOnLock() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is not turned on here; the user is asked to do it and try again.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            ToastUtil.show("蓝牙未开启，请开启后重试！");
            return;
        }
        Loading.getLoading(mContext).showLoading("正在删除指纹");
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // One timer for scan, connect and both frames. It is cancelled only by stopBle, so a lock
        // that answers slowly also ends in mGiveUp.
        mBleHandler.postDelayed(mGiveUp, 15000);
    }

    private void stopBle() {
        // Removes the pending give-up and any queued write, so neither runs after the exchange has
        // ended.
        mBleHandler.removeCallbacksAndMessages(null);
        Loading.getLoading(mContext).hideLoading();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            // Nulled so that a second stopBle, for example from onDestroy after a finished
            // exchange, does not unbind again.
            mServiceConnection = null;
            sendBroadcast(new Intent(BluetoothLeService.ACTION_STOP_SERVICE));
        }
        // With this null, mGattUpdateReceiver ignores any broadcasts still arriving.
        mBluetoothLeService = null;
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The lock number is the MAC address without colons, in lower case.
                    if (mServiceConnection != null || !device.getAddress().replaceAll(":", "").toLowerCase().equals(macAddress)) {
                        return;
                    }
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mServiceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName componentName, IBinder service) {
                            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                            // Connection starts only if the service initializes; otherwise nothing
                            // more happens until the give-up timer fires.
                            if (mBluetoothLeService.initialize()) {
                                mBluetoothLeService.connect(device.getAddress());
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName componentName) {
                            mBluetoothLeService = null;
                        }
                    };
                    // BIND_AUTO_CREATE starts the service if needed; the connect happens in
                    // onServiceConnected.
                    bindService(new Intent(mContext, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
                }
            });
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts while no service is bound here, such as after stopBle, are ignored.
            if (mBluetoothLeService == null) {
                return;
            }
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                // As in FingerAddTwoActivity, the last characteristic of the last service carries the frames.
                List<BluetoothGattService> services = mBluetoothLeService.getSupportedGattServices();
                // Assumes the lock offers at least one service with at least one characteristic.
                List<BluetoothGattCharacteristic> charas = services.get(services.size() - 1).getCharacteristics();
                mCharacteristic = charas.get(charas.size() - 1);
                mBluetoothLeService.setCharacteristicNotification(mCharacteristic, true);
                // The 18-byte frame: bytes 0 to 5 are the fixed header with command 0x21, and
                // bytes 6 to 15 are the first ten bytes of lockPassword, which must supply at
                // least ten. Bytes 16 and 17 hold the CRC-16 of bytes 0 to 15.
                byte[] ready = new byte[18];
                System.arraycopy(new byte[]{'Z', 'D', 0x21, 0x01, 0x00, 0x0A}, 0, ready, 0, 6);
                System.arraycopy(lockPassword.getBytes(), 0, ready, 6, 10);
                System.arraycopy(CrcUtils.crc16(Arrays.copyOf(ready, 16)), 0, ready, 16, 2);
                write(ready);
                return;
            }
            byte[] info = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
            // Answers shorter than 9 bytes, without the "ZD" header, or whose last two bytes
            // differ from the CRC-16 of the rest, are dropped; the give-up timer still runs.
            if (info == null || info.length < 9 || info[0] != 'Z' || info[1] != 'D'
                    || !Arrays.equals(CrcUtils.crc16(Arrays.copyOf(info, info.length - 2)), Arrays.copyOfRange(info, info.length - 2, info.length))) {
                return;
            }
            // Byte 2 is the command answered and byte 6 is its status. A successful password check
            // moves on to the delete frame.
            if (info[2] == 0x21 && info[6] == 0x00) {
                try {
                    write(FingerAddTwoActivity.deleteFingerprintFrame(lockPassword, mFingerModel.getUserLockId(), mFingerModel.getKeyType(), "1",
                            lockTime(mFingerModel.getStartTime()), lockTime(mFingerModel.getEndTime()), mFingerModel.getNickName()));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A frame that cannot be built ends the exchange like a timeout, and the
                    // server record stays.
                    mGiveUp.run();
                }
            } else if (info[2] == 0x21 || info[2] == 0x26) {
                stopBle();
                if (info[6] == 0x00) {
                    // Only a 00 answer to the delete frame reaches here, since a 00 answer to 0x21
                    // took the branch above.
                    Map<String, String> map = new HashMap<>();
                    map.put("fingerMarkKeyId", mFingerModel.getFingerMarkKeyId());
                    RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1002, null, Constants.DELETE_FINGER_KEY_URL, map, null);
                } else if (info[6] == 0x02) {
                    ToastUtil.show("指定的编号无效");
                } else if (info[6] == 0x03) {
                    ToastUtil.show("删除失败");
                } else if (info[6] == 0x10) {
                    ToastUtil.show("钥匙不匹配");
                }
            }
        }
    };

    /** Writes the frame 200 ms on, as the lock needs its writes apart. */
    private void write(final byte[] data) {
        // The write happens on the main thread 200 ms later. If by then the service is gone or the
        // write is refused, the exchange is given up.
        mBleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothLeService == null || !mBluetoothLeService.write(mCharacteristic, data)) {
                    mGiveUp.run();
                }
            }
        }, 200);
    }

    /** A "yyyy-MM-dd..." time as FingerAddTwoActivity put it on the lock, "yy-MM-dd-00-00"; "" for none. */
    private static String lockTime(String time) {
        // Takes characters 2 to 9, so the time needs at least ten characters; the century and any
        // time of day are dropped.
        return TextUtils.isEmpty(time) ? "" : time.substring(2, 10) + "-00-00";
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case -1:
                String result = msg.obj.toString();
                ToastUtil.show(TextUtils.isEmpty(result) ? "操作失败" : result);
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case 1001:
                ToastUtil.show("修改成功");
                // Both success cases post EVENT_ADD_FINGER with an empty name, so the fingerprint
                // list reloads after a rename or a delete.
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_FINGER, ""));
                finish();
                break;
            case 1002:
                ToastUtil.show("删除成功");
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_FINGER, ""));
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause under the same pageName, so the two must
        // stay paired.
        TCAgent.onPageStart(mContext, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext, pageName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running exchange so no timer, scan or binding outlives the screen. The
        // receiver is unregistered afterwards.
        stopBle();
        unregisterReceiver(mGattUpdateReceiver);
    }
}
