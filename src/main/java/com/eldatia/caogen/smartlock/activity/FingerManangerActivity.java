package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.R;

/**
 * Fingerprint user management screen. It shares the common header layout; only the back button is
 * handled in onClick.
 */
public class FingerManangerActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitle;
    private TextView mAddFinger;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_manger);
        initView();
        initData();
    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("指纹用户管理");
        // This screen has its own add entry, so the header's add button is hidden.
        findViewById(R.id.head_add).setVisibility(View.GONE);
        mBackBtn.setOnClickListener(this);
        mAddFinger.setOnClickListener(this);


    }

    private void initView() {
        mBackBtn= (ImageView) findViewById(R.id.head_back);
        mTitle= (TextView) findViewById(R.id.head_title);
        mAddFinger= (TextView) findViewById(R.id.tv_add_finger);
        mListView= (ListView) findViewById(R.id.lv_finger);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.head_back:
                finish();
                break;
        }
    }
}
