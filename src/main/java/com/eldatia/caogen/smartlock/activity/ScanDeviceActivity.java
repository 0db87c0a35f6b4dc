/*
 * Scans a QR code and registers the decoded text with the server, either as a new gateway or, when
 * a "GateBean" extra is present, as a lock bound to that gateway. The camera and spotting run
 * between onStart and onStop, and the scan callback sends the request with code 1001 for a gateway
 * or 1002 for a lock. On success onHandleMessage posts an EVENT_ADD_GATELOCK event, opens the
 * naming screen for the new item with its id and name, and closes this one; on failure it shows a
 * toast and restarts spotting. A button can instead hand off to manual entry in the same mode.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.alibaba.fastjson.JSON;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.GateBean;
import com.eldatia.caogen.smartlock.model.GateLockBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫设备
 */
public class ScanDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener, QRCodeView.Delegate {

    private ZXingView mZXingView;
    private ImageView mOpenLight;
    /**
     * Tracks whether the flashlight is on; the icon shows the action the next tap performs.
     */
    private boolean isOpenLight = false;
    /**
     * Set only when the intent carries "GateBean"; stays null in gateway mode, where it is never
     * read.
     */
    private GateBean mGateBean;//网关的实体类

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        mContext = this;
        initView();
    }

    private void initView() {
        findViewById(R.id.head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.head_title)).setText("添加网关");

        mOpenLight = (ImageView) findViewById(R.id.iv_open_light);
        mOpenLight.setVisibility(View.VISIBLE);
        mOpenLight.setOnClickListener(this);
        findViewById(R.id.add_device_byhand).setOnClickListener(this);
        mZXingView = (ZXingView) findViewById(R.id.zxingview);
        // 设置扫码结果回调
        mZXingView.setDelegate(this);
        // The extra's presence selects lock mode for the title, the scan request and the
        // manual-entry hand-off alike.
        if (getIntent().hasExtra("GateBean")){
            mGateBean = (GateBean) getIntent().
                    getSerializableExtra("GateBean");
            ((TextView) findViewById(R.id.head_title)).setText("添加门锁");
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Without camera access the screen closes and returns early, so the camera is never
        // started.
        if (!AppUtils.isCameraCanUse()) {
            ToastUtil.show("请开启摄像头权限");
            finish();
            return;
        }
        // Spotting starts after the camera; onStop releases the camera, and the next onStart
        // restarts both.
        mZXingView.startCamera();
        mZXingView.startSpot();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mZXingView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mZXingView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.iv_open_light:
                // Each tap flips the light and swaps the icon, so the icon always offers the
                // opposite state.
                if (!isOpenLight) {
                    mZXingView.openFlashlight();
                    mOpenLight.setImageResource(R.drawable.icon_close_light);
                    isOpenLight = true;
                } else {
                    isOpenLight = false;
                    mOpenLight.setImageResource(R.drawable.icon_open_light);
                    mZXingView.closeFlashlight();
                }

                break;
            case R.id.add_device_byhand:
                // Proceeds only when AppUtils.isNotFastClick returns true.
                if (AppUtils.isNotFastClick()) {
                    // Forwards the same gateway so manual entry stays in lock mode; this scanner
                    // then finishes in either case.
                    if (getIntent().hasExtra("GateBean")){
                        startActivity(new Intent(mContext,AddDeviceByHandActivity.class)
                                .putExtra("GateBean",mGateBean));
                    }else {
                        startActivity(new Intent(mContext, AddDeviceByHandActivity.class));
                    }

                    finish();
                }
                break;

        }
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // The decoded text is sent as-is as the serial: as lockSn beside the gateway's sn in lock
        // mode, or as sn alone in gateway mode.
        if (getIntent().hasExtra("GateBean")){
            //添加门锁到网关
            Map<String, String> params = new HashMap<>();
            params.put("gatewaySn", mGateBean.getSn());
            params.put("lockSn", result);
            params.put("houseId","");
            RequestHandler.addRequestWithDialog(1, mContext,
                    mHandler, 1002, null,
                    "https://www.lock-cloud.example/gateway/bind", params,
                    null);
        }else {
            //添加网关进行网络请求
            Map<String, String> params = new HashMap<>();
            params.put("sn", result);
            RequestHandler.addRequestWithDialog(1, mContext,
                    mHandler, 1001, null,
                    "https://www.lock-cloud.example/gateway/add", params,
                    null);
        }

        // Vibrates for 200 ms. Detection stays off while the request is out, and a refused or
        // failed request restarts it so another code can be read.
        vibrate();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                // msg.obj is the reply JSON; its resultData string is parsed a second time into
                // the new gateway, whose id and name seed the naming screen.
                BaseResultBean baseResultBean = JSON.parseObject(msg.obj.toString(), BaseResultBean.class);
                ToastUtil.show("添加网关成功!");
                // Notifies EventBus subscribers of the addition before this screen closes.
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_GATELOCK,"网关锁"));
                final GateBean gateItemBean = JSON.parseObject(baseResultBean.getResultData(), GateBean.class);
                startActivity(new Intent(mContext, EditGateNameActivity.class)
                        .putExtra("GateId",gateItemBean.getId())
                        .putExtra("GateName",gateItemBean.getName()));
                // Finishing keeps the scanner off the back stack once the gateway exists.
                finish();

                break;
            case 1002:
                // Same two-step parse as 1001, but resultData becomes a GateLockBean whose lockId
                // and lockName go to the lock naming screen.
                final  String  result = msg.obj.toString();
                ToastUtil.show("添加设备成功!");
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_GATELOCK,"网关锁"));

                final BaseResultBean resultBean = JSON.parseObject(result, BaseResultBean.class);
                GateLockBean gateLockBean = JSON.parseObject(resultBean.getResultData(), GateLockBean.class);
                startActivity(new Intent(mContext, EditLockNameActivity.class)
                        .putExtra("lockId", gateLockBean.getLockId())
                        .putExtra("lockName",gateLockBean.getLockName()));
                finish();

                break;

            case -2:
                ToastUtil.show("网络连接失败");
                mZXingView.startSpot();
                break;

            case -1:
                // For -1, msg.obj carries the server's error text; an empty one is shown as a
                // connection failure instead.
                String errorMsg = msg.obj.toString();
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.show(errorMsg);
                }else {
                    ToastUtil.show("网络连接失败");
                }
                mZXingView.startSpot();
                break;
        }
    }
}
