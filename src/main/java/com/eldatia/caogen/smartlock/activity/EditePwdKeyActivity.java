/*
 * Edits the password of one keypad key passed in the "keybordBean" extra. The field starts with
 * the current password. Submitting sends the key id and the new text to the server. On success it
 * posts EVENT_EDITE_PWD_KEY carrying the new password and closes the screen.
 */
package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeybordBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码钥匙
 * Changes the password of the "keybordBean" extra's key.
 */
public class EditePwdKeyActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private KeybordBean mKeybordBean;
    private EditText mPwdText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edite_pwd_key);
        mContext = this;
        // The extra is required, since getKeyPassword is called on it a few lines below.
        mKeybordBean = (KeybordBean) getIntent().getSerializableExtra("keybordBean");
        findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.head_title)).setText("修改密码");
        mPwdText = (EditText) findViewById(R.id.et_edite_pwd);
        mPwdText.setText(mKeybordBean.getKeyPassword());
        findViewById(R.id.tv_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // Only an empty field is rejected; a password of spaces is sent as typed.
                if (TextUtils.isEmpty(mPwdText.getText().toString())) {
                    ToastUtil.show("钥匙密码不能为空");
                    break;
                }
                Map<String, String> params = new HashMap<>();
                params.put("keybordKeyId", mKeybordBean.getKeybordKeyId());
                params.put("keyPassword", mPwdText.getText().toString());
                // The reply comes back to onHandleMessage under 1001, and failures come back under
                // -1 or -2.
                RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, Constants.EDITE_PWD_KEY_URL, params, null);
                break;
            case R.id.head_back:
                finish();
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                ToastUtil.show("修改成功");
                // The new password travels as the event's name; KeyListFragment shows it.
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_EDITE_PWD_KEY, mPwdText.getText().toString()));
                finish();
                break;
            case -1:
                // An empty server message falls back to the generic "修改失败".
                ToastUtil.show(TextUtils.isEmpty(msg.obj.toString()) ? "修改失败" : msg.obj.toString());
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
        }
    }
}
