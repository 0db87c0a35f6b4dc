/*
 * Shows the locks attached to one gateway, whose id comes from the launching Intent's "gatewayId"
 * extra, and lets a long press unbind a lock after a confirmation dialog. onCreate builds the list
 * and then calls getData, whose reply comes back to onHandleMessage under code 1001; that handler
 * refills keyModels and shows or hides the empty view. A successful unbind (code 1002) and an
 * EVENT_ADD_GATELOCK event both call getData again, so the list is re-fetched from the server
 * rather than edited locally. The EventBus registration made in onCreate is undone in onDestroy.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.adapter.recyclerview.OnItemClickListener;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.gesturelibrary.util.StringUtils;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.RecycleViewDivider;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网关锁列表，长按可解绑
 */

public class GateWayLockListActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private RecyclerView mRecyclerView;
    private String gatewayId;
    private TextView mRefashText;
    private View emptyView;
    private CommonAdapter<KeyModel> commonAdapter;
    /**
     * The adapter renders rows from this list, onHandleMessage refills it, and the unbind dialog
     * reads lock ids from it.
     */
    private List<KeyModel> keyModels = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_lock_list);
        mContext = this;
        // Registering here lets onEventMainThread receive reload events for as long as the
        // activity exists; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // initView must run before getData, because it sets gatewayId from the Intent and getData
        // sends that id.
        initView();
        getData();
    }

    private void initView() {
        // Both the list query and the unbind request depend on this id.
        gatewayId = getIntent().getStringExtra("gatewayId");
        ((TextView) findViewById(R.id.head_title)).setText("网关锁列表");
        findViewById(R.id.head_back).setOnClickListener(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_gateway);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL));
        emptyView = findViewById(R.id.empty_layout);
        mRefashText = (TextView) findViewById(R.id.tv_refash);
        // The refresh text sends the same query again, for example after a network failure left
        // the list empty.
        mRefashText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
            }
        });
        commonAdapter = new CommonAdapter<KeyModel>(mContext, R.layout.item_gatelock_list, keyModels) {
            @Override
            public void convert(ViewHolder holder, KeyModel keyModel) {
                holder.setText(R.id.tv_gate_name, keyModel.getLockName());
                // For example, energy "85" shows as 电量85%, while an empty value shows 电量未获取.
                if (StringUtils.isEmpty(keyModel.getLockEnergy())) {
                    holder.setText(R.id.tv_gate_binding, "电量未获取");
                } else {
                    holder.setText(R.id.tv_gate_binding, "电量" + keyModel.getLockEnergy() + "%");
                }
            }
        };
        commonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object o, int position) {

            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object o, final int position) {
                // Nothing is sent unless 确定 is tapped; 取消 only closes the dialog.
                new AlertDialog.Builder(mContext, -1)
                        .setTitle("温馨提示")
                        .setMessage("确定解绑此网关锁")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The lock id is read from keyModels when 确定 is tapped, using the
                                // position captured at long-press time.
                                unBuidGateLock(gatewayId, keyModels.get(position).getLockId());
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                return false;
            }
        });
        mRecyclerView.setAdapter(commonAdapter);
    }

    /**
     * Only page 1 with up to 20 locks is requested, filtered by gatewayId. The other filters are
     * sent as empty strings. The reply is handled under code 1001.
     */
    private void getData() {
        Map<String, String> params = new HashMap<>();
        params.put("pageIndex", "1");//页码
        params.put("pageSize", "20");//显示的行数
        params.put("status", "");
        params.put("lockType", "");
        params.put("gatewayId", gatewayId);
        params.put("startTime", "");
        params.put("endTime", "");
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null, "https://www.smartlock.example/lock/queryLockByPage", params, null);
    }

    /**
     * Both ids go into the URL path and the params map stays empty. A success reply arrives as
     * code 1002.
     */
    private void unBuidGateLock(String gatewayId, String lockId) {
        Map<String, String> params = new HashMap<>();
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1002, null, "https://www.smartlock.example/gateway/unbind/" + gatewayId + "/lock/" + lockId, params, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_back:
                finish();
                break;
        }
    }

    /**
     * Replies are dispatched by msg.what: 1001 carries the lock list, 1002 a finished unbind, -2 a
     * network failure, and -1 an error whose text is in msg.obj.
     */
    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                BaseResultBean data = JSON.parseObject(msg.obj.toString(), BaseResultBean.class);
                // resultData is itself a JSON string. Its "dataList" field holds the lock array
                // that is parsed into KeyModel objects below.
                String dataList = JSON.parseObject(data.getResultData()).getString("dataList");
                // Clearing first makes each reload replace the list rather than append to it.
                // keyModels is changed in place and never reassigned, so the adapter keeps the
                // list object it was built with.
                keyModels.clear();
                keyModels.addAll(JSON.parseArray(dataList, KeyModel.class));
                commonAdapter.notifyDataSetChanged();
                // The empty view follows each reply: shown when it has no locks, hidden otherwise.
                if (keyModels.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case 1002:
                ToastUtil.show("解绑成功");
                // After an unbind the list is reloaded from the server, so the removed lock
                // disappears only once the new reply arrives.
                getData();
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case -1:
                // The server's message is shown when present; an empty one falls back to 网络连接失败.
                String info = msg.obj.toString();
                if (!TextUtils.isEmpty(info)) {
                    ToastUtil.show(info);
                } else {
                    ToastUtil.show("网络连接失败");
                }
        }
    }

    /**
     * EventBus invokes onEventMainThread on the main thread, so getData can touch the views.
     * Events with other codes are ignored.
     */
    public void onEventMainThread(EventBusBean msgBean) {
        //更新列表事件监听
        if (msgBean.getCode() == Constants.EVENT_ADD_GATELOCK) {
            getData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
