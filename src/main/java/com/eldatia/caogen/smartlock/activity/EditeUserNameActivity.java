/*
 * Edits the user's display name. The field starts with the "user_name" value from
 * SharedPerefercesUtil, and save sends it to the server with the stored uid. A 1001 reply writes
 * the new name back to local storage and closes the page.
 */
package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class EditeUserNameActivity extends BaseSwipeBackActivity implements View.OnClickListener{

    private SharedPerefercesUtil mSharedPerefercesUtil;
    private EditText mNameEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edite_userdata);
        mContext = this;
        initView();
    }

    private void initView() {
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        findViewById(R.id.head_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.head_title)).setText("修改名字");
        findViewById(R.id.tv_save).setOnClickListener(this);
        mNameEdit = (EditText) findViewById(R.id.et_edite_data);
        // If no name is stored, the field falls back to "", and the cursor goes to the end of
        // whatever text was loaded.
        mNameEdit.setText(mSharedPerefercesUtil.getString("user_name",""));
        mNameEdit.setSelection(mNameEdit.getText().toString().length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_save:

                // Only spaces are removed for this check, so a blank or all-space name gets a
                // toast and no request.
                if (!TextUtils.isEmpty(mNameEdit.getText().toString().replaceAll(" ", ""))){
                    Map<String,String> map = new HashMap<>();
                    // The uid is stored as a long and sent as text; if none is stored, the default
                    // sends "0".
                    map.put("userId",""+mSharedPerefercesUtil.getLong("uid",0L));
                    map.put("userName",mNameEdit.getText().toString());
                    RequestHandler.addRequestWithDialog(1, mContext, mHandler,
                            1001, null, "https://www.smartlock.example/userInfo/updateUserInfo", map, null);
                }else {
                    ToastUtil.show("名字不能为空");
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        // The base implementation is empty, so this call does not change how the message is
        // handled.
        super.onHandleMessage(msg);
        switch (msg.what){
            case 1001:
                String result = msg.obj.toString();
                // Any 1001 reply updates the cached name from the field, so the next visit opens
                // with the saved value without asking the server.
                mSharedPerefercesUtil.saveParam("user_name",mNameEdit.getText().toString());
                ToastUtil.show("修改成功");
                finish();
                break;
            case -1:
                // For -1, the message object's text is shown if it is non-empty, otherwise a
                // generic toast; the page stays open in both failure cases.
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
}
