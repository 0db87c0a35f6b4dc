/*
 * Lets the user rename a lock identified by the "lockId" and "lockName" extras. initView reads
 * them and fills the field before initData wires the back and save buttons, which depend on those
 * views. Save checks the name and sends lockId with the new lockName to the server.
 * onHandleMessage then posts EVENT_EDITE_LOCK_NAME with the new name and closes the page. Each
 * visit is also reported to TCAgent under pageName.
 */
package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 编辑锁名
 */
public class EditLockNameActivity extends BaseSwipeBackActivity {
    private TextView mTitle;
    private ImageView mBackBtn;
    private EditText mEditText;
    private TextView mSaveText;
    private String LockId;//锁id
    private String LockName;//锁名称
    private String pageName = "修改锁名称";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lock_name);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
        initData();
    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("修改名字");
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSaveText.setText("保存");
        mSaveText.setVisibility(View.VISIBLE);
        mSaveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only spaces are stripped, so an all-space name is refused; any other text is
                // sent untouched.
                if (TextUtils.isEmpty(mEditText.getText().toString().replaceAll(" ", ""))) {
                    ToastUtil.show("锁昵称不能为空");
                    return;
                }
                // Names longer than eight characters are refused, counting spaces, so "lock 1234"
                // (nine characters) fails.
                if (mEditText.getText().toString().length() > 8) {
                    ToastUtil.show("锁昵称过长");
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("lockId", LockId);
                map.put("lockName", mEditText.getText().toString());
                RequestHandler.addRequestWithDialog(1, mContext, mHandler,
                        1001, null, "https://www.smartlock.example/lock/changeLockName", map, null);
            }
        });
    }

    private void initView() {
        LockId = getIntent().getStringExtra("lockId");
        LockName = getIntent().getStringExtra("lockName");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mEditText = (EditText) findViewById(R.id.et_edit_name);
        mSaveText = (TextView) findViewById(R.id.tv_submit);
        // Expects the lockName extra to be present, since its length positions the cursor after
        // the last character.
        mEditText.setText(LockName);
        mEditText.setSelection(LockName.length());
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Request code 1001 marks the rename reply; -1 and -2 are the failure codes.
        switch (msg.what) {
            case 1001:
                String result = msg.obj.toString();
                // An empty reply is treated as a failure, and the page stays open for another try.
                if (!TextUtils.isEmpty(result)) {
                    ToastUtil.show("修改锁昵称成功");
                    // The payload is read from the field when the reply arrives, giving listeners
                    // the name just saved.
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_EDITE_LOCK_NAME, mEditText.getText().toString()));
                    finish();
                } else {
                    ToastUtil.show("修改锁昵称失败");
                }
                break;
            case -1:
                String failMessage = msg.obj.toString();
                if (TextUtils.isEmpty(failMessage)) {
                    ToastUtil.show("网络连接失败");
                } else {
                    ToastUtil.show(failMessage);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same pageName, so each time the page becomes
        // visible counts as one view.
        TCAgent.onPageStart(mContext , pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext , pageName);
    }
}
