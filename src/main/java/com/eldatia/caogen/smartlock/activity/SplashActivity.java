/*
 * Launch screen that starts the push SDK and, after a 500 ms delay, sends the user to exactly one
 * next screen. On the very first launch it opens WelcomeActivity. After that, a stored uid leads
 * to gesture-password checking when "is_open_pwd" is set, or straight to MainActivity; with no uid
 * it opens LoginActivity. The splash always finishes itself after routing.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;

public class SplashActivity extends BaseActivity {
    private int currentCode=0;
    private ImageView mIvSplash;
    private Button mBtnSplash;
    private SharedPerefercesUtil sharedPerefercesUtil;

    /**
     * The what code of the delayed message that triggers enterHome.
     */
    private static final int ENTER_HOME = 1;

    /**
     * Built during field initialisation, so it runs on the thread that constructs the activity.
     */
    private Handler mNewHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ENTER_HOME:
                    enterHome();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mContext=this;
        initView();
        //  启用个推
        PushManager.getInstance().initialize(mContext);
        // enterHome runs about 500 ms after onCreate. initView has already created
        // sharedPerefercesUtil by then.
        mNewHandler.sendEmptyMessageDelayed(ENTER_HOME, 500); //延时500毫秒发送ENTER-HOME指令
    }

    private void enterHome(){
        // isFristLogin also writes the flag, so only the first call on an install goes to
        // WelcomeActivity, whether or not a user is logged in.
        if(isFristLogin()){
            startActivity(new Intent(SplashActivity.this,WelcomeActivity.class));
        }else{
            // -1 is the "no user" default here; any other stored uid counts as logged in.
            if(sharedPerefercesUtil.getLong("uid",-1)!=-1){
                if(sharedPerefercesUtil.getBloolean("is_open_pwd",false)){
                    Intent intent=new Intent(SplashActivity.this,GesturePasswordActivity.class);
                    // LockMode.VERIFY_PASSWORD is passed under
                    // Constants.INTENT_SECONDACTIVITY_KEY.
                    intent.putExtra(Constants.INTENT_SECONDACTIVITY_KEY,LockMode.VERIFY_PASSWORD);
                    startActivity(intent);
                }else{
                    startActivity(new Intent(SplashActivity.this,MainActivity.class));
                }
            }else {
                startActivity(new Intent(SplashActivity.this,LoginActivity.class));
            }
        }
        // Runs after every branch, so back from the next screen does not return to the splash.
        finish();
    }

    private void initView(){
        sharedPerefercesUtil = new SharedPerefercesUtil(this);
    }

    private boolean isFristLogin(){
        // Returns false once "isfrist_login" is true; otherwise it saves true and returns true.
        if(sharedPerefercesUtil.getBloolean("isfrist_login",false)){
            return false;
        }else{
            sharedPerefercesUtil.saveParam("isfrist_login",true);
            return true;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving within the first 500 ms cancels the pending enterHome.
        mNewHandler.removeMessages(ENTER_HOME);
    }

}
