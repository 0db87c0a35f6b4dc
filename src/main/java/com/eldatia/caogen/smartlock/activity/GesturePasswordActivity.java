/*
 * Runs the gesture pattern screen, which sets, edits, verifies or clears the pattern depending on
 * the LockMode passed under INTENT_SECONDACTIVITY_KEY. onCreate runs initView, which reads the
 * stored pin and configures CustomLockView, then initListener, then initData, which applies the
 * mode and reads the "isReset" extra. CustomLockView reports through onCompleteListener, and
 * getPassWordHint turns a finished pattern into hint text, navigation and, when setting or
 * editing, a server request. The 1001 reply to that request posts EVENT_EDIT_FINGER_PWD and closes
 * the screen. A lockout after too many wrong tries is kept as "pwd_error" in preferences, so it
 * outlasts the activity.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.gesturelibrary.view.CustomLockView;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Description 登录输入手势密码
 */

public class GesturePasswordActivity extends BaseActivity {
    private CustomLockView lvLock;
    private TextView tvHint;
    private TextView tvHello;
    private TextView tvForgetPwd;
    /**
     * True when the screen was opened after re-login to reset the pattern. A successful set then
     * leads on to MainActivity instead of only closing.
     */
    private boolean isReset = false;
    /**
     * Holds the pin as read in initView, before any drawing. updateGesturePassword sends it as
     * originGesturePassword next to the pin read at completion time.
     */
    private String originGesturePassword = "";
    private SharedPerefercesUtil mSharedPerefercesUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        // The call order matters: setLockMode, reached from initData, uses the views and
        // mSharedPerefercesUtil that initView creates.
        initView();
        initListener();
        initData();
    }

    public void initView() {
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        originGesturePassword = mSharedPerefercesUtil.getPin(mContext);
        lvLock = (CustomLockView) findViewById(R.id.lv_lock);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        tvHello = (TextView) findViewById(R.id.tv_hello);
        tvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
        // The skip button opens MainActivity only in reset flow; in every case it closes this
        // screen.
        findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isReset) {
                    startActivity(new Intent(mContext, MainActivity.class));
                }
                finish();
            }
        });
        tvHello.setText("你好，" + mSharedPerefercesUtil.getString("user_name", ""));
        tvForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting needs a fresh login: 登录 opens LoginActivity with isReset true and
                // closes this screen.
                new AlertDialog.Builder(mContext, -1)
                        .setTitle("温馨提示")
                        .setMessage("重置手势密码，需要重新登录")
                        .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(mContext, LoginActivity.class).putExtra("isReset", true));
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create().show();
            }
        });

        lvLock.setShow(true);
        // This allows 3 wrong tries, requires at least 4 dots, and saves the drawn pin under
        // PASS_KEY. The 3-try limit is set again in setLockMode.
        lvLock.setErrorNumber(3);
        lvLock.setPasswordMinLength(4);
        lvLock.setSavePin(true);
        lvLock.setSaveLockKey(Constants.PASS_KEY);
    }

    public void initListener() {
        lvLock.setOnCompleteListener(onCompleteListener);
    }

    public void initData() {
        // The Intent must carry a LockMode here; a missing extra gives null, and switching on a
        // null enum in setLockMode throws NullPointerException.
        setLockMode((LockMode) getIntent().getSerializableExtra(Constants.INTENT_SECONDACTIVITY_KEY));
        // Without the extra, isReset keeps its false default.
        if (getIntent().hasExtra("isReset")) {
            isReset = getIntent().getBooleanExtra("isReset", false);
        }
    }

    /**
     * 根据页面类型，设置相关数据
     *
     * @param lockMode    页面类型
     * @param defaultPin  设置默认的密码，用于修改密码，以及校验密码
     * @param defaultHint 提示文字，当前未使用
     */
    private void setLockMode(LockMode lockMode, String defaultPin, String defaultHint) {
        //设置锁屏类型
        lvLock.setMode(lockMode);

        //限制错误次数
        lvLock.setErrorNumber(3);
        //不清除旧的密码
        lvLock.setClearPasssword(false);

        // Each mode except SETTING_PASSWORD checks drawings against defaultPin and offers 忘记密码. A
        // saved pwd_error flag sets the remaining tries to 0, so a lockout survives a relaunch
        // until a new pattern is set, because the SETTING_PASSWORD branch of getPassWordHint
        // clears the flag.
        if (lockMode != LockMode.SETTING_PASSWORD) {
            tvHint.setText("请绘制已经设置过的密码");
            tvForgetPwd.setVisibility(View.VISIBLE);
            //如果不是设置密码，就设置一开始的密码，比较密码使用
            lvLock.setOldPassword(defaultPin);
            if (mSharedPerefercesUtil.getBloolean("pwd_error", false)) {
                lvLock.setErrorNumber(0);
                tvHint.setText("密码错误次数超过限制，不能再输入");
            }
        } else {
            tvHint.setText("请绘制解锁密码");
        }
    }


    // 初始化一个监听器
    CustomLockView.OnCompleteListener onCompleteListener = new CustomLockView.OnCompleteListener() {
        @Override
        public void onComplete(String password, int[] indexs) {
            // getPassWordHint does more than pick text: depending on the mode it also navigates,
            // finishes the activity or starts a request.
            tvHint.setText(getPassWordHint(indexs));
            Log.v("indexs", indexs.toString());
        }

        @Override
        public void onError(String etime) {
            //输入错误
            tvHint.setText("密码错误，还可以输入" + etime + "次");
        }

        @Override
        public void onPasswordIsShort(int minLength) {
            //设置密码，密码少于设置的密码长度
            tvHint.setText("密码不能少于" + minLength + "个点");

        }

        @Override
        public void onAginInputPassword(LockMode newMode, String newPassword, int[] indexs) {
            tvHint.setText("请再次输入密码");
            //第一次输入密码后，再次输入密码
        }

        @Override
        public void onInputNewPassword() {
            //输入新密码
            tvHint.setText("请输入新密码");

        }

        @Override
        public void onEnteredPasswordsDiffer() {
            //两次输入的密码不一致
            tvHint.setText("两次输入的密码不一致");

        }

        @Override
        public void onErrorNumberMany() {
            //错误次数超过限制后，回调
            tvHint.setText("密码错误次数超过限制，不能再输入");
            // This flag is read by setLockMode on the next launch, so the lock stays blocked.
            mSharedPerefercesUtil.saveParam("pwd_error", true);
        }


    };

    private String getPassWordHint(int[] indexs) {
        String hintText = null;
        switch (lvLock.getMode()) {
            // In reset flow MainActivity is started here, but this screen only finishes when the
            // 1001 reply to addGesturePassword arrives.
            case SETTING_PASSWORD://设置密码
                if (isReset) {
                    hintText = "密码重置成功";
                    startActivity(new Intent(mContext, MainActivity.class));
                } else {
                    hintText = "密码设置成功";
                }
                ToastUtil.show(hintText);
                // The pattern is marked as enabled and any earlier lockout is cleared before the
                // newly stored pin is uploaded.
                mSharedPerefercesUtil.saveParam("is_open_pwd", true);
                mSharedPerefercesUtil.saveParam("pwd_error", false);
                addGesturePassword(mSharedPerefercesUtil.getPin(mContext));
                break;
            // Verification makes no server request; a correct pattern goes straight to
            // MainActivity.
            case VERIFY_PASSWORD://校验密码
                hintText = "密码正确";
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
                break;
            case EDIT_PASSWORD://修改密码
                hintText = "密码修改成功";
                ToastUtil.show("密码修改成功");
                updateGesturePassword(mSharedPerefercesUtil.getPin(mContext));
                break;
            // Clearing only closes the screen; no preference is changed and no request is sent
            // here.
            case CLEAR_PASSWORD://清除密码
                hintText = "密码已经清除";
                ToastUtil.show("密码已经清除");
                finish();
                break;
        }

        return hintText;
    }


    /**
     * The setting and editing modes show the skip button. Each mode except SETTING_PASSWORD passes
     * the stored pin as the pattern to compare against.
     */
    private void setLockMode(LockMode lockMode) {
        switch (lockMode) {
            case SETTING_PASSWORD:
                findViewById(R.id.tv_next).setVisibility(View.VISIBLE);
                setLockMode(LockMode.SETTING_PASSWORD, null, "设置密码");
                break;
            case EDIT_PASSWORD:
                findViewById(R.id.tv_next).setVisibility(View.VISIBLE);
                setLockMode(LockMode.EDIT_PASSWORD, SharedPerefercesUtil.getPin(this), "修改密码");
                break;
            case VERIFY_PASSWORD:
                setLockMode(LockMode.VERIFY_PASSWORD, SharedPerefercesUtil.getPin(this), "验证密码");
                break;
            case CLEAR_PASSWORD:
                setLockMode(LockMode.CLEAR_PASSWORD, SharedPerefercesUtil.getPin(this), "清除密码");
                break;
            default:
                break;
        }
    }

    private void addGesturePassword(String gesturePassword) {
        Map<String, String> params = new HashMap<>();
        params.put("gesturePassword", gesturePassword);
        // The reply comes back as code 1001, the same code updateGesturePassword uses, so both get
        // the same success handling.
        RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, "https://www.smartlock.example/userInfo/addGesturePassword", params, null);
    }

    private void updateGesturePassword(String newGesturePassword) {
        Map<String, String> params = new HashMap<>();
        // The is_open_pwd flag is sent as "1" when true and "0" when false or never saved.
        params.put("isOpenGesturePassword", mSharedPerefercesUtil.getBloolean("is_open_pwd", false) ? "1" : "0");
        params.put("originGesturePassword", originGesturePassword);
        params.put("newGesturePassword", newGesturePassword);
        RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, "https://www.smartlock.example/userInfo/updateGesturePassword", params, null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 1001:
                // EVENT_EDIT_FINGER_PWD is posted so that EventBus subscribers learn of the
                // change, and then this screen closes.
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_EDIT_FINGER_PWD, ""));
                finish();
                break;
            case 1002:
                ToastUtil.show("修改手势密码成功");
                finish();
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case -1:
                // The server's message is shown when present; otherwise the text is 未知错误.
                String info = msg.obj.toString();
                if (!TextUtils.isEmpty(info)) {
                    ToastUtil.show(info);
                } else {
                    ToastUtil.show("未知错误");
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
