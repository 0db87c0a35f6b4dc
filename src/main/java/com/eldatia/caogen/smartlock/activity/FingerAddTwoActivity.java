/*
 * Runs the lock-side and server-side steps of enrolling one fingerprint key over Bluetooth LE. On
 * start it scans in repeating cycles for a device named "Lock" whose address, with colons removed
 * and lowercased, equals the key's lock number. It then binds BluetoothLeService to connect and,
 * once services are discovered, picks one characteristic for writes and notifications. Outgoing
 * commands are 'Z','D' frames with a command byte, often the 10-byte lock password, and a CRC16.
 * The lock's replies in mGattUpdateReceiver move the enrolment from ready (0x21) to success
 * (0x24), after which the fingerprint number goes to the server; a duplicate-user reply instead
 * pulls the lock's fingerprint list (0x30) and posts it to the server.
 */
package com.eldatia.caogen.smartlock.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.BluetoothLeService;
import com.eldatia.caogen.smartlock.bluetooth.SampleGattAttributes;
import com.eldatia.caogen.smartlock.bluetooth.common.Loading;
import com.eldatia.caogen.smartlock.bluetooth.common.MyCountDownTimer;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.bluetooth.share.CrcUtils;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.DateUtil;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class FingerAddTwoActivity extends BaseActivity {

    private  final static String TAG =  FingerAddTwoActivity.class.getSimpleName();

    private TextView mCancle;
    private TextView mNext;
    private TextView mNoticeOne;
    private TextView mNoticeTwo;
    private ImageView mNoticeImg;


    private String macAddress = "";
    private String lockPassword = ""; // KeyPassword
    private boolean addFingerRepeatFlg = false;
    /**
     * Only one search timer runs at a time: startSearchBle cancels the previous one before
     * creating another, and the scan callback and mBleStateReceiver cancel it when the lock is
     * found or Bluetooth goes off.
     */
    private MySearchTimer mySearchTimer;
    /**
     * Started when the lock is found and cancelled when services are discovered; if it runs out
     * first, its onFinish restarts the search, so a connection that stalls for 6 s is retried from
     * scanning.
     */
    private ConnectTimer connectTimer;

    private boolean isInAddClock = false;
    private boolean isInAddFingerPage = true;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Carries every GATT write; set in onServiceConnected and set back to null on disconnect or
     * after a failed service or sync check, so a write attempted while it is null throws and lands
     * in the caller's catch block.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Saved by the scan callback before binding so that onServiceConnected knows which device to
     * connect to.
     */
    private String mDeviceAddress = "";
    /**
     * Set true once a usable characteristic is found and false on disconnect.
     */
    private boolean isConnect;

    /**
     * Only the latest connection is kept: the scan callback unbinds the previous one before
     * replacing it, and the services-discovered branch rebinds it when the service reference is
     * gone.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Chosen by displayGattServices; every frame built in this class is written to it, and
     * notifications are enabled on it.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Holds the characteristics of the last service walked by displayGattServices.
     */
    private ArrayList<BluetoothGattCharacteristic> charas;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    private SharedPerefercesUtil mSharedPerefercesUtil;
    /**
     * Lock-side fingerprint number taken from the 0x24 success reply and sent to the server as
     * userLockId.
     */
    private String fingerNum;

    private boolean isOpenLock = false;

    private KeyModel mKeyModel;
    private String energy = "0";
    /**
     * Page name reported to TCAgent in onResume and onPause.
     */
    private String pageName = "录入指纹页面";
    /**
     * Time of the last accepted 0x24 reply, first set when the screen opens; 0x24 replies within 3
     * s of it are dropped.
     */
    private long currentTime;

    /**
     * Key type and validity range from the intent go into the 0x22 user-record frame and also into
     * the addFinger request.
     */
    private String keyType;
    private String keyName;
    private String mName;
    private String mStartTime;
    private String mEndTime;

    private byte[] byteActivePwd = new byte[5];
    private byte[] byteRandowPwd = new byte[10];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_first);
        MyApplication.getInstance().addActivity(this);
        mContext = this;

        // All set-up happens in initView, which reads the intent, wires the buttons and starts the
        // Bluetooth search.
        initView();

    }

    private void initView(){
        currentTime = DateUtil.millis();
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        // The intent must carry a KeyModel, because the next line reads its password and a missing
        // extra throws here.
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("KeyModel");
        // The password is copied into bytes 6–15 of most frames, so it needs at least 10 bytes in
        // the platform charset.
        lockPassword = mKeyModel.getLockPassword();
        mName = getIntent().getStringExtra("name");
        mStartTime = getIntent().getStringExtra("startTime");
        mEndTime = getIntent().getStringExtra("endTime");
        keyType = getIntent().getStringExtra("keyType");

        mCancle = (TextView) findViewById(R.id.tv_cancle);
        mNext = (TextView) findViewById(R.id.tv_next);
        mNoticeOne = (TextView) findViewById(R.id.tv_notice_one);
        mNoticeTwo = (TextView) findViewById(R.id.tv_notice_two);
        mNoticeImg = (ImageView) findViewById(R.id.iv_notice);

        // The search starts before mBleStateReceiver is registered; when Bluetooth is off, that
        // receiver is what begins scanning once the delayed enable() takes effect.
        searchAndOpenLock();
        bleFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBleStateReceiver, bleFilter);


        mCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel asks for confirmation first; the same dialog guards the back key in
                // onKeyDown.
                new AlertDialog.Builder(mContext, -3).setTitle("温馨提示")
                        .setMessage("确定取消添加指纹？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton("点错了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).create().show();
            }
        });

        // Next stays hidden until the 1001 success reply shows it, so it only closes a finished
        // enrolment.
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mNext.setVisibility(View.GONE);

        // Random key name generated once per screen and sent as keyName by addFinger.
        keyName = AppUtils.get10Random();
    }

    /**
     * Registers the new key with the server once the lock reports 0x24; the result comes back to
     * onHandleMessage as 1001, and errors as -1 or -2.
     */
    private void addFinger(){
        Map<String,String> params = new HashMap<>();
        params.put("lockId",mKeyModel.getLockId());
        // A missing uid preference is sent as "0".
        params.put("userId",mSharedPerefercesUtil.getLong("uid",0)+"");
        params.put("keyName",keyName);
        params.put("nickName",mName);
        params.put("keyStatus","1");
        params.put("keyType",keyType);
        params.put("startTime",mStartTime);
        params.put("endTime",mEndTime);
        // Set by the 0x24 branch, which is the only place that calls addFinger.
        params.put("userLockId",fingerNum);
        RequestHandler.addRequestWithDialog(1,mContext,mHandler,1001,null,
                "https://api.smartlock-vendor.example/fingerMarkKey/addFingerMarkKey",params,null);
    }

    /**
     * Sends the lock's fingerprint records as one uppercase hex string, 48 characters per 24-byte
     * record, or an empty string when the lock reports none; the result arrives as 1002.
     */
    private void syncFinger(String fingerStr){
        Map<String,String> params = new HashMap<>();
        params.put("lockId",mKeyModel.getLockId());
        params.put("records",fingerStr);
        RequestHandler.addRequest(mContext,1,mHandler,1002,null,
                "https://api.smartlock-vendor.example/fingerMarkKey/syncFingerprint",params,null);
    }


    /**
     * Handles the results of addFinger (1001) and syncFinger (1002), plus the -1 request-error and
     * -2 network-error codes.
     */
    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what){
            case -1:    //请求异常
                // msg.obj must be non-null here, because toString() is called before the empty
                // check.
                String errMsg = msg.obj.toString();
                if(TextUtils.isEmpty(errMsg)){
                    ToastUtil.show("操作失败");
                }else{
                    ToastUtil.show(errMsg);
                }
                break;
            case -2:    //网络异常
                ToastUtil.show("网络连接失败");
                break;
            case 1001:
                String result = msg.obj.toString();
                // Any non-empty body counts as success; the screen then shows the finished state,
                // and the Next button takes the place of Cancel.
                if(!TextUtils.isEmpty(result)){
                    mNoticeOne.setText("完成");
                    mNoticeTwo.setText("添加指纹钥匙成功，您可用指纹开锁");
                    mNoticeImg.setImageResource(R.drawable.icon_finger_three);
                    mCancle.setVisibility(View.GONE);
                    mNext.setVisibility(View.VISIBLE);
                    // Posted on both server paths (1001 and 1002), so subscribers hear the same
                    // event after either an add or a sync.
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_FINGER,""));
                }else{
                    ToastUtil.show("添加指纹失败");
                }

                break;
            case 1002:
                //同步成功
                ToastUtil.show("数据同步成功");

                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_FINGER,""));
                // A successful sync closes the screen without registering a new key.
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * 查找并打开蓝牙
     **/
    protected void searchAndOpenLock() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Without an adapter the screen closes at once, and the return keeps later lines from
        // using the null adapter.
        if (mBluetoothAdapter == null) {
            ToastUtil.show("当前手机不支持蓝牙4.0");
            finish();
            return;
        }
        // This branch only requests enable() after 2 s and starts no scan itself; mBleStateReceiver
        // starts it once the adapter is on.
        if (!mBluetoothAdapter.isEnabled()) {
            // Both branches register mGattUpdateReceiver through timerTask before any connection
            // can start, so no GATT broadcast arrives before the receiver is in place.
            timerTask.run();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.enable();
                }
            }, 2000);
        } else {
            // With Bluetooth already on, scanning starts immediately.
            timerTask.run();
            startSearchBle();
        }

    }

    /**
     * Used only as a Runnable: run() is called directly on the main thread in searchAndOpenLock
     * and is not scheduled on a Timer.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    };

    private void startSearchBle() {
        // Cancelling first keeps only one search timer alive, since this is reached from onCreate,
        // onResume, mBleStateReceiver and both timers' onFinish.
        if (mySearchTimer != null) {
            mySearchTimer.cancel();
        }
        // Each call starts a fresh LE scan whose results go to mLeScanCallback.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // 4000 ms in total with 1000 ms ticks: a tick reported with 2500–3499 ms left stops the
        // scan, and onFinish calls this method again, so scanning repeats in cycles until the lock
        // is matched.
        mySearchTimer = new MySearchTimer(4000, 1000);
        mySearchTimer.start();
    }

    //添加指纹钥匙
    private void sendFingerReady() {
        try {
            // Outgoing frame layout: bytes 0–1 are 'Z','D' and byte 2 is the command (0x21 readies
            // enrolment). Byte 5 equals the number of payload bytes between the header and the
            // CRC, here 0x0A for the 10 password bytes at 6–15. The last two bytes hold the CRC,
            // giving 18 bytes.
            byte[] data = new byte[]{'Z', 'D', 0x21, 0x01, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] passwordByte = lockPassword.getBytes();
            // Copies exactly the first 10 password bytes; a shorter password throws
            // ArrayIndexOutOfBoundsException, which the catch reports with the same toast as a
            // failed write.
            for (int i = 0; i < 10; i++) {
                data[i + 6] = passwordByte[i];
            }
            // The CRC covers every byte before the two CRC slots, here bytes 0–15, and its two
            // result bytes fill the last two slots in the order CrcUtils returns them; every frame
            // builder below repeats these steps.
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            // A false return is only reported, and nothing here retries the write.
            boolean status = mBluetoothLeService.write(mNotifyCharacteristic, data);
            if (!status) {
                ToastUtil.show("锁通讯出错，请激活锁后重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("锁通讯出错，请激活锁后重试");
        }
    }
    /**
     * Reassembly buffer for a multi-packet 0x30 sync reply, sized 24 × records + 10 bytes when the
     * first packet arrives.
     */
    byte[] byteSyncFingerprintData;
    /**
     * True while a sync reply is being collected; further 0x30 headers are ignored until
     * synchronizeFingerprint clears it.
     */
    private boolean isSynchronize;
    //同步指纹命令
    private void sendFingerSynchronize() {
        try {
            // Same 18-byte password layout as the 0x21 frame, with command 0x30 asking the lock
            // for its fingerprint list.
            byte[] data = new byte[]{'Z', 'D', 0x30, 0x01, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] passwordByte = lockPassword.getBytes();
            for (int i = 0; i < 10; i++) {
                data[i + 6] = passwordByte[i];
            }
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            boolean status = mBluetoothLeService.write(mNotifyCharacteristic, data);
            if (!status) {
                ToastUtil.show("锁通讯出错，请激活锁后重试");
                // Hides the loading dialog that the 0x22 status-02 path opens while syncing.
                Loading.getLoading(mContext).hideLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("锁通讯出错，请激活锁后重试");
            Loading.getLoading(mContext).hideLoading();
        }
    }
    //指纹同步指令响应
    private void responseSynchronize() {
        try {
            // Eight-byte acknowledgement of a 0x29 packet: header, command, zero payload length,
            // then the CRC over the first six bytes.
            byte[] data = new byte[]{'Z', 'D', 0x29, 0x02, 0x00, 0x00, 0x00, 0x00};
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            boolean status = mBluetoothLeService.write(mNotifyCharacteristic, data);
            if (!status) {
                ToastUtil.show("锁通讯出错，请激活锁后重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("锁通讯出错，请激活锁后重试");
        }
    }


    // 取消录入指纹
    private void cancelFingerPrint(){
        try {
            // Same 18-byte password layout with command 0x25; the write result is not checked, and
            // an exception only prints a stack trace.
            byte[] data = new byte[]{'Z', 'D', 0x25, 0x01, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] passwordByte = lockPassword.getBytes();
            for (int i = 0; i < 10; i++) {
                data[i + 6] = passwordByte[i];
            }
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            mBluetoothLeService.write(mNotifyCharacteristic, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver compares actions against these same strings, so each must match exactly what
     * BluetoothLeService broadcasts.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_RSSI");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_RSSI");
        return intentFilter;
    }
    /**
     * Returns true once a characteristic has been chosen and notifications enabled on it; returns
     * false for a null list, for a last service with no characteristics, or on any exception.
     */
    private boolean displayGattServices(final List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return false;
        String uuid = null;

        try {
            ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
            ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();

            // Rebuilt on each call, so a reconnect does not keep characteristics from an earlier
            // connection.
            mGattCharacteristics = new ArrayList<>();

            for (BluetoothGattService gattService : gattServices) {
                HashMap<String, String> currentServiceData = new HashMap<>();
                uuid = gattService.getUuid().toString();
                currentServiceData.put("NAME", SampleGattAttributes.lookup(uuid, "service_UUID"));
                currentServiceData.put("UUID", uuid);
                gattServiceData.add(currentServiceData);
                ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                // Replaced for every service, so after the loop it holds only the last service's
                // characteristics.
                charas = new ArrayList<>();
                // Loops through available Characteristics
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    charas.add(gattCharacteristic);
                    HashMap<String, String> currentCharaData = new HashMap<>();
                    uuid = gattCharacteristic.getUuid().toString();
                    currentCharaData.put("NAME", SampleGattAttributes.lookup(uuid, "characteristic_UUID"));
                    currentCharaData.put("UUID", uuid);
                    gattCharacteristicGroupData.add(currentCharaData);
                }
                mGattCharacteristics.add(charas);
                gattCharacteristicData.add(gattCharacteristicGroupData);
            }
            // An empty last service leaves nothing to write to, and the caller then treats the
            // connection as failed and cycles Bluetooth.
            if (charas.size() <= 0)
                return false;
            // The last characteristic of the last service becomes the read, notify and write
            // target.
            final BluetoothGattCharacteristic characteristic = charas.get(charas.size() - 1);
            final int charaProp = characteristic.getProperties();
            // read mode
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                if (mNotifyCharacteristic != null) {
                    mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
                    mNotifyCharacteristic = null;
                }
                mBluetoothLeService.readCharacteristic(characteristic);
            }
            // notify mode
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                mNotifyCharacteristic = characteristic;
                mBluetoothLeService.setCharacteristicNotification(characteristic, true);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 蓝牙状态信息接收器
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connect and disconnect broadcasts only update bookkeeping; service discovery opens
            // the enrolment, and incoming lock data drives it step by step.
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e("a", "来了广播111");
                ToastUtil.show("蓝牙设备已连接");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.e("a", "蓝牙设备已断开");
                // The service is closed and stopped on disconnect; writes fail after this until a
                // new scan match binds it again.
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.close();
                    mBluetoothLeService.stopSelf();
                }
                mBluetoothLeService = null;

                isConnect = false;

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e("a", "来了广播333");
                // A discovery that arrives while the service reference is gone, or cannot
                // initialize, rebinds the last connection and returns; onServiceConnected then
                // connects again.
                if (mBluetoothLeService == null || !mBluetoothLeService.initialize()) {
                    if (mServiceConnection != null) {
                        Intent gattServiceIntent = new Intent(FingerAddTwoActivity.this, BluetoothLeService.class);
                        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                    Log.e("a", "mBluetoothLeService为空");
                    return;
                }
                boolean isOK = displayGattServices(mBluetoothLeService.getSupportedGattServices());
                // Discovery has finished, so the 6 s connect timer must not restart the search.
                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                // On failure Bluetooth is cycled: the adapter is disabled, isRestartBle suppresses
                // the "Bluetooth off" toast, and the enable() 1 s later lets mBleStateReceiver
                // start a new search.
                if (!isOK) {
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                        mBluetoothLeService.stopSelf();
                    }
                    mBluetoothLeService = null;
                    mBluetoothAdapter.disable();
                    isRestartBle = true;
                    ToastUtil.show("蓝牙连接故障，正在重启中");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothAdapter.enable();
                            isRestartBle = false;
                        }
                    }, 1000);
                    return;
                }
                isConnect = true;
                // The 0x21 ready frame goes out 200 ms after notifications are enabled, and the
                // lock's 0x21 reply starts the enrolment steps handled below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFingerReady();
                    }
                }, 200);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Each notification from the lock arrives here as a single packet.
                final byte[] info = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                Log.e("a", "来了广播4--->data:");
                try {
                    // A packet with the 'Z','D' header starts a frame; any other packet is treated
                    // as a continuation of a sync reply.
                    if (info[0] == 'Z' && info[1] == 'D') {
                        // Every headed frame except 0x30 and 0x04 is CRC-checked on its own: the
                        // CRC16 of all but the last two bytes must equal those two bytes. A 0x30
                        // reply with records is checked later over the reassembled buffer.
                        if (info[2] != 0x30 && info[2] != 0x04) {
                            int dataLength = info.length;
                            byte[] packageData = new byte[dataLength - 2];
                            for (int i = 0; i < packageData.length; i++) {
                                packageData[i] = info[i];
                            }
                            byte[] crcData = CrcUtils.crc16(packageData);
                            if (crcData[0] != info[info.length - 2] || crcData[1] != info[info.length - 1]) {
                                // The command byte prints as signed decimal, so 0x23 shows as
                                // [35].
                                ToastUtil.show("[" + info[2] + "] 数据丢失，请稍后重试");
                                return;
                            }
                        }
                    }else{
                        // A packet without the 'Z','D' header is a continuation of a 0x30 sync
                        // frame and goes at offset 20 × packets stored. For example, the third
                        // packet (nowReadTimes 2) starts at offset 40. It carries no command, so
                        // the command checks below are not reached.
                        int n = 20 * nowReadTimes;
                        for (int i = 0; i < info.length; i++) {
                            byteSyncFingerprintData[i+n] = info[i];
                        }

                        nowReadTimes++;
                        System.out.println("记录次数：" + nowReadTimes);
                        // Complete once the packet count worked out from the 0x30 header is
                        // reached.
                        if(nowReadTimes == readTimes){
                            StringBuffer fingStr = new StringBuffer("");
                            // Records start at offset 8 and take 24 bytes each; with 2 records
                            // this formats bytes 8–55 as 96 hex characters.
                            for (int i = 0; i < totalCount*24; i++) {
                                // 记录总字节数
                                fingStr.append(String.format("%02X", byteSyncFingerprintData[i + 8]));
                            }
                            // The CRC is checked over the whole buffer: for 2 records (58 bytes),
                            // bytes 0–55 are hashed and compared with bytes 56 and 57.
                            int dataLength = byteSyncFingerprintData.length;
                            byte[] packageData = new byte[dataLength - 2];
                            for (int i = 0; i < packageData.length; i++) {
                                packageData[i] = byteSyncFingerprintData[i];
                            }
                            byte[] crcData = CrcUtils.crc16(packageData);
                            if (crcData[0] != byteSyncFingerprintData[byteSyncFingerprintData.length - 2] || crcData[1] != byteSyncFingerprintData[byteSyncFingerprintData.length - 1]) {
                                // A failed check cycles Bluetooth in the same way as a failed
                                // service discovery, and no records are sent.
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                    mBluetoothLeService.stopSelf();
                                }
                                mBluetoothLeService = null;
                                mBluetoothAdapter.disable();
                                isRestartBle = true;
                                ToastUtil.show("蓝牙连接故障，正在重启中");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothAdapter.enable();
                                        isRestartBle = false;
                                    }
                                }, 1000);
                                return;
                            }
                            // The records go to the server, and the lock gets its 0x30
                            // acknowledgement, which also clears isSynchronize.
                            syncFinger(fingStr.toString());
                            synchronizeFingerprint();
                        }
                        return;
                    }
                    // 0x21 answers the ready frame: status 00 in byte 6 accepts the password, and
                    // the 0x22 user-record frame is sent at once; any other status is reported as
                    // a key mismatch.
                    if (info[2] == 0x21) {
                        String status = String.format("%02X", info[6]).toLowerCase();
                        if ("00".equals(status)) {
                            mNoticeOne.setText("录入指纹");
                            mNoticeTwo.setText("请将手指放在指纹窗口上，不要移开");
                            mNoticeImg.setImageResource(R.drawable.icon_finger_two);
                            ToastUtil.show("请将手指放在指纹窗口上，不要移开");
                            // keyNumber is fixed at "1", which the frame builder turns into byte
                            // 0x01.
                            addFingerprintOnAndroid(mKeyModel.getLockPassword(),keyType,"1",mStartTime,mEndTime,mName);
                        } else {
                            ToastUtil.show("钥匙不匹配");
                        }
                    } else if (info[2] == 0x22) {
                        addFingerRepeatFlg = true;
                        // 0x22 answers the user record: 02 (duplicate user) starts a sync, and 03
                        // (users full) closes the screen.
                        String status = String.format("%02X", info[6]).toLowerCase();
                        if ("00".equals(status)) {


                        } else if ("01".equals(status)) {
                            ToastUtil.show("请打开滑盖");

                        } else if ("02".equals(status)) {
                            ToastUtil.show("用户信息重复");
                            // The 0x30 request goes out at 100 ms and the loading dialog appears
                            // at 200 ms; the lock's answer is handled in the 0x30 branch below.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendFingerSynchronize();
                                }
                            }, 100);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Loading.getLoading(mContext).showLoading("数据不匹配，正在同步");
                                }
                            }, 200);

                        } else if ("03".equals(status)) {
                            ToastUtil.show("指纹用户已满");
                            finish();
                        } else if ("10".equals(status)) {
                            ToastUtil.show("钥匙不匹配");

                        }
                    } else if (info[2] == 0x23) {      //添加指纹
                        // f1–f3 ask for the first, second and last touch, f4 asks the user to lift
                        // the finger, and the low codes report errors.
                        String status = String.format("%02X", info[6]).toLowerCase();
                        if ("f1".equals(status)) {
                            ToastUtil.show("请将手指放在指纹窗口");
                        } else if ("f2".equals(status)) {
                            ToastUtil.show("请再次将手指放在指纹窗口");
                        } else if ("f3".equals(status)) {
                            ToastUtil.show("请最后一次将手指放在指纹窗口");
                        } else if ("f4".equals(status)) {
                            ToastUtil.show("请将手指移开");
                        } else if ("01".equals(status)) {
                            ToastUtil.show("指纹用户已满，请删除后再录");
                        } else if ("02".equals(status)) {
                            ToastUtil.show("指纹图像质量不好");
                        } else if ("03".equals(status)) {
                            ToastUtil.show("该指纹已存在，请更换手指重新录入");
                            // For 03 and 04 the enrolment restarts by resending the 0x21 ready
                            // frame after 200 ms, which leads back through the 0x21 and 0x22
                            // replies.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendFingerReady();
                                }
                            }, 200);
                        } else if ("04".equals(status)) {
                            ToastUtil.show("录入指纹失败,请重新录入");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendFingerReady();
                                }
                            }, 200);
                        }
                    } else if (info[2] == 0x24) {  //录入成功，3秒内的重复通知忽略
                        // currentTime starts at screen creation, so a 0x24 that arrives within 3 s
                        // of opening the screen is dropped as well.
                        if(DateUtil.millis() - currentTime < 3000)
                            return;
                        currentTime = DateUtil.millis();
                        // Byte 6 becomes a signed decimal string: 0x05 gives "5", and a byte above
                        // 0x7F gives a negative number.
                        fingerNum = info[6]+"";
                        Log.e("指纹编号",fingerNum);
                        ToastUtil.show("录入指纹成功");
                        // The 0x24 acknowledgement is written now, the 0x31 stop frame 200 ms
                        // later, and the server request goes out straight away.
                        addFingerprintSucess();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopFingerprintOnAndroid(lockPassword);
                            }
                        }, 200);
                        addFinger();

                    } else if (info[2] == 0x25) {
                        String status = String.format("%02X", info[6]).toLowerCase();
                        // Only status 41 is reported.
                        if ("41".equals(status)) {
                            ToastUtil.show("指纹录入已取消");
                        }
                    } else if (info[2] == 0x26) {  //删除指纹钥匙
                        String status = String.format("%02X", info[6]).toLowerCase();

                        if ("00".equals(status)) {


                        } else if ("01".equals(status)) {
                            // Status 01 for a delete (here) or a modify (0x28) starts a sync 300
                            // ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendFingerSynchronize();
                                }
                            }, 300);

                        } else if ("02".equals(status)) {
                            ToastUtil.show("指定的编号无效");

                        } else if ("03".equals(status)) {
                            ToastUtil.show("删除失败");
                        } else if ("10".equals(status)) {
                            ToastUtil.show("钥匙不匹配");

                        }
                    } else if (info[2] == 0x27) {  //清空指纹钥匙
                        // 00 means the clear succeeded; any other status is reported as a failure.
                        if (String.format("%02X", info[6]).toLowerCase().equals("00")) {
                            ToastUtil.show("清空指纹成功");
                        } else
                            ToastUtil.show("清空指纹失败，请稍候重试");
                    } else if (info[2] == 0x28) {  //修改指纹钥匙
                        String status = String.format("%02X", info[6]).toLowerCase();
                        if ("00".equals(status)) {

                        } else if ("01".equals(status)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendFingerSynchronize();
                                }
                            }, 300);


                        } else if ("02".equals(status)) {
                            ToastUtil.show("指定的编号无效");

                        } else if ("03".equals(status)) {
                            ToastUtil.show("修改失败");


                        } else if ("10".equals(status)) {
                            ToastUtil.show("钥匙不匹配");

                        }
                    } else if (info[2] == 0x29) {  //同步指纹时数据交互
                        // A 0x29 packet is acknowledged at 100 ms and followed by a new 0x30 sync
                        // request at 200 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                responseSynchronize();
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendFingerSynchronize();
                            }
                        }, 200);
                    } else if (info[2] == 0x30) {
                        // While a sync is being collected, another 0x30 header is ignored so the
                        // buffer is not reset.
                        if(isSynchronize)
                            return;
                        byteCmd = info[2];
                        // Byte 6 holds the status and byte 7 the record count.
                        byte byteStatus = info[6];
                        Log.i("status",byteStatus + "状态");
                        if(byteStatus == 0x00) {  //status 无异常值
                            if(info[7] == 0){   //记录总条数
                                // With no records, the server gets an empty list and the lock its
                                // acknowledgement; isSynchronize is not set on this path.
                                syncFinger("");
                                synchronizeFingerprint();
                            }else{
                                isSynchronize = true;
                                // The total is 24 bytes per record plus 8 header bytes and 2 CRC
                                // bytes, so 2 records give 58 bytes.
                                int n = 24*info[7] + 10;
                                byteSyncFingerprintData = new byte[n];
                                totalCount = info[7];
                                // Integer division gives 58 / 20 = 2, and the remainder 18 adds
                                // one below, so 3 packets are expected.
                                readTimes = n / 20;
                                Log.e(TAG, "readTimes: "+readTimes );
                                if(n%20 >0){
                                    readTimes++;
                                }
                                nowReadTimes = 0;
                                // The header packet fills the buffer from offset 0; later packets
                                // go in at 20, 40 and so on.
                                for (int i = 0; i < info.length; i++) {
                                    byteSyncFingerprintData[20*nowReadTimes + i] = info[i];
                                }
                                nowReadTimes ++;
                            }
                        }else if(byteStatus == 0x10) {
                            ToastUtil.show("钥匙不匹配");
                        }else if(info[2] == 0x28){
                            ToastUtil.show("指纹用户同步完成");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.example.bluetooth.le.ACTION_RSSI".equals(action)) {
                Log.e("a", "来了广播5");
            }
        }
    };
    /**
     * Packets expected and packets received for the current sync reply; both are set by the 0x30
     * header.
     */
    int readTimes = 0;
    int nowReadTimes = 0;
    byte[] byteOpenRecordData = new byte[2410];
    /**
     * Record count from the 0x30 header, used to size the hex string.
     */
    int totalCount = 0;
    int byteCmd = 0;
    /**
     * Accepts only a device named "Lock" whose address, with colons removed and lowercased, equals
     * the key's lock number.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            // Matching and binding run on the UI thread, because the scan callback is not
            // guaranteed to arrive there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("Lock".equals(device.getName())) {
                        if (!mKeyModel.getLockNumber().equals(device.getAddress().replaceAll(":", "").toLowerCase())) {
                            return;
                        }
                        // A match stops the scan and its timer first, so no further result starts
                        // a second connection.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mySearchTimer.cancel();
                        // A signal below -100 dBm is refused; scanning has already been stopped at
                        // this point.
                        if (rssi < -100) {
                            ToastUtil.show("蓝牙信号不好");
                            return;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                        // Gives the connection 6 s to reach service discovery; its onTick does
                        // nothing.
                        connectTimer = new ConnectTimer(6000, 6000);
                        connectTimer.start();
                        mDeviceAddress = device.getAddress();
                        ToastUtil.show("开始连接蓝牙");
                        Log.e("a", "开始链接蓝牙");
                        // The connection bound when the lock was found before is released, since
                        // onDestroy unbinds only the last one.
                        if (mServiceConnection != null) {
                            unbindService(mServiceConnection);
                        }
                        // The connection takes the service from the local binder, initializes it
                        // and connects to mDeviceAddress; GATT results then come back as
                        // broadcasts to mGattUpdateReceiver.
                        mServiceConnection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName componentName,
                                                           IBinder service) {
                                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                                Log.e("a", "初始化蓝牙服务");
                                if (!mBluetoothLeService.initialize()) {
                                    ToastUtil.show("无法初始化蓝牙");
                                    finish();
                                }
                                mBluetoothLeService.connect(mDeviceAddress);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                mBluetoothLeService.disconnect();
                            }
                        };
                        Intent gattServiceIntent = new Intent(FingerAddTwoActivity.this, BluetoothLeService.class);
                        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            });
        }
    };

    private IntentFilter bleFilter;
    /**
     * True during the deliberate disable/enable cycle, so the "Bluetooth off" toast is not shown.
     */
    private boolean isRestartBle = false;
    /**
     * Reacts to adapter state changes registered in initView: any state in which the adapter is
     * not enabled stops scanning and the search timer, and the enabled state restarts the search.
     */
    BroadcastReceiver mBleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mBluetoothAdapter.isEnabled()) {
                if (!isRestartBle)
                    ToastUtil.show("蓝牙已关闭");
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
                if (mySearchTimer != null) {
                    mySearchTimer.cancel();
                }
            } else {
                ToastUtil.show("蓝牙已开启");
                startSearchBle();
            }
        }
    };



    @Override
    protected void onResume() {
        super.onResume();
        // pageName timing starts here and is ended by the matching onPageEnd in onPause.
        TCAgent.onPageStart(mContext, pageName);

        // The search restarts 500 ms after every resume, so returning to the screen rescans while
        // Bluetooth is on. The receivers stay registered from onCreate to onDestroy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    startSearchBle();
                }
            }
        }, 500);

    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext, pageName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only the latest connection; earlier ones were unbound by the scan callback when
        // they were replaced.
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        unregisterReceiver(mBleStateReceiver);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (mySearchTimer != null) {
            mySearchTimer.cancel();
        }

        if (mySearchTimer != null) {
            mySearchTimer.cancel();
        }

        sendBroadcast(new Intent("ACTION_STOP_SERVICE"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for the same confirmation as Cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(mContext, -3).setTitle("温馨提示")
                    .setMessage("确定取消添加指纹？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("点错了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            }).create().show();
            // Returning true consumes the key, so the screen stays open until the user confirms.
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }



    /**
     * 搜索蓝牙信号定时器
     **/
    class MySearchTimer extends MyCountDownTimer {
        public MySearchTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            startSearchBle();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Stops the scan on the tick reported with 2500–3499 ms left; onFinish then scans
            // again.
            if (millisUntilFinished >= 2500 && millisUntilFinished < 3500) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * 连接(锁)定时器
     **/
    class ConnectTimer extends MyCountDownTimer {
        public ConnectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // If connecting takes 6 s without service discovery, searching restarts 200 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSearchBle();
                }
            }, 200);

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    //保存录入指纹方法
    public void addFingerprintOnAndroid(String lockPassword, String keyType, String keyNumber, String systemTimeStr, String endTimeStr, String userNameStr) {
        // Builds and writes the 40-byte 0x22 user-record frame: password 6–15, key type 16, key
        // number 17, start time 18–22, end time 23–27, name 28–37, CRC 38–39. Does nothing but
        // show a toast while Bluetooth is off.
        if (!mBluetoothAdapter.isEnabled()) {
            ToastUtil.show("蓝牙未开启，请开启后重试！");
            return;
        }
        try {
            byte[] data = {'Z', 'D', 0x22, 0x01, 0x00, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] passwordByte = lockPassword.getBytes();
            for (int i = 0; i < 10; i++) {
                data[i + 6] = passwordByte[i];
            }
            // Key type "1" maps to 0x00, "2" to 0xFF, and anything else, null included, to 0x01.
            if ("1".equals(keyType)) {
                data[16] = 0;
            } else if ("2".equals(keyType)) {
                data[16] = -1;
            } else {
                data[16] = 1;
            }
            // Key numbers "1" to "9" become bytes 1 to 9; any other value, including "10" or null,
            // becomes 0x0A.
            if ("1".equals(keyNumber)) {
                data[17] = (byte) 0x01;
            } else if ("2".equals(keyNumber)) {
                data[17] = (byte) 0x02;
            } else if ("3".equals(keyNumber)) {
                data[17] = (byte) 0x03;
            } else if ("4".equals(keyNumber)) {
                data[17] = (byte) 0x04;
            } else if ("5".equals(keyNumber)) {
                data[17] = (byte) 0x05;
            } else if ("6".equals(keyNumber)) {
                data[17] = (byte) 0x06;
            } else if ("7".equals(keyNumber)) {
                data[17] = (byte) 0x07;
            } else if ("8".equals(keyNumber)) {
                data[17] = (byte) 0x08;
            } else if ("9".equals(keyNumber)) {
                data[17] = (byte) 0x09;
            } else {
                data[17] = (byte) 0x0A;
            }
            // The start-time placeholder text or an empty string leaves the start-time bytes at
            // zero.
            if (!"开始时间".equals(systemTimeStr) && !"".equals(systemTimeStr)) {
                // A string without a dash at index 2 is treated as having a four-digit year:
                // characters 2–9 keep the two-digit year, month and day, and "-00-00" appends two
                // zero fields, giving five.
                if(systemTimeStr.indexOf("-") != 2){
                    systemTimeStr = systemTimeStr.substring(2,10)+"-00-00";
                }
                String[] systemTime = systemTimeStr.split("-");
                if (systemTime.length > 0) {
                    for (int i = 0; i < systemTime.length; i++) {
                        // Each field becomes one byte from offset 18, so five fields fill 18–22; a
                        // non-numeric field throws into the catch.
                        data[i + 18] = (byte) Integer.parseInt(systemTime[i]);
                    }
                }
            }
            // The end time follows the same rules and is written from offset 23.
            if (!"结束时间".equals(endTimeStr) && !"".equals(endTimeStr)) {
                if(endTimeStr.indexOf("-") !=2){
                    endTimeStr = endTimeStr.substring(2,10)+"-00-00";
                }
                String[] endTime = endTimeStr.split("-");
                if (endTime.length > 0) {
                    for (int i = 0; i < endTime.length; i++) {
                        data[i + 23] = (byte) Integer.parseInt(endTime[i]);
                    }
                }
            }
            // The name is GBK-encoded and cut to 10 bytes, about five Chinese characters; a
            // shorter name leaves the remaining bytes at zero.
            byte[] keyUserNameArray = userNameStr.getBytes("GBK");
            for (int i = 0; i < 10; i++) {
                if (i >= keyUserNameArray.length) break;
                data[i + 28] = keyUserNameArray[i];
            }

            // CRC over bytes 0–37, stored in bytes 38 and 39.
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            boolean status = mBluetoothLeService.write(mNotifyCharacteristic, data);
            if (!status) {
                ToastUtil.show("锁通讯出错，请激活锁后重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("锁通讯出错，请激活锁后重试");
        }
    }


    //录入成功应答
    public void addFingerprintSucess() {
        addFingerRepeatFlg = true;
        try {
            // Acknowledges the lock's 0x24 success with a 9-byte frame whose single payload byte
            // (index 6) is zero; the write result is only logged.
            byte[] data = new byte[]{'Z', 'D', 0x24, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00};

            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            boolean status = mBluetoothLeService.write(mNotifyCharacteristic, data);

            if (status) {
                Log.e("成功", "chenggong");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("通讯出错");
        }
    }
    //同步指令
    public void synchronizeFingerprint() {
        addFingerRepeatFlg = true;
        try {
            // Eight-byte 0x30 acknowledgement with no payload; it differs from the sync request in
            // byte 3 (0x02) and in carrying no password.
            byte[] data = new byte[]{'Z', 'D', 0x30, 0x02, 0x00, 0x00, 0x00, 0x00};
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            boolean status = mBluetoothLeService.write(mNotifyCharacteristic, data);
            // Cleared after the write whether or not it succeeded, so the next 0x30 header starts
            // a new collection.
            isSynchronize = false;
            if (status) {
                Log.e("成功", "chenggong");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("通讯出错");
        }
    }
    //取消添加指纹方法
    public void cancelFingerprintOnAndroid(String lockPassword) {
        addFingerRepeatFlg = true;
        try {
            // Same 0x25 frame as cancelFingerPrint, except that the password comes from the
            // argument instead of the field.
            byte[] data = new byte[]{'Z', 'D', 0x25, 0x01, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] passwordByte = lockPassword.getBytes();
            for (int i = 0; i < 10; i++) {
                data[i + 6] = passwordByte[i];
            }
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            mBluetoothLeService.write(mNotifyCharacteristic, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //终止录入指纹方法
    public void stopFingerprintOnAndroid(String lockPassword) {
        addFingerRepeatFlg = true;
        try {
            // 0x31 stop frame in the 18-byte password layout, sent 200 ms after the 0x24
            // acknowledgement.
            byte[] data = new byte[]{'Z', 'D', 0x31, 0x01, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] passwordByte = lockPassword.getBytes();
            for (int i = 0; i < 10; i++) {
                data[i + 6] = passwordByte[i];
            }
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            mBluetoothLeService.write(mNotifyCharacteristic, data);
            Log.e("终止添加指纹", "终止添加指纹");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //删除指纹钥匙
    public void deleteFingerprintOnAndroid(String lockPassword, String keyId, String keyType, String keyNumber, String systemTimeStr, String endTimeStr, String userNameStr) {
        // Writes the frame from deleteFingerprintFrame; a non-numeric keyId or date field throws
        // inside it, and the exception is only printed.
        if (!mBluetoothAdapter.isEnabled()) {
            ToastUtil.show("蓝牙未开启，请开启后重试！");
            return;
        }
        try {
            byte[] data = deleteFingerprintFrame(lockPassword, keyId, keyType, keyNumber, systemTimeStr, endTimeStr, userNameStr);
            boolean status = mBluetoothLeService.write(mNotifyCharacteristic, data);
            if (!status) {
                ToastUtil.show("锁通讯出错，请激活锁后重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The 0x26 frame that deletes a fingerprint from the lock; FingerEditeActivity sends it too. */
    static byte[] deleteFingerprintFrame(String lockPassword, String keyId, String keyType, String keyNumber, String systemTimeStr, String endTimeStr, String userNameStr) throws Exception {
        // 41-byte layout: password 6–15, key id 16, key type 17, key number 18, start time 19–23,
        // end time 24–28, name 29–38, CRC 39–40; byte 5 is 0x21, the 33 payload bytes.
        byte[] data = new byte[]{'Z', 'D', 0x26, 0x01, 0x00, 0x21, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] passwordByte = lockPassword.getBytes();
        for (int i = 0; i < 10; i++) {
            data[i + 6] = passwordByte[i];
        }
        // The id is cast to one byte, so "200" is sent as 0xC8. A non-numeric id throws to the
        // caller.
        data[16] = (byte) Integer.parseInt(keyId);
        // Key type and key number map as in the 0x22 frame, each one byte later.
        if ("1".equals(keyType)) {
            data[17] = 0;
        } else if ("2".equals(keyType)) {
            data[17] = -1;
        } else {
            data[17] = 1;
        }
        if ("1".equals(keyNumber)) {
            data[18] = (byte) 0x01;
        } else if ("2".equals(keyNumber)) {
            data[18] = (byte) 0x02;
        } else if ("3".equals(keyNumber)) {
            data[18] = (byte) 0x03;
        } else if ("4".equals(keyNumber)) {
            data[18] = (byte) 0x04;
        } else if ("5".equals(keyNumber)) {
            data[18] = (byte) 0x05;
        } else if ("6".equals(keyNumber)) {
            data[18] = (byte) 0x06;
        } else if ("7".equals(keyNumber)) {
            data[18] = (byte) 0x07;
        } else if ("8".equals(keyNumber)) {
            data[18] = (byte) 0x08;
        } else if ("9".equals(keyNumber)) {
            data[18] = (byte) 0x09;
        } else {
            data[18] = (byte) 0x0A;
        }
        // Dates are split as given, without the four-digit-year trimming of the 0x22 frame, and
        // each field is cast to one byte.
        if (!"开始时间".equals(systemTimeStr) && !"".equals(systemTimeStr)) {
            String[] systemTime = systemTimeStr.split("-");
            if (systemTime.length > 0) {
                for (int i = 0; i < systemTime.length; i++) {
                    data[i + 19] = (byte) Integer.parseInt(systemTime[i]);
                }
            }
        }
        if (!"结束时间".equals(endTimeStr) && !"".equals(endTimeStr)) {
            String[] endTime = endTimeStr.split("-");
            if (endTime.length > 0) {
                for (int i = 0; i < endTime.length; i++) {
                    data[i + 24] = (byte) Integer.parseInt(endTime[i]);
                }
            }
        }
        // Unlike the 0x22 frame, the name is UTF-8 here, so the 10 bytes hold three Chinese
        // characters.
        byte[] keyUserNameArray = userNameStr.getBytes("UTF-8");
        for (int i = 0; i < 10; i++) {
            if (i >= keyUserNameArray.length) break;
            data[i + 29] = keyUserNameArray[i];
        }

        byte[] preData = new byte[data.length - 2];
        for (int i = 0; i < preData.length; i++) {
            preData[i] = data[i];
        }
        byte[] crcData = CrcUtils.crc16(preData);
        data[data.length - 2] = crcData[0];
        data[data.length - 1] = crcData[1];
        return data;
    }
    //清空指纹钥匙
    public void clearFingerprintOnAndroid() {
        try {
            if (!mBluetoothAdapter.isEnabled()) {
                ToastUtil.show("蓝牙未开启，请开启后重试！");
                return;
            }
            // Eight-byte frame with command 0x24, byte 3 set to 0x01 and a zero payload length;
            // only a false write is reported.
            byte[] data = new byte[]{'Z', 'D', 0x24, 0x01, 0x00, 0x00, 0x00, 0x00};
            byte[] preData = new byte[data.length - 2];
            for (int i = 0; i < preData.length; i++) {
                preData[i] = data[i];
            }
            byte[] crcData = CrcUtils.crc16(preData);
            data[data.length - 2] = crcData[0];
            data[data.length - 1] = crcData[1];
            boolean status = mBluetoothLeService.write(mNotifyCharacteristic, data);
            if (!status) {
                ToastUtil.show("锁通讯出错，请激活锁后重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
