/*
 * Shows the add-device menu and routes each tap to the next screen. The header back button closes
 * this page, the gateway option opens GateWayListActivity, and the bluetooth option opens
 * ClientActivity.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.R;

/**
 * 添加设备页
 */
public class AddDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        // The base class does not set mContext, so it is assigned here before the click handler
        // uses it to build intents.
        mContext = this;
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.head_title)).setText("添加设备");
        findViewById(R.id.head_back).setOnClickListener(this);
        findViewById(R.id.tv_add_gateway).setOnClickListener(this);
        findViewById(R.id.tv_add_bluetooth).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A view id with no matching case falls to default and does nothing.
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_add_gateway:
                startActivity(new Intent(mContext,GateWayListActivity.class));
                break;
            case R.id.tv_add_bluetooth:
                startActivity(new Intent(mContext,ClientActivity.class));
                break;
            default:
                break;
        }
    }
}
