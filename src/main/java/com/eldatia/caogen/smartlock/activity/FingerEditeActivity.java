package com.eldatia.caogen.smartlock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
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
import com.eldatia.caogen.smartlock.model.FingerModel;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 指纹钥匙修改：改名或删除服务器上的指纹钥匙(extra "FingerModel")。成功后发出 107，
 * KeyListFragment 随之重新加载指纹列表。
 */
public class FingerEditeActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitle;
    private EditText mFingerName;
    private FingerModel mFingerModel;
    private String pageName = "指纹钥匙修改";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_edite);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
        initData();
    }

    private void initView() {
        mFingerModel = (FingerModel) getIntent().getSerializableExtra("FingerModel");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mFingerName = (EditText) findViewById(R.id.et_finger_name);
        mFingerName.setText(mFingerModel.getNickName());
    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("指纹管理");
        mBackBtn.setOnClickListener(this);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        findViewById(R.id.tv_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_submit:
                String name = mFingerName.getText().toString();
                if (TextUtils.isEmpty(name.replaceAll(" ", ""))) {
                    ToastUtil.show("指纹名称不能为空！");
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("fingerMarkKeyId", mFingerModel.getFingerMarkKeyId());
                map.put("nickName", name);
                RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, Constants.EDITE_FINGER_KEY_URL, map, null);
                break;
            case R.id.tv_delete:
                new AlertDialog.Builder(mContext).setTitle("温馨提示")
                        .setMessage("确定删除该指纹？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, String> map = new HashMap<>();
                                map.put("fingerMarkKeyId", mFingerModel.getFingerMarkKeyId());
                                RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1002, null, Constants.DELETE_FINGER_KEY_URL, map, null);
                            }
                        }).setNegativeButton("取消", null).create().show();
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case -1:
                String result = msg.obj.toString();
                ToastUtil.show(TextUtils.isEmpty(result) ? "操作失败" : result);
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case 1001:
                ToastUtil.show("修改成功");
                EventBus.getDefault().post(new EventBusBean(107, ""));
                finish();
                break;
            case 1002:
                ToastUtil.show("删除成功");
                EventBus.getDefault().post(new EventBusBean(107, ""));
                finish();
                break;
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
