/*
 * Shows the details of a single key passed in as the "keyModel" extra and links to the screens
 * that act on it. onCreate binds the views in initView before initData fills them, because
 * initData writes into those fields. initData maps the key type code to a label, shows or hides
 * the keyboard password row, and wires buttons that forward the key or its ids to the
 * edit-password, send and user-list screens. onResume and onPause report page start and end to
 * TCAgent under the same page name.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;

/**
 * 功能描述:钥匙详情
 */

public class KeyDetilesActivity extends BaseSwipeBackActivity {

    private ImageView mBackBtn;
    private TextView mTitle;
    private TextView mLockName, mAdminName;
    private TextView mAdminPhone;
    private TextView mKeyLevel;
    private TextView mKeyType;
    private TextView mKeyStart;
    private TextView mKeyEnd;
    private TextView mPwdText;
    private TextView mEditText;
    private KeyModel mKeyModel;
    private LinearLayout mllPwd;
    private Button mSendBtn;
    private Button mUserBtn;
    /**
     * Name passed to both TCAgent calls; the start and end calls must use the same value to be
     * paired.
     */
    private String pageName = "普通用户钥匙详情";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_detiles);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
        initData();
    }

    private void initData() {
        // Read under the lowercase extra name "keyModel", unlike the lock detail and expired-key
        // screens, which use "KeyModel".
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("keyModel");
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("钥匙信息");
        //钥匙类型
        if ("1".equals(mKeyModel.getKeyType())) {
            //永久性钥匙
            mKeyType.setText("永久性");
        } else if ("2".equals(mKeyModel.getKeyType())) {
            //时限性钥匙
            mKeyType.setText("时限性");
        } else {
            //一次性钥匙
            mKeyType.setText("一次性");
        }
        //获取键盘密码
        if (mKeyModel.getKeybordKeyVo() != null) {
            // A keyboard password record shows its password and the edit link. Status "4" then
            // overrides both, hiding the link and showing the pending-activation text instead.
            mPwdText.setText(mKeyModel.getKeybordKeyVo().getKeyPassword());
            mEditText.setVisibility(View.VISIBLE);
            if ("4".equals(mKeyModel.getKeybordKeyVo().getKeyStatus())) {
                mEditText.setVisibility(View.GONE);
                mPwdText.setText("待激活");
            }
        } else {
            // Without a keyboard password record, the whole password row is hidden.
            mllPwd.setVisibility(View.GONE);
        }
        mKeyStart.setText(mKeyModel.getStartTime());
        mKeyEnd.setText(mKeyModel.getEndTime());
        mLockName.setText(mKeyModel.getLockName());
        mAdminName.setText(mKeyModel.getAdminName());
        mAdminPhone.setText(mKeyModel.getAdminPhone());
        //发送类型为1时显示分享按钮和用户列表按钮

        if ("1".equals(mKeyModel.getSendType())) {
            // Only send type "1" turns these buttons on; otherwise they keep the visibility the
            // layout gives them.
            mSendBtn.setVisibility(View.VISIBLE);
            mUserBtn.setVisibility(View.VISIBLE);
        }
        //编辑键盘密码
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor receives the keyboard password record itself, with isAdmin set to
                // false.
                startActivity(new Intent(mContext, EditePwdKeyActivity.class)
                        .putExtra("keybordBean", mKeyModel.getKeybordKeyVo()).putExtra("isAdmin", false));
            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The send screen gets the whole KeyModel under "keyModel".
                startActivity(new Intent(mContext, SendKeyTwoActivity.class)
                        .putExtra("keyModel", mKeyModel));
            }
        });
        mUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user list gets only the lock id and this key's user id, passed as the
                // sender.
                startActivity(new Intent(mContext, PhoneSecondUserListActivity.class)
                        .putExtra("lockId", mKeyModel.getLockId())
                        .putExtra("sendUserId", mKeyModel.getUserId()));
            }
        });
    }

    private void initView() {
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        //锁名称
        mLockName = (TextView) findViewById(R.id.tv_lock_name);
        //管理名称
        mAdminName = (TextView) findViewById(R.id.tv_lock_admin);
        //管理员电话
        mAdminPhone = (TextView) findViewById(R.id.tv_admin_phone);
        //钥匙级别
        mKeyLevel = (TextView) findViewById(R.id.tv_key_level);
        //钥匙类型
        mKeyType = (TextView) findViewById(R.id.tv_key_type);
        //有效期起始时间
        mKeyStart = (TextView) findViewById(R.id.tv_key_start);
        //有效期截至时间
        mKeyEnd = (TextView) findViewById(R.id.tv_key_end);
        //键盘密码
        mPwdText = (TextView) findViewById(R.id.tv_key_pwd);
        //键盘密码编辑按钮
        mEditText = (TextView) findViewById(R.id.tv_edite);

        mllPwd = (LinearLayout) findViewById(R.id.ll_pwd);
        //直接分享按钮
        mSendBtn = (Button) findViewById(R.id.btn_send_key);
        //用户列表按钮
        mUserBtn = (Button) findViewById(R.id.btn_key_list);
    }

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
}
