/*
 * Lists every key the user holds, one row per KeyModel, showing the lock name and the role. The
 * list is fetched from the server on each onResume, so it refreshes whenever the user comes back
 * to this screen. Tapping a row opens KeyManagerActivity for an administrator key or
 * KeyDetilesActivity for any other key, passing the KeyModel as "keyModel". Rapid repeat taps are
 * filtered by AppUtils.isNotFastClick.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.adapter.recyclerview.OnItemClickListener;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.RecycleViewDivider;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 门锁列表：用户的所有钥匙；管理员钥匙（userLockId 为 "0"）进入钥匙管理，其他进入钥匙详情
 */
public class LockListActivity extends BaseSwipeBackActivity {
    /**
     * The same list instance is held by the adapter, so replies refill it in place instead of
     * replacing it.
     */
    private List<KeyModel> keyModels = new ArrayList<>();
    private CommonAdapter<KeyModel> commonAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_list);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        ((TextView) findViewById(R.id.head_title)).setText("门锁列表");
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_lock);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL));
        commonAdapter = new CommonAdapter<KeyModel>(mContext, R.layout.item_lock, keyModels) {
            @Override
            public void convert(ViewHolder holder, KeyModel keyModel) {
                holder.setText(R.id.tv_lock_name, keyModel.getLockName());
                // A userLockId of exactly "0" marks the administrator key; every other value, null
                // included, shows as an ordinary user.
                holder.setText(R.id.tv_key_role, "0".equals(keyModel.getUserLockId()) ? "管理员" : "普通用户");
            }
        };
        commonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object o, int position) {
                // Skips taps that AppUtils counts as too fast, so one quick double tap does not
                // open two screens.
                if (AppUtils.isNotFastClick()) {
                    KeyModel keyModel = (KeyModel) o;
                    // Uses the same "0" test as the row label, so the label and the screen opened
                    // always agree.
                    startActivity(new Intent(mContext, "0".equals(keyModel.getUserLockId()) ? KeyManagerActivity.class : KeyDetilesActivity.class)
                            .putExtra("keyModel", keyModel));
                }
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object o, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(commonAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so edits made on the key screens show up on return. The reply
        // comes back as 1001, or as -1 or -2 on failure.
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null, Constants.GET_ALL_KEYS, new HashMap<String, String>(), null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                // resultData is itself JSON; its "dataList" array holds the keys.
                String data = JSON.parseObject(msg.obj.toString(), BaseResultBean.class).getResultData();
                // Clearing first means a reply replaces the list rather than appending to it.
                keyModels.clear();
                keyModels.addAll(JSON.parseArray(JSON.parseObject(data).getString("dataList"), KeyModel.class));
                commonAdapter.notifyDataSetChanged();
                break;
            case -1:
                // An empty server message falls back to the network-failure text.
                ToastUtil.show(TextUtils.isEmpty(msg.obj.toString()) ? "网络连接失败" : msg.obj.toString());
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            default:
                break;
        }
    }
}
