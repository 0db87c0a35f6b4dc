/*
 * Shows the welcome layout; tapping the start view opens LoginActivity and finishes this screen,
 * so Back from the login screen does not return here.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eldatia.caogen.smartlock.R;

/**
 * 首次启动的欢迎页，进入登录
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mContext = this;
        findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, LoginActivity.class));
                finish();
            }
        });
    }
}
