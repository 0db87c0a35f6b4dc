/*
 * Runs a phone-number login with an SMS code. The send-code button checks the number and requests
 * a code. A successful send starts a 60-second countdown that disables the button. Submit checks
 * the number and code, then posts the login. Every response comes back through mHandler to
 * onHandleMessage, keyed by request code. A successful login saves the user into
 * SharedPerefercesUtil and opens either the gesture-password setup or MainActivity, then closes
 * this screen. The isReset intent extra and the stored uid choose which screen opens.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.igexin.sdk.PushManager;
import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.UserBean;
import com.eldatia.caogen.smartlock.utils.RegexUtil;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {
    private EditText mPhone;
    private EditText mPwd;
    private TextView mSubmit;
    private TextView mGetCodeText;
    private TextView mClauseText;
    /**
     * Request code for the login call, which onHandleMessage reads as msg.what; the SMS-code
     * request uses 1002.
     */
    private final int RESULT_LOGIN_INFO=1001;
    /**
     * Page name reported to TCAgent as a start/end pair in onResume and onPause.
     */
    private String pageName="登录";
    /**
     * True only when the launching intent carries isReset=true; onHandleMessage then checks
     * whether the same user logged back in.
     */
    private boolean isReset=false;
    private SharedPerefercesUtil sharedPerefercesUtil;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext=this;
        initView();
    }

    private void initView(){
        sharedPerefercesUtil=new SharedPerefercesUtil(mContext);
        // Without the extra the field keeps its false default, so a normal launch always takes the
        // MainActivity path.
        if(getIntent().hasExtra("isReset")){
            isReset=getIntent().getBooleanExtra("isReset",false);
        }
        mPhone = (EditText) findViewById(R.id.et_login_phone);
        mPwd = (EditText) findViewById(R.id.et_login_pwd);
        mSubmit = (TextView) findViewById(R.id.tv_submit);
        mGetCodeText = (TextView) findViewById(R.id.tv_send_code);
        mClauseText = (TextView) findViewById(R.id.tv_service_clause);
        mGetCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,String> params=new HashMap<>();
                // An invalid number only shows a toast; no request is sent and the countdown never
                // starts.
                if(!RegexUtil.isMobile(mPhone.getText().toString())){
                    ToastUtil.show("手机号码有误");
                }else{
                    params.put("mobile",mPhone.getText().toString());
                    // A successful reply arrives as what 1002, which starts the countdown;
                    // failures arrive as -1 or -2.
                    RequestHandler.addRequestWithDialog(0,mContext,mHandler,1002,null, "https://www.smartlock-api.example/sms/requestSmsCode",params,null);
                }

            }
        });

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,String> params=new HashMap<>();
                if(!RegexUtil.isMobile(mPhone.getText().toString())){
                    ToastUtil.show("手机号码有误");
                }else if (TextUtils.isEmpty(mPwd.getText().toString())||mPwd.getText().toString().length()<6){
                    ToastUtil.show("输入的验证码有误");
                }else {
                    params.put("mobile",mPhone.getText().toString());
                    params.put("smsCode",mPwd.getText().toString());
                    params.put("loginType","1");
                    // Sends the push client id so the server can reach this device, or an empty
                    // string when none is available yet.
                    params.put("deviceToken",TextUtils.isEmpty(PushManager.getInstance().getClientid(mContext))?"":PushManager.getInstance().getClientid(mContext));
                    RequestHandler.addRequestWithDialog(0,mContext,mHandler,RESULT_LOGIN_INFO,null,"https://www.smartlock-api.example/userInfo/login",params,null);
                }



            }
        });

        mClauseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, CauseActivity.class));
            }
        });
    }

    @Override
    public void onHandleMessage(Message msg) {
        // 1002 means the SMS code was sent, RESULT_LOGIN_INFO carries the login body, -1 carries a
        // server message in obj, and -2 is a plain network failure.
        switch (msg.what){
            case 1002:
                ToastUtil.show("验证码发送成功");
                // 60000 ms with 1000 ms ticks; each tick shows whole seconds left by integer
                // division, e.g. 59400 ms shows 59S. The button stays disabled until onFinish, so
                // a second send cannot start while the count runs.
                mGetCodeTimer = new GetCodeTimer(60000,1000);
                mGetCodeTimer.start();
                break;
            case RESULT_LOGIN_INFO:
                // An empty body is treated as a failed connection, and nothing is saved.
                String json=msg.obj.toString();
                if(TextUtils.isEmpty(json)){
                    ToastUtil.show("网络连接失败");
                }else {
                    BaseResultBean baseResultBean= JSON.parseObject(json,BaseResultBean.class);
                    // resultData is itself a JSON string, so it is parsed a second time into
                    // UserBean.
                    UserBean userBean=JSON.parseObject(baseResultBean.getResultData(),UserBean.class);
                    if(isReset){
                        // The stored uid is a long and is compared as a string. The default -1
                        // means that with no stored user this check does not match unless the
                        // server returns the id "-1".
                        if(userBean.getUserId().equals(sharedPerefercesUtil.getLong("uid",-1)+"")){
                            // The same user keeps the server's auto-lock flag, then goes to
                            // gesture setup in SETTING_PASSWORD mode with isReset passed on.
                            sharedPerefercesUtil.save(Long.parseLong(userBean.getUserId()),userBean.getToken(),userBean.getMobile(),userBean.getUserImage(),userBean.getUserName(),userBean.getIsAutomaticLock(),userBean.getIsOpenGesturePassword(),userBean.getGesturePassword());
                            startActivity(new Intent(mContext, GesturePasswordActivity.class).putExtra(Constants.INTENT_SECONDACTIVITY_KEY, LockMode.SETTING_PASSWORD).putExtra("isReset",true));
                            finish();
                        }else{
                            // A different user on reset is saved with auto-lock forced to "0", as
                            // on a normal login.
                            sharedPerefercesUtil.save(Long.parseLong(userBean.getUserId()),userBean.getToken(),userBean.getMobile(),userBean.getUserImage(),userBean.getUserName(),"0",userBean.getIsOpenGesturePassword(),userBean.getGesturePassword());
                            startActivity(new Intent(mContext,MainActivity.class));
                            finish();
                        }
                    }else{
                        sharedPerefercesUtil.save(Long.parseLong(userBean.getUserId()),userBean.getToken(),userBean.getMobile(),userBean.getUserImage(),userBean.getUserName(),"0",userBean.getIsOpenGesturePassword(),userBean.getGesturePassword());
                        startActivity(new Intent(mContext,MainActivity.class));
                        finish();
                    }
                }
                break;
            case -1:
                String msgStr=msg.obj.toString();
                if(TextUtils.isEmpty(msgStr)){
                    ToastUtil.show("网络连接失败");
                }else {
                    ToastUtil.show(msgStr);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            default:
                break;
        }
    }


    /**
     * Drives the send-code button's countdown label; it runs on the activity's views, so it must
     * be cancelled with the activity.
     */
    class GetCodeTimer extends CountDownTimer {

        public GetCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled again on every tick, which blocks repeat sends until onFinish re-enables
            // the button.
            mGetCodeText.setEnabled(false);
            mGetCodeText.setBackgroundResource(R.drawable.shape_login_getcode_gray);
            mGetCodeText.setText("倒计时"+millisUntilFinished / 1000 + "S");
        }

        @Override
        public void onFinish() {
            mGetCodeText.setEnabled(true);
            mGetCodeText.setBackgroundResource(R.drawable.shape_login_getcode);
            mGetCodeText.setText("发送验证码");
        }
    }

    /**
     * Null until the first successful code send; each later send replaces it with a new timer.
     */
    private GetCodeTimer mGetCodeTimer;

    @Override
    protected void onResume() {
        super.onResume();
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
        // Stops the countdown so no tick updates views after destruction; the null check covers
        // screens where no code was ever sent.
        if(mGetCodeTimer!=null){
            mGetCodeTimer.cancel();
        }
    }
}
