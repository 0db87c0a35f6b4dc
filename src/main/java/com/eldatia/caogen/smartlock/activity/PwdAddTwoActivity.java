/*
 * Second step of adding a keypad password key. It shows the name, password, type and, for a
 * time-limited key, the start and end times, all taken from the "keyModel" extra's keybordKeyVo.
 * Submitting sends these with the lock id to the server. On success it posts EVENT_ADD_PWD_KEY and
 * closes both this screen and the first step.
 */
package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.bluetooth.model.KeybordBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 密码钥匙录入2
 * Shows the password key entered in step 1 (the "keyModel" extra's keybordKeyVo) and adds it to the
 * lock.
 */
public class PwdAddTwoActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private KeyModel mKeyModel;
    private KeybordBean mKeybordBean;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pwd_two);
        mContext = this;
        initView();
    }

    private void initView() {
        // The extra must carry a keybordKeyVo, since its fields are read right away.
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("keyModel");
        mKeybordBean = mKeyModel.getKeybordKeyVo();
        findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.head_title)).setText("密码信息确认");
        ((TextView) findViewById(R.id.tv_pwd_name)).setText(mKeybordBean.getNickName());
        ((TextView) findViewById(R.id.tv_pwd_password)).setText(mKeybordBean.getKeyPassword());
        TextView type = (TextView) findViewById(R.id.tv_pwd_type);
        // Key type "1" is permanent and "2" is time-limited; any other value, null included, is
        // shown as one-time.
        if ("1".equals(mKeybordBean.getKeyType())) {
            type.setText("永久");
        } else if ("2".equals(mKeybordBean.getKeyType())) {
            type.setText("时限");
            // The time row is shown only for a time-limited key; it stays hidden otherwise.
            findViewById(R.id.ll_select_time).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_key_start)).setText(mKeybordBean.getStartTime());
            ((TextView) findViewById(R.id.tv_key_end)).setText(mKeybordBean.getEndTime());
        } else {
            type.setText("一次性");
        }
        findViewById(R.id.tv_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // Every field is sent as given, including startTime and endTime for keys that are
                // not time-limited. Whatever values the bean holds, null included, go into the
                // map.
                Map<String, String> params = new HashMap<>();
                params.put("lockId", mKeyModel.getLockId());
                params.put("nickName", mKeybordBean.getNickName());
                params.put("keyPassword", mKeybordBean.getKeyPassword());
                params.put("keyType", mKeybordBean.getKeyType());
                params.put("startTime", mKeybordBean.getStartTime());
                params.put("endTime", mKeybordBean.getEndTime());
                // The reply comes back as 1001, or as -1 or -2 on failure.
                RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, Constants.ADD_PWD_KEY_URL, params, null);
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
                ToastUtil.show("添加成功");
                // The key's nickname travels as the event's name.
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_PWD_KEY, mKeybordBean.getNickName()));
                // Step 1 is closed too, so the user is back on the screen that started the adding.
                if (PwdAddActivity.mPwdAddActivity != null) {
                    PwdAddActivity.mPwdAddActivity.finish();
                }
                finish();
                break;
            case -1:
                // An empty server message falls back to the generic "添加失败".
                ToastUtil.show(TextUtils.isEmpty(msg.obj.toString()) ? "添加失败" : msg.obj.toString());
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
        }
    }
}
