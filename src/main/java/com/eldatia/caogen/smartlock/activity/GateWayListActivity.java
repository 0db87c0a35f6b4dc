/*
 * Lists the user's gateways and lets the user pick one to add a device through, or start without
 * one using the add button. getData requests the list under code 1001. onHandleMessage unpacks the
 * reply into GateBeans, which the CommonAdapter shows directly, and toggles an empty view. An
 * EVENT_ADD_GATELOCK event on EventBus reloads the list; registration is tied to onCreate and
 * onDestroy. A one-image tip dialog appears on the first visit only.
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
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

/**
 * 网关列表
 */

public class GateWayListActivity extends BaseSwipeBackActivity implements View.OnClickListener{
    private RecyclerView mRecyclerView;
    private SharedPerefercesUtil sharedPerefercesUtil;
    /**
     * Image ids handed to TipDialog as the "PIC" argument. The cast to ArrayList for the Bundle
     * holds because the list is created as an ArrayList here.
     */
    private List<Integer> mPic = new ArrayList<>();
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same instance.
     */
    private List<GateBean> GateBeans = new ArrayList<>();
    private CommonAdapter<GateBean> commonAdapter;
    private View emptyView;
    private TextView mRefashText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gateway);
        mContext = this;
        EventBus.getDefault().register(this);
        initView();
        getData();
    }

    private void initView() {
        sharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        ((TextView) findViewById(R.id.head_title)).setText("选择网关");

        findViewById(R.id.head_back).setOnClickListener(this);
        findViewById(R.id.fab_add_gateway).setOnClickListener(this);

        mRecyclerView = (RecyclerView)findViewById(R.id.rv_gateway);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new RecycleViewDivider(mContext,LinearLayoutManager.VERTICAL));

        emptyView = findViewById(R.id.empty_layout);
        mRefashText = (TextView) findViewById(R.id.tv_refash);
        // The refresh text in the empty layout is hidden. The list is reloaded only when the
        // screen opens and on the add event.
        mRefashText.setVisibility(View.GONE);
        TextView contentText = (TextView) findViewById(R.id.tv_empty_content);
        contentText.setText("暂无网关,快添加一个吧");

        // The flag is saved before the dialog is shown, so the tip appears only while the stored
        // flag is unset, even if the dialog is dismissed at once.
        if (!sharedPerefercesUtil.getBloolean("is_add_tip", false)){
            sharedPerefercesUtil.saveParam("is_add_tip", true);
            // Cleared first so the argument holds exactly one image.
            mPic.clear();
            mPic.add(R.drawable.icon_tip_one);
            TipDialog tipDialog = new TipDialog();
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("PIC",(ArrayList<Integer>)mPic);
            tipDialog.setArguments(bundle);
            tipDialog.show(getFragmentManager(),"tip");
        }

        commonAdapter = new CommonAdapter<GateBean>(mContext,R.layout.item_gate_list,GateBeans) {
            @Override
            public void convert(ViewHolder holder, final GateBean gateBean) {
                holder.setText(R.id.tv_gate_name,gateBean.getName());
                // Shows the bound device count next to a fixed capacity of 20; for example, 7
                // bound gives "已添加设备7(20)".
                holder.setText(R.id.tv_gate_binding,"已添加设备" + gateBean.getBindClientNum() + "(20)");
                // Swipe is disabled on each row, leaving a tap on ll_gate as the only row action.
                holder.setSwipeEnabled(R.id.swipe_layout, false);
                holder.setOnClickListener(R.id.ll_gate, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppUtils.isNotFastClick()) {
                            // The limit test is a string comparison with "20", so only a count of
                            // exactly "20" is blocked. Any other count opens ScanDeviceActivity
                            // with this gateway.
                            if (gateBean.getBindClientNum().equals("20")){
                                ToastUtil.show("已达安装上限,请选择其他网关进行添加");
                            }else {
                                startActivity(new Intent(mContext, ScanDeviceActivity.class)
                                        .putExtra("GateBean",gateBean));
                            }
                        }
                    }
                });
            }
        };
        mRecyclerView.setAdapter(commonAdapter);

    }

    private void getData() {
        HashMap<String, String> map = new HashMap<>();
        // The map is empty, so the request carries no filter or paging parameters.
        RequestHandler.addRequestWithDialog(1,mContext,mHandler,1001,null,"https://www.smartlock.example/gateway/user/list",map,null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.head_back:
                finish();
                break;
            case R.id.fab_add_gateway:
                if (AppUtils.isNotFastClick()) {
                    // Unlike a row tap, this passes no GateBean extra.
                    startActivity(new Intent(mContext, ScanDeviceActivity.class));
                }
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                // The reply is unwrapped twice: the resultData of BaseResultBean is itself JSON,
                // and its "dataList" field holds the gateway array.
                String list = JSON.parseObject(msg.obj.toString(), BaseResultBean.class).getResultData();
                String dataList = JSON.parseObject(list).getString("dataList");
                GateBeans.clear();
                GateBeans.addAll(JSON.parseArray(dataList,GateBean.class));
                commonAdapter.notifyDataSetChanged();
                // The empty view follows the refreshed list size, so a reload that returns items
                // hides it again.
                if (GateBeans.size() <= 0){
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case -1:
                String result = msg.obj.toString();
                if (TextUtils.isEmpty(result)){
                    ToastUtil.show("网络连接失败");
                }else {
                    ToastUtil.show(result);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventBusBean event) {
        if (event.getCode() == Constants.EVENT_ADD_GATELOCK) {
            getData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
