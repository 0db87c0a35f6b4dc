/*
 * Shows the user's avatar, name and phone from stored preferences, and opens the name editor when
 * the name is tapped. Views and the preferences helper are set up once in onCreate, while onResume
 * reads all three values again each time the screen comes to the front.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.ui.GlideCircleTransform;

/**
 * 个人信息：头像、名字和手机号（来自偏好），名字可修改
 */
public class UserDataActivity extends BaseSwipeBackActivity {
    private ImageView mHeadImg;
    private TextView mNameText, mPhoneText;
    private SharedPerefercesUtil sharedPerefercesUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        // Built here, before onResume reads from it.
        sharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        ((TextView) findViewById(R.id.head_title)).setText("个人信息");
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mHeadImg = (ImageView) findViewById(R.id.iv_head);
        mNameText = (TextView) findViewById(R.id.tv_name);
        mPhoneText = (TextView) findViewById(R.id.tv_phone);
        mNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor opens only when AppUtils.isNotFastClick() returns true.
                if (AppUtils.isNotFastClick()) {
                    startActivity(new Intent(mContext, EditeUserNameActivity.class));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 修改名字后回到这里时重新显示
        Glide.with(mContext).load(sharedPerefercesUtil.getString("user_photo", "")).centerCrop().placeholder(R.drawable.icon_default_avatar).transform(new GlideCircleTransform(mContext)).into(mHeadImg);
        // Name and phone are read with an empty-string default, so an unset value shows blank.
        mNameText.setText(sharedPerefercesUtil.getString("user_name", ""));
        mPhoneText.setText(sharedPerefercesUtil.getString("user_phone", ""));
    }
}
