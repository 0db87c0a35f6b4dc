/*
 * Lists the user's gateways in a RecyclerView. It fetches them from the server on start, when the
 * refresh text is tapped, and whenever an EVENT_ADD_GATELOCK event arrives on the EventBus.
 * Requests go through RequestHandler with mHandler, and their replies come back to onHandleMessage
 * keyed by the what codes GATE_LIST and GATE_DELETE, or -1 and -2 for failures. Each row opens
 * that gateway's lock list, opens the rename screen, or asks for confirmation and then unbinds the
 * gateway, after which the list is fetched again. The EventBus registration made in onCreate is
 * undone in onDestroy.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.dialog.TipDialog;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.GateBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.RecycleViewDivider;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyGateWayListActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**
     * Request codes passed as the what value of the handler message, so onHandleMessage can tell a
     * list reply from an unbind reply.
     */
    private static final int GATE_LIST = 1001;
    private static final int GATE_DELETE = 1002;

    private TextView mRefashText;
    private RecyclerView mRecyclerView;
    private CommonAdapter<GateBean> commonAdapter;
    private List<Integer> mPic = new ArrayList<>();
    /**
     * Backing list shared with commonAdapter. It is cleared and refilled in place rather than
     * replaced, because the adapter was built around this same list object.
     */
    private List<GateBean> GateBeans = new ArrayList<>();
    private SharedPerefercesUtil sharedPerefercesUtil;
    private View emptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gateway);
        mContext = this;
        // Registered before the first fetch so that an add-gateway event posted while this screen
        // is open reaches onEventMainThread; onDestroy unregisters to match.
        EventBus.getDefault().register(this);
        initView();
        getData();
    }

    private void initView() {
        sharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        ((TextView) findViewById(R.id.head_title)).setText("网关列表");
        findViewById(R.id.head_back).setOnClickListener(this);
        findViewById(R.id.fab_add_gateway).setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_gateway);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.addItemDecoration(new RecycleViewDivider(
                mContext, LinearLayoutManager.VERTICAL));
        mRecyclerView.setHasFixedSize(true);
        emptyView = findViewById(R.id.empty_layout);
        mRefashText = (TextView) findViewById(R.id.tv_refash);
        mRefashText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user retry the fetch from the empty view after a failed or empty load.
                getData();
            }
        });

        // Show the usage tip only once
        if (!sharedPerefercesUtil.getBloolean("is_add_tip", false)) {
            // The flag is saved before the dialog is shown, so the tip does not reappear on later
            // launches even if this one is dismissed at once.
            sharedPerefercesUtil.saveParam("is_add_tip", true);
            List<Integer> tipOne = new ArrayList<>();
            tipOne.add(R.drawable.icon_tip_one);
            TipDialog tipDialog = new TipDialog();
            Bundle bundle = new Bundle();
            // The cast holds because tipOne was created as an ArrayList; the drawable ids reach
            // TipDialog under the PIC key.
            bundle.putIntegerArrayList("PIC", (ArrayList<Integer>) tipOne);
            tipDialog.setArguments(bundle);
            tipDialog.show(getFragmentManager(), "tip");
        }
        commonAdapter = new CommonAdapter<GateBean>(mContext, R.layout.item_gate_list, GateBeans) {
            @Override
            public void convert(final ViewHolder holder, final GateBean gateBean) {
                holder.setText(R.id.tv_gate_name, gateBean.getName());
                holder.setText(R.id.tv_gate_binding, "已添加设备" + gateBean.getBindClientNum() + "(20)");
                holder.setClickToClose(R.id.swipe_layout, true);
                holder.setOnClickListener(R.id.ll_gate, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards against a quick double tap opening GateWayLockListActivity twice.
                        if (AppUtils.isNotFastClick()) {
                            startActivity(new Intent(mContext, GateWayLockListActivity.class)
                                    .putExtra("gatewayId", gateBean.getId()));
                        }
                    }
                });
                holder.setOnClickListener(R.id.tv_rename, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.setClickToClose(R.id.swipe_layout);
                        startActivity(new Intent(mContext, EditGateNameActivity.class)
                                .putExtra("GateId", gateBean.getId())
                                .putExtra("GateName", gateBean.getName()));
                    }
                });
                holder.setOnClickListener(R.id.tv_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("温馨提示")
                                .setMessage("解绑后,该网关下的所有门锁信息将一并删除")
                                .setPositiveButton("解绑", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // This only starts the unbind request; the row stays until
                                        // the GATE_DELETE reply triggers a fresh getData.
                                        unBuidGate(gateBean.getId());
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create().show();
                    }
                });
            }
        };
        mRecyclerView.setAdapter(commonAdapter);
    }

    private void getData() {
        HashMap<String, String> params = new HashMap<>();
        // The reply is delivered to onHandleMessage through mHandler with what set to GATE_LIST;
        // the params map is sent empty.
        RequestHandler.addRequestWithDialog(1, mContext, mHandler,
                GATE_LIST, null, "https://www.lockcloud.example/gateway/user/list", params, null);
    }

    private void unBuidGate(String gateId) {
        HashMap<String, String> params = new HashMap<>();
        // The gateway id is appended to the path, so params stays empty; a successful reply
        // arrives as GATE_DELETE.
        RequestHandler.addRequestWithDialog(0, mContext, mHandler,
                GATE_DELETE, null, "https://www.lockcloud.example/gateway/unbind/" + gateId, params, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_add_gateway:
                if (AppUtils.isNotFastClick()) {
                    startActivity(new Intent(mContext, ScanDeviceActivity.class));
                }
                break;
            case R.id.head_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case GATE_LIST:
                // The reply is a BaseResultBean whose resultData is itself a JSON string. It is
                // parsed twice: once for the wrapper and once to reach the dataList array.
                String data = JSON.parseObject(msg.obj.toString(), BaseResultBean.class)
                        .getResultData();
                JSONObject jsonObject = JSON.parseObject(data);
                String list = jsonObject.getString("dataList");
                // Clear then addAll keeps the adapter's list reference. An empty dataList leaves
                // zero rows, and emptyView is then shown below.
                GateBeans.clear();
                GateBeans.addAll(JSON.parseArray(list, GateBean.class));
                commonAdapter.notifyDataSetChanged();
                if (GateBeans.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case GATE_DELETE:
                ToastUtil.show("解绑成功");
                // Refetches the list so the unbound gateway disappears from it.
                getData();
                break;
            case -1:
                // The -1 code carries error text in msg.obj; an empty text falls back to the
                // generic network-failure toast.
                String result = msg.obj.toString();
                if (TextUtils.isEmpty(result)) {
                    ToastUtil.show("网络连接失败");
                } else {
                    ToastUtil.show(result);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for every posted EventBusBean; only
     * EVENT_ADD_GATELOCK triggers a reload, and other codes are ignored.
     */
    public void onEventMainThread(EventBusBean eventBusBean) {
        if (eventBusBean.getCode() == Constants.EVENT_ADD_GATELOCK) {
            getData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
