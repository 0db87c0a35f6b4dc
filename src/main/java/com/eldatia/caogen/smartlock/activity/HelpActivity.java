/*
 * Shows the help screen from activity_help, titled 帮助, with the header's back button closing it.
 */
package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.R;

/**
 * 帮助
 */
public class HelpActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // mContext is set for later use in this class.
        mContext = this;
        ((TextView) findViewById(R.id.head_title)).setText("帮助");
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
