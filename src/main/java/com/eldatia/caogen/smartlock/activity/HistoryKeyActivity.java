/*
 * Shows the expired keys of one lock as a paged list and lets the user clear them all. initView
 * reads the lock's KeyModel, sets up the list adapter and the refresh and load-more callbacks,
 * then fetches page one. Each fetch sends a request whose result comes back through
 * onHandleMessage. pageIndex is state that several paths share: a refresh resets it to 1, a
 * successful page appends rows and advances it while more rows remain, and a clear request is
 * followed by a reload from page 1. Error codes -1 and -2 only show a toast.
 */
package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述: 过期钥匙页面
 */

public class HistoryKeyActivity extends BaseSwipeBackActivity {

    private XRecyclerView mRecyclerView;
    private CommonAdapter<KeyModel> commonAdapter;
    /**
     * Next page to request, starting at 1. It advances only after a page loads while fewer rows
     * than totalNum are held, so a failed request asks for the same page again.
     */
    private int pageIndex = 1;
    /**
     * Backing list handed to the adapter by reference. Pages are appended to it and it is cleared
     * only when page 1 arrives, so notifyDataSetChanged is enough to redraw.
     */
    private List<KeyModel> mKeyModels = new ArrayList<KeyModel>();
    /**
     * The lock's key passed in under the extra name "KeyModel" (capital K, as LockDetilesActivity
     * sends it). Its lock id scopes both the list and clear requests.
     */
    private KeyModel mKeyModel;
    private View emptyView;
    private TextView mRefashText;
    private SharedPerefercesUtil mSharedPerefercesUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hisory_key);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
    }

    private void initView() {
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("KeyModel");
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearHistoryKeyList();
            }
        });
        TextView mTitle = (TextView) findViewById(R.id.head_title);
        mTitle.setText("过期钥匙");
        emptyView = findViewById(R.id.empty_layout);
        mRefashText = (TextView) findViewById(R.id.tv_refash);
        /**
         * RecyclerView 的使用
         */
        mRecyclerView = (XRecyclerView) findViewById(R.id.rv_history);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        commonAdapter = new CommonAdapter<KeyModel>(mContext, R.layout.item_history_key_list, mKeyModels) {
            @Override
            public void convert(ViewHolder holder, KeyModel keyModel) {
                holder.setImageCircleByUrl(R.id.iv_head, keyModel.getUserImage());
                holder.setText(R.id.tv_username, keyModel.getUserName());
                // Type "2" rows show the end time after a label; every other type code falls back
                // to the fixed one-time label.
                if ("2".equals(keyModel.getKeyType())) {
                    holder.setText(R.id.tv_key_date, "有效期至：" + keyModel.getEndTime());
                } else {
                    holder.setText(R.id.tv_key_date, "一次性");
                }
            }
        };
        mRecyclerView.setAdapter(commonAdapter);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1 so the result handler clears the list before adding
                // rows. Load more reuses the pageIndex that the last page already advanced.
                pageIndex = 1;
                getHistoryKeyList();
            }

            @Override
            public void onLoadMore() {
                getHistoryKeyList();
            }
        });
        mRefashText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHistoryKeyList();
            }
        });
        // The first load runs with pageIndex 1, so its result replaces the empty list.
        getHistoryKeyList();
    }

    //获取历史钥匙列表
    private void getHistoryKeyList() {
        Map<String, String> parames = new HashMap<>();
        parames.put("lockId", mKeyModel.getLockId());
        // The sender id is the stored uid turned into text; when none is stored, the default makes
        // it "-1".
        parames.put("senderId", mSharedPerefercesUtil.getLong("uid", -1L) + "");
        parames.put("pageIndex", pageIndex + "");
        parames.put("pageSize", "20");
        // The what code 1001 is the value onHandleMessage switches on to parse a page; 1002 plays
        // the same role for the clear request.
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null,
                "https://www.lockservice.example/userKey/queryLockExpiredKey", parames, null);
    }

    //清空过期钥匙
    private void clearHistoryKeyList() {
        Map<String, String> parames = new HashMap<>();
        parames.put("lockId", mKeyModel.getLockId());
        parames.put("senderId", "");
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1002, null,
                "https://www.lockservice.example/userKey/clearExpireKey", parames, null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 1001:
                String result = msg.obj.toString();
                if (!TextUtils.isEmpty(result)) {
                    BaseResultBean baseBean = JSON.parseObject(result, BaseResultBean.class);
                    // The page sits inside resultData: dataList holds the rows as a JSON array
                    // string and totalNum holds the count across all pages.
                    JSONObject jsonObject = JSON.parseObject(baseBean.getResultData());
                    String dataList = jsonObject.getString("dataList");
                    int totalNum = jsonObject.getInteger("totalNum");
                    // Page 1 replaces the list and ends the pull-to-refresh spinner; later pages
                    // end the load-more spinner instead.
                    if (pageIndex == 1) {
                        mKeyModels.clear(); //清空列表
                        mRecyclerView.refreshComplete();
                    } else {
                        mRecyclerView.loadMoreComplete();
                    }
                    mKeyModels.addAll(JSON.parseArray(dataList, KeyModel.class));
                    commonAdapter.notifyDataSetChanged();
                    // Example with totalNum 45 and pages of 20: after page 1 the list holds 20, so
                    // pageIndex becomes 2. After page 2 it holds 40 and becomes 3. Page 3 brings
                    // it to 45, and load more is switched off.
                    if (mKeyModels.size() < totalNum) {
                        pageIndex++;
                        mRecyclerView.setLoadingMoreEnabled(true);
                    } else {
                        mRecyclerView.setLoadingMoreEnabled(false);
                    }
                    // The empty view follows the combined list, so it shows only when no page has
                    // added any rows.
                    if (mKeyModels.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtil.show("暂无钥匙数据");
                }
                break;
            case 1002:
                //清空后从第一页重新加载
                pageIndex = 1;
                getHistoryKeyList();
                break;
            // -1 carries a message in msg.obj, which is shown as is or replaced by a generic text
            // when empty; -2 only shows a connection failure toast.
            case -1:
                String errorMsg = msg.obj.toString();
                if (TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.show("未知错误");
                } else {
                    ToastUtil.show(errorMsg);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            default:
                break;
        }
    }
}
