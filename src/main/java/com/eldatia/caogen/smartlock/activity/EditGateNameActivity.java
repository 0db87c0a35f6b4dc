/*
 * Lets the user rename a gateway whose id and current name arrive as the "GateId" and "GateName"
 * extras. initView reads the extras and fills the field, then initData wires the back and save
 * buttons; this order matters because initData uses the views initView looks up. Save validates
 * the text and posts an update request, and onHandleMessage shows the result, broadcasts the new
 * name and closes the page. The page is also registered with MyApplication and reports its start
 * and end to TCAgent.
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
import com.eldatia.caogen.smartlock.gesturelibrary.util.StringUtils;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改网关名字
 */
public class EditGateNameActivity extends BaseSwipeBackActivity {
    private TextView mTitle;
    private ImageView mBackBtn;
    private TextView mSaveText;

    private EditText mEditText;
    private String gateId;//网关id
    private String gateName;//网关名称
    /**
     * Used as the page label for both TCAgent calls, so the start and end events are paired under
     * the same name.
     */
    private String pageName = "修改网关名称";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gate_name);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
        initData();
    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("修改网关");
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
                // Only spaces are stripped for this emptiness check, so "   " is rejected, while
                // the unstripped text is what gets sent.
                if (TextUtils.isEmpty(mEditText.getText().toString().replaceAll(" ", ""))) {
                    ToastUtil.show("网关名称不能为空");
                    return;
                }
                // The length limit counts the original text, spaces included. " abcdefgh" is nine
                // characters and is rejected, while "abcdefgh" passes.
                if (mEditText.getText().toString().length() > 8) {
                    ToastUtil.show("网关名称过长");
                    return;
                }
                Map<String, String> map = new HashMap<>();
                // gateId holds the gateway id read from the "GateId" extra.
                map.put("id", gateId);
                map.put("name", mEditText.getText().toString());
                // The reply comes back into onHandleMessage as code 1001.
                RequestHandler.addRequestWithDialog(1, mContext, mHandler,
                        1001, null, "https://www.smartlock.example/gateway/updateGateway", map, null);
            }
        });

    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                String result = msg.obj.toString();
                if (!TextUtils.isEmpty(result)) {
                    ToastUtil.show("修改网关名称成功");
                    // The event reuses EVENT_ADD_GATELOCK with the new name as payload, so
                    // listeners of that constant are notified after both adding and renaming.
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_GATELOCK, mEditText.getText().toString()));
                    finish();
                } else {
                    ToastUtil.show("修改网关名称失败");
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

    private void initView() {
        gateId = getIntent().getStringExtra("GateId");
        gateName = getIntent().getStringExtra("GateName");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mEditText = (EditText) findViewById(R.id.et_edit_name);
        mSaveText = (TextView) findViewById(R.id.tv_submit);
        mEditText.setHint("输入网关名称");
        // With no GateName extra, the field stays empty and shows only the hint. Otherwise the
        // cursor is placed after the last character.
        if (!StringUtils.isEmpty(gateName)) {
            mEditText.setText(gateName);
            mEditText.setSelection(gateName.length());
        }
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
