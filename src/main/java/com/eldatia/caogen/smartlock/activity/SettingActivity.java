/*
 * A settings screen that opens the help, about, feedback, firmware-update and safe-setting
 * screens, logs the user out, and switches automatic unlocking. The switch mirrors the
 * "is_auto_openlock" preference: a toggle opens a confirmation dialog, confirming calls
 * setIsAutomaticLock, and the 1002 reply stores the new value. A confirmed logout sends a request
 * whose 1001 reply clears all stored preferences and restarts at LoginActivity. Both error codes
 * set the switch back to the stored preference. All replies arrive through onHandleMessage on
 * mHandler.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置
 */
public class SettingActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private TextView mHelpText, mAboutText, mExitText, mFeedBack, mUpdateText, mGestureText;
    private SharedPerefercesUtil mSharedPerefercesUtil;
    private boolean isNotice = true;
    /**
     * Its checked state is kept equal to the stored "is_auto_openlock" except while a change is
     * waiting for confirmation or for the server.
     */
    private Switch mSwitchOpenLock;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        // initView sets the switch's initial state before attaching its listener, so opening the
        // screen shows no dialog.
        initView();

    }

    private void initView() {
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        mHelpText = (TextView) findViewById(R.id.tv_help);
        mAboutText = (TextView) findViewById(R.id.tv_about);
        mExitText = (TextView) findViewById(R.id.tv_exit);
        mFeedBack = (TextView) findViewById(R.id.tv_feedback);
        mUpdateText = (TextView) findViewById(R.id.tv_update);
        mGestureText=(TextView)findViewById(R.id.tv_gesture);
        mSwitchOpenLock=(Switch)findViewById(R.id.switch_openlock);
        mFeedBack.setOnClickListener(this);
        mHelpText.setOnClickListener(this);
        mAboutText.setOnClickListener(this);
        mExitText.setOnClickListener(this);
        mUpdateText.setOnClickListener(this);
        mGestureText.setOnClickListener(this);
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.head_title)).setText("设置");
        if(mSharedPerefercesUtil.getBloolean("is_auto_openlock",false)){
            mSwitchOpenLock.setChecked(true);
        }else{
            mSwitchOpenLock.setChecked(false);
        }
        // A toggle only asks for confirmation. The request goes out after "我知道了" is pressed, and
        // the local preference changes only when the 1002 reply arrives. Closing the dialog
        // otherwise, or a failed request, puts the switch back to the stored state, which asks
        // nothing.
        mSwitchOpenLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
               // This guard keeps programmatic resets silent. putBack and the error branches set
               // the switch to the stored value, so the new state equals the preference and the
               // listener returns here.
               if (isChecked == mSharedPerefercesUtil.getBloolean("is_auto_openlock", false)) {
                   return;
               }
               // Only a cancel (back key or touch outside) calls this; the positive button's
               // dismiss() does not, so a confirmed change keeps the new switch state.
               DialogInterface.OnCancelListener putBack = new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialogInterface) {
                       mSwitchOpenLock.setChecked(!isChecked);
                   }
               };
               if(isChecked) {
                   new AlertDialog.Builder(mContext, -1).setTitle("温馨提示").setMessage("您不需要在首页和门锁列表点击按钮，自动开锁").setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialogInterface, int i) {
                           // The switch stays checked while the request is pending; the 1002 case
                           // reads isChecked when the reply arrives.
                           setIsAutomaticLock("1");
                           dialogInterface.dismiss();
                       }
                   }).setOnCancelListener(putBack).create().show();
               }else{
                   new AlertDialog.Builder(mContext, -1).setTitle("温馨提示").setMessage("您需要在首页和门锁列表点击按钮，手动开锁").setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialogInterface, int i) {
                           setIsAutomaticLock("0");
                           dialogInterface.dismiss();
                       }
                   }).setOnCancelListener(putBack).create().show();
               }
            }
        });

    }

    /**
     * Sends an empty parameter map with first argument 0; the reply arrives as 1001.
     */
    private void Logout() {
        HashMap<String, String> requestParam = new HashMap<>();
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null, "https://api.smartlock.example/userInfo/logout", requestParam, null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case -1:
                String errorMsg = msg.obj.toString();
                if (TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.show("未知错误");
                } else {
                    ToastUtil.show(errorMsg);
                }
                // This reset also runs after a failed logout or another failed request. The switch
                // then already matches the preference, so the guard returns at once.
                mSwitchOpenLock.setChecked(mSharedPerefercesUtil.getBloolean("is_auto_openlock", false));
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                mSwitchOpenLock.setChecked(mSharedPerefercesUtil.getBloolean("is_auto_openlock", false));
                break;
            case 1001:
                // Removes every stored value, including the uid and "is_auto_openlock", not only
                // login data.
                mSharedPerefercesUtil.clear();
                // NEW_TASK with CLEAR_TASK drops the existing activities from the task, so back
                // from login cannot return to settings.
                Intent intent = new Intent(mContext, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case 1002:
                // The stored value follows the switch state at reply time. Only enabling posts
                // Constants.EVENT_ADD_KEY with an empty string.
                if(mSwitchOpenLock.isChecked()){
                    mSharedPerefercesUtil.saveParam("is_auto_openlock",true);
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_KEY,""));
                    ToastUtil.show("您已开启自动开锁");
                }else{
                    mSharedPerefercesUtil.saveParam("is_auto_openlock",false);
                    ToastUtil.show("您已关闭自动开锁");
                }
                break;

        }
    }

    /**
     * state is "1" from the enable dialog or "0" from the disable dialog; the reply comes back as
     * 1002.
     */
    private void setIsAutomaticLock(String state){
        Map<String,String> map=new HashMap<>();
        map.put("isAutomaticLock",state);
        RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1002, null, "https://api.smartlock.example/userInfo/setIsAutomaticLock", map, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_about:
                // Each navigation below starts only when AppUtils.isNotFastClick() returns true.
                if(AppUtils.isNotFastClick()){
                    startActivity(new Intent(mContext, AboutActivity.class));
                }
                break;
            case R.id.tv_help:
                if(AppUtils.isNotFastClick()){
                    startActivity(new Intent(mContext, HelpActivity.class));
                }
                break;
            case R.id.tv_feedback:
                if(AppUtils.isNotFastClick()){
                    startActivity(new Intent(mContext, FeedBackActivity.class));
                }
                break;
            case R.id.tv_update:
               if(AppUtils.isNotFastClick()){
                   startActivity(new Intent(mContext, UpadeFimwareListActivity.class));
               }
                break;
            case R.id.tv_gesture://安全设置
                if(AppUtils.isNotFastClick()){
                    startActivity(new Intent(mContext,SafeSettingActivity.class));
                }
                break;
            case R.id.tv_exit:
                // Logout runs only after "确定"; "取消" just dismisses.
                new AlertDialog.Builder(mContext, -2).setTitle("提示").setMessage("确定退出当前账号吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Logout();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
                break;
        }
    }

}
