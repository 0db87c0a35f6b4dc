/*
 * Fetches the firmware list from the server and shows one row per entry. onCreate sets the header,
 * binds a RecyclerView to fimwareBeans through a CommonAdapter, then sends request 1001 with an
 * empty parameter map. onHandleMessage takes the reply on mHandler, fills that same list and
 * refreshes the rows; codes -1 and -2 only show a toast.
 */
package com.eldatia.caogen.smartlock.activity;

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
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.UpdateFimwareBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 固件升级：用户门锁的固件版本列表
 */
public class UpadeFimwareListActivity extends BaseSwipeBackActivity {
    /**
     * The adapter holds this very list, so it must be changed in place and never reassigned, or
     * the rows would stop following it.
     */
    private List<UpdateFimwareBean> fimwareBeans = new ArrayList<>();
    private CommonAdapter<UpdateFimwareBean> commonAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fimware_list);
        mContext = this;
        ((TextView) findViewById(R.id.head_title)).setText("固件升级");
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_fimware);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        commonAdapter = new CommonAdapter<UpdateFimwareBean>(mContext, R.layout.item_fimware, fimwareBeans) {
            @Override
            public void convert(ViewHolder holder, UpdateFimwareBean bean) {
                holder.setText(R.id.tv_model, bean.getModel());
                holder.setText(R.id.tv_version, "固件版本 " + bean.getLockVersion());
                // needUpgrade 为 2 时有新固件
                holder.setText(R.id.tv_upgrade, bean.getNeedUpgrade() == 2 ? "可升级" : "已是最新");
            }
        };
        recyclerView.setAdapter(commonAdapter);
        // The reply comes back to mHandler under what 1001, which onHandleMessage matches below.
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null, Constants.GET_FIMWARE_LIST_URL, new HashMap<String, String>(), null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                // The reply is JSON inside JSON: the outer object's resultData is itself a JSON
                // string, and that string's dataList field holds the entry array.
                String data = JSON.parseObject(msg.obj.toString(), BaseResultBean.class).getResultData();
                // Clearing first makes a repeated reply replace the rows rather than append to
                // them.
                fimwareBeans.clear();
                fimwareBeans.addAll(JSON.parseArray(JSON.parseObject(data).getString("dataList"), UpdateFimwareBean.class));
                commonAdapter.notifyDataSetChanged();
                break;
            case -1:
                // An empty server message falls back to the generic network-failure text.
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
