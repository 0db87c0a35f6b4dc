/*
 * Takes a device serial typed by the user and registers it with the server in one of two modes,
 * chosen by the "GateBean" intent extra. Without the extra, the serial is added as a new gateway;
 * with it, the serial is bound as a lock under that gateway. The request goes through
 * RequestHandler with mHandler and a request code, and the reply comes back into onHandleMessage,
 * switched on that code. On success an EVENT_ADD_GATELOCK event is posted, the returned record is
 * parsed, and the matching rename page is opened with its id and name before this page closes.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.gesturelibrary.util.StringUtils;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.GateBean;
import com.eldatia.caogen.smartlock.model.GateLockBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class AddDeviceByHandActivity extends BaseSwipeBackActivity{
    private TextView mTitle;
    private EditText mEditText;
    /**
     * Set only when the GateBean extra is present, and read only when building the bind request
     * for gatewaySn.
     */
    private GateBean mGateBean;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_byhand);
        mContext = this;
        initView();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.head_title);
        mTitle.setText("添加网关");

        // The submit handler repeats this same hasExtra test, so the title, the request mode and
        // mGateBean always agree.
        if (getIntent().hasExtra("GateBean")){
            mGateBean = (GateBean) getIntent().getSerializableExtra("GateBean");
            mTitle.setText("添加网关锁");
        }

        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEditText = (EditText) findViewById(R.id.et_device_number);
        findViewById(R.id.tv_sumit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the field is empty, a toast is shown here and no request is sent.
                if (StringUtils.isEmpty(mEditText.getText().toString())){
                    ToastUtil.show("请输入正确的设备号");
                    return;
                }
                if (!getIntent().hasExtra("GateBean")){
                    Map<String , String> parms = new HashMap<>();
                    parms.put("sn" , mEditText.getText().toString());
                    parms.put("remark", "");
                    // Code 1001 tags the gateway-add reply so that onHandleMessage can tell it
                    // apart from the bind reply, which uses 1002.
                    RequestHandler.addRequestWithDialog(1, mContext, mHandler,
                            1001, null, "https://www.smartlock.example/gateway/add", parms, null);
                }else {
                    Map<String , String> parms = new HashMap<>();
                    // houseId is sent empty, and the gateway serial comes from the GateBean passed
                    // in by the caller.
                    parms.put("houseId", "");
                    parms.put("lockSn", mEditText.getText().toString());
                    parms.put("gatewaySn", mGateBean.getSn());
                    RequestHandler.addRequestWithDialog(1, mContext, mHandler,
                            1002, null, "https://www.smartlock.example/gateway/bind", parms, null);
                }
            }
        });

    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what){
            case 1001:
                // Any non-empty reply text counts as success. The payload is then read as a
                // BaseResultBean whose resultData holds the new gateway as JSON.
                String resultAdd = msg.obj.toString();
                if (!TextUtils.isEmpty(resultAdd)){
                    ToastUtil.show("添加网关成功");
                    // The event carries an empty string and is posted before the reply is parsed.
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_GATELOCK,""));
                    BaseResultBean baseResultBean = JSON.parseObject(resultAdd, BaseResultBean.class);
                    GateBean gateBean = JSON.parseObject(baseResultBean.getResultData(), GateBean.class);
                    // GateId and GateName are the keys EditGateNameActivity reads. Finishing
                    // afterwards leaves the rename page in place of this one.
                    startActivity(new Intent(mContext, EditGateNameActivity.class)
                    .putExtra("GateId",gateBean.getId())
                    .putExtra("GateName",gateBean.getName()));
                    finish();
                }else {
                    ToastUtil.show("添加网关失败");

                }
                break;
            case 1002:
                String resultBind = msg.obj.toString();
                if (!TextUtils.isEmpty(resultBind)){
                    ToastUtil.show("添加网关锁成功");
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_GATELOCK,""));
                    BaseResultBean baseResultBean = JSON.parseObject(resultBind, BaseResultBean.class);
                    GateLockBean gateLockBean = JSON.parseObject(baseResultBean.getResultData(), GateLockBean.class);
                    // lockId and lockName are the keys EditLockNameActivity reads. That page sets
                    // its cursor from lockName's length, so the reply is expected to carry a name.
                    startActivity(new Intent(mContext, EditLockNameActivity.class)
                            .putExtra("lockId",gateLockBean.getLockId())
                            .putExtra("lockName",gateLockBean.getLockName()));
                    finish();
                }else {
                    ToastUtil.show("添加网关锁失败");

                }
                break;
            // For -1, the message object's text is shown when it is non-empty, otherwise a generic
            // network-failure toast. For -2, the generic toast is always shown.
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
