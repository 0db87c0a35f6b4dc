/*
 * Shows the About screen: the header title is set, the back button closes the screen, and
 * tv_version shows "版本 " followed by the installed package's versionName.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.R;

/**
 * 关于我们：应用名称和版本
 */
public class AboutActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mContext = this;
        ((TextView) findViewById(R.id.head_title)).setText("关于我们");
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The lookup is for this app's own package name. If NameNotFoundException is still thrown,
        // only the stack trace is printed and tv_version keeps the text from the layout.
        try {
            ((TextView) findViewById(R.id.tv_version)).setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
