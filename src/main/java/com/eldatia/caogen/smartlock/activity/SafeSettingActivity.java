/*
 * Lets the user turn gesture-password login on or off and reach the screen that edits that
 * password. The switch starts from the stored "is_open_pwd" flag. Turning it on opens
 * GesturePasswordActivity to create a pattern when no PIN is stored yet; otherwise toggling sends
 * the stored PIN with an on/off flag to the server under request code 1001. The flag is saved only
 * when onHandleMessage gets that success code, and it takes its value from the switch at that
 * moment. An EventBus event can turn the switch back on, and onResume turns it off whenever the
 * saved flag is still false.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全设置
 */
public class SafeSettingActivity extends BaseSwipeBackActivity {

    /**
     * Gesture-login toggle; its checked state is what the success handler writes back to
     * preferences.
     */
    private Switch mSwitchOpenGesture;
    private TextView mEditGesture;
    /**
     * Instance used for the "is_open_pwd" flag; the stored PIN is read through the static getPin
     * instead.
     */
    private SharedPerefercesUtil mSharedPerefercesUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_setting);
        MyApplication.getInstance().addActivity(this);
        // Set before initView, which builds the preferences helper and the intents from mContext.
        mContext=this;
        // Registered here so onEventMainThread receives events while the screen exists; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        mSharedPerefercesUtil=new SharedPerefercesUtil(mContext);
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.head_title)).setText("安全设置");

        mSwitchOpenGesture = (Switch) findViewById(R.id.switch_open_gesture);
        mEditGesture = (TextView) findViewById(R.id.tv_edit_gesture);
        // The initial state is set before the listener is attached, so restoring it sends no
        // request.
        if (mSharedPerefercesUtil.getBloolean("is_open_pwd", false)) {
            mSwitchOpenGesture.setChecked(true);
        } else {
            mSwitchOpenGesture.setChecked(false);
        }
        mSwitchOpenGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    // With no PIN stored, turning the switch on first opens pattern creation
                    // instead of contacting the server, and the switch stays checked meanwhile.
                    if (TextUtils.isEmpty(SharedPerefercesUtil.getPin(mContext))){
                        startActivity(new Intent(mContext, GesturePasswordActivity.class)
                                .putExtra(Constants.INTENT_SECONDACTIVITY_KEY, LockMode.SETTING_PASSWORD));
                    }else {
                        //开启手势登陆
                        updateGesturePassword("1");
                    }

                }else{
                    // Turning off with no stored PIN sends nothing and leaves the saved flag
                    // unchanged.
                    if (!TextUtils.isEmpty(SharedPerefercesUtil.getPin(mContext))){
                        updateGesturePassword("0");
                    }

                }

            }
        });
        mEditGesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing needs an existing PIN; without one the user gets a toast and stays on
                // this screen.
                if (TextUtils.isEmpty(SharedPerefercesUtil.getPin(mContext))){
                    ToastUtil.show("请先设置手势密码");
                 return;
                }
                startActivity(new Intent(mContext, GesturePasswordActivity.class)
                        .putExtra(Constants.INTENT_SECONDACTIVITY_KEY, LockMode.EDIT_PASSWORD));
            }
        });
    }

    /**
     * isOpen is "1" to enable or "0" to disable; the reply arrives in onHandleMessage as what
     * 1001.
     */
    private void updateGesturePassword(String isOpen) {
        Map<String,String> map=new HashMap<>();
        map.put("isOpenGesturePassword",isOpen);
        // Both the origin and new fields carry the same stored PIN, so the pattern is unchanged
        // and only the on/off flag differs between calls.
        map.put("originGesturePassword",SharedPerefercesUtil.getPin(this));
        map.put("newGesturePassword",SharedPerefercesUtil.getPin(this));
        RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null,
                "https://www.lock-cloud.example/userInfo/updateGesturePassword", map, null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 1001:
                // The saved flag mirrors whatever the switch shows when the reply arrives, e.g. a
                // "0" request that succeeds while the switch is off stores false.
                if (mSwitchOpenGesture.isChecked()){
                    ToastUtil.show("你已开启手势密码");
                    mSharedPerefercesUtil.saveParam("is_open_pwd",true);
                }else {
                    ToastUtil.show("你已关闭手势密码");
                    mSharedPerefercesUtil.saveParam("is_open_pwd",false);

                }

                break;

            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case -1:
                // For -1, msg.obj holds the server's error text; an empty one falls back to a
                // generic message.
                String errorMsg = msg.obj.toString();
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.show(errorMsg);
                } else {
                    ToastUtil.show("未知错误");
                }
                break;
        }

    }
    /**
     * EventBus delivers this on the main thread; the edit code checks the switch, which fires the
     * change listener if it was off, and if a PIN is stored by then that sends the "1" request.
     */
    public void onEventMainThread(EventBusBean eventBusBean) {
        if (Constants.EVENT_EDIT_FINGER_PWD== eventBusBean.getCode()) {
            mSwitchOpenGesture.setChecked(true);

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the switch when the saved flag is false, e.g. after backing out of pattern
        // creation; a real change fires the listener, which sends "0" only if a PIN is stored.
        if (!mSharedPerefercesUtil.getBloolean("is_open_pwd", false)) {
            mSwitchOpenGesture.setChecked(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
