/*
 * Lists nearby Bluetooth LE devices named "Lock" and adds the tapped one as the user's lock on the
 * server. Scanning runs from onResume to onPause, but only once Bluetooth is on; if it is off, the
 * system enable prompt is shown, and a refusal closes the screen. Scan results reach the list
 * through runOnUiThread, so mDevices changes only on the main thread. A tap stops the scan and
 * sends the lock number and name. On success, the returned key's lock id and name open
 * EditLockNameActivity and this screen closes.
 */
package com.eldatia.caogen.smartlock.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.adapter.recyclerview.OnItemClickListener;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.RecycleViewDivider;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加蓝牙门锁：扫描附近名为 "Lock" 的门锁，选中一把后添加为自己的门锁，再去修改锁名称
 */
public class ClientActivity extends BaseSwipeBackActivity {
    /**
     * Request code for the system enable-Bluetooth prompt, checked in onActivityResult; it is
     * separate from the handler codes.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * The msg.what under which a successful add-lock reply reaches onHandleMessage.
     */
    private static final int ADD_LOCK = 1001;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Backs the adapter list, so it is changed in place and never replaced.
     */
    private List<BluetoothDevice> mDevices = new ArrayList<>();
    private CommonAdapter<BluetoothDevice> commonAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        mContext = this;
        initView();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // finish() does not end onCreate at once, so onResume and onPause also test for a null
        // adapter before touching it.
        if (mBluetoothAdapter == null) {
            ToastUtil.show("当前手机不支持蓝牙4.0");
            finish();
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.head_title)).setText("添加蓝牙门锁");
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_device);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL));
        commonAdapter = new CommonAdapter<BluetoothDevice>(mContext, R.layout.item_client_device, mDevices) {
            @Override
            public void convert(ViewHolder holder, BluetoothDevice device) {
                holder.setText(R.id.tv_device_name, device.getName());
                holder.setText(R.id.tv_device_address, device.getAddress());
            }
        };
        commonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object o, int position) {
                addLock((BluetoothDevice) o);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object o, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(commonAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBluetoothAdapter == null) {
            return;
        }
        // 蓝牙未打开时先请用户打开，打开后回到本页时再扫描
        if (!mBluetoothAdapter.isEnabled()) {
            // onActivityResult runs before the next onResume, so after the user accepts, onResume
            // sees Bluetooth on and starts the scan.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            // Starts again on every resume; onPause stops it, so no scan stays running while the
            // screen is hidden.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a refusal needs handling here; acceptance simply falls through to the scan in
        // onResume.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            ToastUtil.show("请打开蓝牙");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // 回调可能不在主线程，列表在主线程更新；门锁以设备名 "Lock" 识别，同一地址只列一次
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BluetoothDevice equality is by address, so a lock heard many times is listed
                    // once. Devices with another name, or with no name, are skipped.
                    if ("Lock".equals(device.getName()) && !mDevices.contains(device)) {
                        mDevices.add(device);
                        commonAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    private void addLock(BluetoothDevice device) {
        // Scanning stops once a lock is chosen, so the list no longer changes while the request is
        // out.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        Map<String, String> params = new HashMap<>();
        // 锁编号为去掉冒号的小写 MAC 地址，如 "AA:BB:CC:DD:EE:FF" 为 "aabbccddeeff"
        params.put("lockNumber", device.getAddress().replaceAll(":", "").toLowerCase());
        params.put("lockName", device.getName());
        // The reply comes back to onHandleMessage under ADD_LOCK, and failures come back under -1
        // or -2.
        RequestHandler.addRequestWithDialog(1, mContext, mHandler, ADD_LOCK, null,
                Constants.ELDATIA_ADD_LOCK, params, null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case ADD_LOCK:
                // resultData 为新锁上自己的管理员钥匙
                BaseResultBean baseResultBean = JSON.parseObject(msg.obj.toString(), BaseResultBean.class);
                // The lock id and lock name for the next screen come from this parsed key.
                KeyModel keyModel = JSON.parseObject(baseResultBean.getResultData(), KeyModel.class);
                ToastUtil.show("添加门锁成功");
                // Posted with an empty name; EventBus subscribers for EVENT_ADD_KEY get the notice
                // that a key was added.
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_KEY, ""));
                startActivity(new Intent(mContext, EditLockNameActivity.class)
                        .putExtra("lockId", keyModel.getLockId())
                        .putExtra("lockName", keyModel.getLockName()));
                // Closing here means Back from the rename screen does not return to the scan list.
                finish();
                break;
            // -1 carries the server's failure text; when it is empty, the generic network message
            // is shown instead.
            case -1:
                String failMessage = msg.obj.toString();
                if (TextUtils.isEmpty(failMessage)) {
                    ToastUtil.show("网络连接失败");
                } else {
                    ToastUtil.show(failMessage);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
        }
    }
}
