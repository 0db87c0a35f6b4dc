/*
 * Lists the keys issued for the lock named in the "lockId" intent extra and opens
 * PhoneSecondUserEditeActivity for a tapped key. The list request goes out at the end of initData
 * and again from onEventMainThread. Both replies arrive in onHandleMessage under code 1001, which
 * refills keyModels in place and refreshes the adapter. The edit screen posts EVENT_EDITE_KEY
 * after a successful save, which leads back here for a reload. Only the first page of 20 keys is
 * fetched.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.adapter.recyclerview.DividerItemDecoration;
import com.eldatia.caogen.smartlock.adapter.recyclerview.OnItemClickListener;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机用户列表
 */
public class PhoneUserListActivity extends BaseSwipeBackActivity {

    /**
     * Only the lock id is taken from the intent; it is sent with every list request.
     */
    private String lockId;
    private ImageView mBackBtn;
    private TextView mTitle;
    private RecyclerView mRecyclerView;

    private CommonAdapter<KeyModel> commonAdapter;
    /**
     * Shared with the adapter and indexed by the click handler. It must only be changed by
     * clearing and refilling it, followed by notifyDataSetChanged, so positions stay in step with
     * the rows.
     */
    private List<KeyModel> keyModels = new ArrayList<>();
    private String pageName = "手机用户列表";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_userlist);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        // Registered here and unregistered in onDestroy, so a 105 event (a key edited) reloads the
        // list even while this screen is not visible.
        EventBus.getDefault().register(this);
        initView();
        initData();

    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitle.setText("蓝牙用户管理");
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        commonAdapter = new CommonAdapter<KeyModel>(mContext, R.layout.item_phone_user, keyModels) {
            @Override
            public void convert(ViewHolder holder, KeyModel keyModel) {
                holder.setImageByUrl(R.id.iv_lock, keyModel.getUserImage());
                holder.setText(R.id.tv_key_name, keyModel.getUserName());
                // Type "1" and "2" have their own labels, and type "2" also joins its start and
                // end times into one string. Any other type shows the one-time label.
                if ("1".equals(keyModel.getKeyType())) {
                    holder.setText(R.id.tv_key_type, "永久性");
                } else if ("2".equals(keyModel.getKeyType())) {
                    holder.setText(R.id.tv_key_type, "时限" + keyModel.getStartTime() + "到" + keyModel.getEndTime());
                } else {
                    holder.setText(R.id.tv_key_type, "一次性");
                }

                // sendType "1" marks a level-one user; every other value, including null, shows
                // level two.
                if ("1".equals(keyModel.getSendType())) {
                    holder.setText(R.id.tv_key_status, "一级用户");
                } else {
                    holder.setText(R.id.tv_key_status, "二级用户");
                }

            }
        };
        mRecyclerView.setAdapter(commonAdapter);
        commonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup viewGroup, View view, Object o, int position) {
                // The position indexes keyModels, the list the adapter shows.
                startActivity(new Intent(mContext, PhoneSecondUserEditeActivity.class).putExtra("keyModel", keyModels.get(position)));
            }

            @Override
            public boolean onItemLongClick(ViewGroup viewGroup, View view, Object o, int i) {
                return false;
            }
        });

        // First load, page 1 with 20 entries for this lock. The same parameters are rebuilt in
        // onEventMainThread, so the two copies must change together.
        Map<String, String> map = new HashMap<>();
        map.put("lockId", lockId);
        map.put("pageIndex", "1");
        map.put("pageSize", "20");
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null,
                "https://lockservice.example/userKey/lock_onelevel_keys", map, null);
    }

    private void initView() {
        lockId = getIntent().getStringExtra("lockId");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_phone_list);
    }

    /**
     * Only code 105, posted when a key is edited, reloads. Other event codes are ignored.
     */
    public void onEventMainThread(EventBusBean event) {
        if (Constants.EVENT_EDITE_KEY == event.getCode()) {
            // Same request as the one in initData; its reply replaces the whole list.
            Map<String, String> map = new HashMap<>();
            map.put("lockId", lockId);
            map.put("pageIndex", "1");
            map.put("pageSize", "20");
            RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null,
                    "https://lockservice.example/userKey/lock_onelevel_keys", map, null);
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {

            // -1 shows the server's error text when there is one and a fallback toast otherwise;
            // -2 is for a failed connection.
            case -1:
                String errorMsg = msg.obj.toString();
                if (TextUtils.isEmpty(errorMsg))
                    ToastUtil.show("钥匙发送失败");
                else
                    ToastUtil.show(errorMsg);
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            // Parsed as on the second-level list: resultData is JSON text holding a "dataList"
            // array. An empty body leaves the old rows on screen and only shows a toast.
            case 1001:
                String response = msg.obj.toString();
                if (!TextUtils.isEmpty(response)) {
                    BaseResultBean baseResultBean = JSON.parseObject(response, BaseResultBean.class);
                    JSONObject jsonObject = JSON.parseObject(baseResultBean.getResultData());
                    String dataList = jsonObject.getString("dataList");
                    keyModels.clear();
                    keyModels.addAll(JSON.parseArray(dataList, KeyModel.class));
                    commonAdapter.notifyDataSetChanged();
                } else
                    ToastUtil.show("暂无密码数据");
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate. Without it, EventBus would keep a reference to
        // the destroyed screen and still deliver events to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        // TCAgent page timing starts here and ends in onPause, using the same pageName for both
        // calls.
        super.onResume();
        TCAgent.onPageStart(mContext, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext, pageName);
    }
}
