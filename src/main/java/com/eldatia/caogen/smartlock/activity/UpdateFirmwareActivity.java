/*
 * Shows a lock's current firmware version and, when an upgrade is flagged, the newer version with
 * a confirm button. The lock comes in as the serialized KeyModel extra, and the target firmware is
 * read from it. Confirming sends lockId and the new version as request 1001. On success the new
 * version is posted as EVENT_FIRMWARE_SUCCESS on the default EventBus and the screen closes.
 */
package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.UpdateFimwareBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 固件升级：显示锁的当前版本和可升级的版本，确认后向服务器报告锁已升级
 */
public class UpdateFirmwareActivity extends BaseSwipeBackActivity {

    private KeyModel mKeyModel;
    private UpdateFimwareBean mFirmware;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        // The caller must supply the KeyModel extra, because it is used at once with no null
        // check.
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("KeyModel");
        mFirmware = mKeyModel.getFirmwareVo();
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.head_title)).setText("固件升级");
        ((TextView) findViewById(R.id.tv_lock_version)).setText("当前版本：" + mKeyModel.getLockVersion());
        TextView newVersion = (TextView) findViewById(R.id.tv_new_version);
        View update = findViewById(R.id.tv_update);
        //只有需要升级时才可确认升级
        if (mFirmware == null || !"2".equals(mKeyModel.getNeedUpgrade())) {
            // Reached for a missing firmware object or for any needUpgrade other than the string
            // "2", such as "1" or null. The button is hidden and gets no listener, so the click
            // handler only ever runs with mFirmware set.
            newVersion.setText("已是最新版本");
            update.setVisibility(View.GONE);
            return;
        }
        newVersion.setText("最新版本：" + mFirmware.getLockVersion());
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> map = new HashMap<>();
                map.put("lockId", mKeyModel.getLockId());
                map.put("lockVersion", mFirmware.getLockVersion());
                RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, Constants.UPDATE_VERSION_URL, map, null);
            }
        });
    }

    @Override
    public void onHandleMessage(Message msg) {
        // The base handler sees every message first, and the cases below add this screen's toasts.
        super.onHandleMessage(msg);
        switch (msg.what) {
            case -1:
                String failMessage = msg.obj.toString();
                if (TextUtils.isEmpty(failMessage))
                    ToastUtil.show("固件升级失败");
                else
                    ToastUtil.show(failMessage);
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case 1001:
                ToastUtil.show("固件升级成功");
                // mFirmware is non-null here, since request 1001 is sent only from that listener.
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_FIRMWARE_SUCCESS, mFirmware.getLockVersion()));
                finish();
                break;
        }
    }
}
