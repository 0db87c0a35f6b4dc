/*
 * Shows the keys that one sender has shared for one lock, using the "lockId" and "sendUserId"
 * intent extras. getData sends the list request, and its reply reaches onHandleMessage under code
 * 1001. That handler replaces the contents of keyModels and refreshes the adapter and the empty
 * view. The list loads on create, again when the refresh label is tapped, and again whenever an
 * EVENT_EDITE_SEND_KEY event arrives. The EventBus registration made in onCreate is dropped in
 * onDestroy, and only the first page of 20 entries is ever requested.
 */
package com.eldatia.caogen.smartlock.activity;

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
 * 二级管理员管理列表的用户
 */
public class PhoneSecondUserListActivity extends BaseSwipeBackActivity {

    /**
     * Sent as senderId; together with lockId it decides whose shared keys are listed.
     */
    private String sendUserId;
    private String lockId;
    private ImageView mBackBtn;
    private TextView mTitle;
    private RecyclerView mRecyclerView;
    /**
     * Shown when the last reply held no keys and hidden otherwise; it is only updated after a
     * non-empty reply.
     */
    private View emptyView;
    private TextView mRefreshText;

    private CommonAdapter<KeyModel> commonAdapter;
    /**
     * Backing list handed to the adapter. It is cleared and refilled in place, so the adapter
     * keeps working on the same list object.
     */
    private List<KeyModel> keyModels = new ArrayList<>();
    private String pageName = "二级用户列表";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_userlist);
        MyApplication.getInstance().addActivity(this);
        mContext = this;

        // Registered before the first request and unregistered in onDestroy, so events reload the
        // list for the whole life of the screen.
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
        mTitle.setText("子用户");
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        commonAdapter = new CommonAdapter<KeyModel>(mContext, R.layout.item_tequan_user, keyModels) {
            @Override
            public void convert(ViewHolder holder, KeyModel keyModel) {
                // Every row is labeled as an ordinary user; only the status label varies.
                holder.setImageCircleByUrl(R.id.iv_lock, keyModel.getUserImage());
                holder.setText(R.id.tv_key_name, keyModel.getUserName());

                holder.setText(R.id.tv_key_type, "普通用户");
                // Status "1", "2" and "3" get their own labels; anything else, including null,
                // shows the not-yet-active label.
                if ("1".equals(keyModel.getKeyStatus())) {
                    holder.setText(R.id.tv_key_status, "可用");
                } else if ("2".equals(keyModel.getKeyStatus())) {
                    holder.setText(R.id.tv_key_status, "冻结");
                } else if ("3".equals(keyModel.getKeyStatus())) {
                    holder.setText(R.id.tv_key_status, "已过期");
                } else {
                    holder.setText(R.id.tv_key_status, "未生效");
                }

            }
        };
        mRecyclerView.setAdapter(commonAdapter);
        // Taps and long presses on rows do nothing; returning false leaves the long press
        // unhandled.
        commonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup viewGroup, View view, Object o, int i) {

            }

            @Override
            public boolean onItemLongClick(ViewGroup viewGroup, View view, Object o, int i) {
                return false;
            }
        });
        mRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
            }
        });
        getData();
    }

    /**
     * Always asks for page 1 with 20 entries, so a sender with more keys shows only the first 20.
     * Each reply replaces the whole list rather than adding to it.
     */
    private void getData() {
        Map<String, String> map = new HashMap<>();
        map.put("lockId", lockId);
        map.put("senderId", sendUserId);
        map.put("pageIndex", "1");
        map.put("pageSize", "20");
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null,
                "https://lockservice.example/userKey/second_share_keys", map, null);
    }

    private void initView() {
        lockId = getIntent().getStringExtra("lockId");
        sendUserId = getIntent().getStringExtra("sendUserId");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_phone_list);
        emptyView = findViewById(R.id.empty_layout);
        mRefreshText = (TextView) findViewById(R.id.tv_refash);
    }

    /**
     * Called by EventBus on the main thread; only EVENT_EDITE_SEND_KEY triggers a reload, and
     * other codes are ignored.
     */
    public void onEventMainThread(EventBusBean event) {
        if (Constants.EVENT_EDITE_SEND_KEY == event.getCode()) {
            getData();
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            // -1 shows the server's error text when there is one and a fallback toast otherwise.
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
            // The reply is a BaseResultBean whose resultData is itself JSON text holding a
            // "dataList" array of keys, so it is parsed twice. An empty body changes nothing and
            // shows no message.
            case 1001:
                String response = msg.obj.toString();
                if (!TextUtils.isEmpty(response)) {
                    BaseResultBean baseResultBean = JSON.parseObject(response, BaseResultBean.class);
                    JSONObject jsonObject = JSON.parseObject(baseResultBean.getResultData());
                    String dataList = jsonObject.getString("dataList");
                    keyModels.clear();
                    keyModels.addAll(JSON.parseArray(dataList, KeyModel.class));
                    commonAdapter.notifyDataSetChanged();
                    // For example, a reply with zero keys clears the list and shows emptyView; a
                    // reply with one key hides it.
                    if (keyModels.size() > 0)
                        emptyView.setVisibility(View.GONE);
                    else
                        emptyView.setVisibility(View.VISIBLE);
                }
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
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
