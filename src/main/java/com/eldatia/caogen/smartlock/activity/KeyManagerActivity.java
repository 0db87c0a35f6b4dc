/*
 * Hub screen for one lock's key, reached with a serialized KeyModel under "keyModel". Each tapped
 * row opens a sub-screen (rename, send key, phone users, passwords, open history, fingerprints)
 * and passes it the pieces of the model that screen expects. onResume and onPause report page
 * start and end to TalkingData's TCAgent under a single page name.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;

/**
 * 钥匙管理界面
 */
public class KeyManagerActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitle;
    /**
     * Set in onCreate, before any click or lifecycle callback reads it.
     */
    private Context mContext;
    private TextView mEditKeyName;
    private TextView mSendKey;
    private TextView mOpenLockHistory;
    private TextView mPhoneManager;
    private TextView mFingerManager;
    private TextView mPwdManager;
    private KeyModel mKeyModel;
    /**
     * The same string is passed to onPageStart and onPageEnd; the two must match for a visit to be
     * paired.
     */
    private String pageName = "钥匙管理";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_manager);
        // Must be set before onResume, whose TCAgent call uses it.
        mContext = this;
        initView();
        initData();
    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(this);
        mTitle.setText("钥匙管理");
        mEditKeyName.setOnClickListener(this);
        mSendKey.setOnClickListener(this);
        mFingerManager.setOnClickListener(this);
        mOpenLockHistory.setOnClickListener(this);
        mPhoneManager.setOnClickListener(this);
        mPwdManager.setOnClickListener(this);
    }

    private void initView() {
        // Callers must pass "keyModel". Every handled click except back and fingerprints
        // dereferences it.
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("keyModel");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mEditKeyName = (TextView) findViewById(R.id.tv_edit_key_name);
        mSendKey = (TextView) findViewById(R.id.tv_send_key);
        mOpenLockHistory = (TextView) findViewById(R.id.tv_open_lock_history);
        mPhoneManager = (TextView) findViewById(R.id.tv_manager_phone);
        mFingerManager = (TextView) findViewById(R.id.tv_manager_finger);
        mPwdManager = (TextView) findViewById(R.id.tv_manager_pwd);
    }

    @Override
    public void onClick(View v) {
        // The extra keys ("lockId", "lockName", "LockId", "keyModel", "adminUserId") must match what
        // each target screen reads. The phone screen gets only the lock id, the edit-name screen the
        // lock id and name, while the password screen gets the lock id, admin id and whole model.
        switch (v.getId()) {
            case R.id.tv_edit_key_name:
                startActivity(new Intent(mContext, EditLockNameActivity.class).putExtra("lockId", mKeyModel.getLockId()).putExtra("lockName", mKeyModel.getLockName()));
                break;
            case R.id.tv_send_key:
                // SendKeyActivity receives the whole model under the lower-case key "keyModel".
                startActivity(new Intent(mContext, SendKeyActivity.class).putExtra("keyModel", mKeyModel));
                break;
            case R.id.tv_manager_phone:
                startActivity(new Intent(mContext, PhoneUserListActivity.class).putExtra("lockId", mKeyModel.getLockId()));
                break;
            case R.id.tv_manager_pwd:
                startActivity(new Intent(mContext, PwdManagerActivity.class).putExtra("lockId", mKeyModel.getLockId()).putExtra("adminUserId", mKeyModel.getAdminId()).putExtra("keyModel", mKeyModel));
                break;
            case R.id.tv_open_lock_history:
                // This target reads the lock id under "LockId" with a capital L, unlike the
                // "lockId" used by the rename, phone and password screens.
                startActivity(new Intent(mContext, OpenLockHistoryActivity.class).putExtra("LockId", mKeyModel.getLockId()));
                break;
            case R.id.tv_manager_finger:
                // FingerManangerActivity reads the model under "KeyModel" with a capital K, not
                // "keyModel".
                startActivity(new Intent(mContext, FingerManangerActivity.class).putExtra("KeyModel", mKeyModel));
                break;
            case R.id.head_back:
                finish();
                break;
        }
    }

    /**
     * Only delegates; this screen holds no registrations to release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pairs with onPause: each resume starts a page record that the next pause ends.
     */
    @Override
    protected void onResume() {
        super.onResume();
        /** 页面访问统计 **/
        TCAgent.onPageStart(mContext, pageName);
    }


    @Override
    protected void onPause() {
        super.onPause();
        /** 页面访问统计 **/
        TCAgent.onPageEnd(mContext, pageName);
    }
}
