/*
 * Shows the user's messages in an XRecyclerView, loading them from the server 20 at a time with
 * pull-to-refresh and load-more. getData sends the current pageIndex and the stored uid, and the
 * reply comes back to onHandleMessage through mHandler. onHandleMessage replaces the list on page
 * 1 and appends on later pages. It advances pageIndex while fewer items than totalNum have been
 * loaded. A non-empty reply also posts an EVENT_GET_UNREAD_COUNT event on the EventBus.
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
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.NewsModel;
import com.eldatia.caogen.smartlock.utils.DateUtil;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息中心界面
 */

public class MyMessageActivity extends BaseSwipeBackActivity {
    private static final int GETDATA = 1001;

    private XRecyclerView mRecyclerView;
    private CommonAdapter<NewsModel> commonAdapter;
    private List<NewsModel> newsModels = new ArrayList<>();
    private TextView mRefreshText;
    private View mLayoutEmpty;
    /**
     * Next page to request, starting at 1; onRefresh resets it, and onHandleMessage advances it
     * after each page that leaves items still to load.
     */
    private int pageIndex = 1;
    private SharedPerefercesUtil mSharedPerefercesUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        // Registers this screen in the activity list kept by MyApplication.
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
    }

    private void initView() {
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.head_title);
        title.setText("消息中心");
        mRecyclerView = (XRecyclerView) findViewById(R.id.rv_message);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 1, so the reply clears the old list instead of
                // appending to it.
                pageIndex = 1;
                getData();
            }

            @Override
            public void onLoadMore() {
                // Load-more reuses pageIndex, which the previous reply already advanced to the
                // next page.
                getData();
            }
        });
        commonAdapter = new CommonAdapter<NewsModel>(mContext,
                R.layout.item_message, newsModels) {
            @Override
            public void convert(ViewHolder holder, NewsModel newsModel) {
                // gmtCreated holds a numeric timestamp string. It is parsed only when non-empty,
                // since Long.parseLong throws on an empty string.
                if (!TextUtils.isEmpty(newsModel.getGmtCreated())) {
                    holder.setText(R.id.tv_time,
                            DateUtil.getMillon(Long.parseLong(newsModel.getGmtCreated())));
                }
                holder.setText(R.id.tv_content, newsModel.getContent());
            }
        };
        mRecyclerView.setAdapter(commonAdapter);

        mLayoutEmpty = findViewById(R.id.empty_layout);
        mRefreshText = (TextView) findViewById(R.id.tv_refash);
        mRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
            }
        });
        getData();
    }

    private void getData() {
        Map<String, String> map = new HashMap<String, String>();
        // The user id comes from the uid preference and is sent as 0 when none is stored.
        map.put("userId", "" + mSharedPerefercesUtil.getLong("uid", 0L));
        map.put("pageIndex", pageIndex + "");
        // Each page asks for 20 items. The end of the data is found by comparing the loaded count
        // with totalNum, not by a short page.
        map.put("pageSize", "20");
        RequestHandler.addRequestWithDialog(0, mContext,
                mHandler, GETDATA, null, "https://www.lockcloud.example/news/queryNewsByPage", map, null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // Every reply, failed or empty too, ends the pull-to-refresh or load-more in progress.
        mRecyclerView.refreshComplete();
        mRecyclerView.loadMoreComplete();
        switch (msg.what) {
            case GETDATA:
                String json = msg.obj.toString();
                if (!TextUtils.isEmpty(json)) {
                    // Posted before parsing, on every non-empty reply, so subscribers to this code
                    // learn that messages were fetched.
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_GET_UNREAD_COUNT, ""));
                    BaseResultBean baseResultBean = JSON.parseObject(json, BaseResultBean.class);
                    // An empty resultData ends handling here, leaving the list, pageIndex and the
                    // empty view as they were.
                    if (TextUtils.isEmpty(baseResultBean.getResultData())) {
                        return;
                    }
                    JSONObject jsonObject = JSON.parseObject(baseResultBean.getResultData());
                    String list = jsonObject.getString("dataList");
                    int total = jsonObject.getInteger("totalNum");
                    // Page 1 replaces the list, and later pages append to it.
                    if (pageIndex == 1) {
                        newsModels.clear();
                        mRecyclerView.refreshComplete();
                    } else {
                        mRecyclerView.loadMoreComplete();
                    }
                    newsModels.addAll(JSON.parseArray(list, NewsModel.class));
                    commonAdapter.notifyDataSetChanged();
                    // Example with totalNum 45: page 1 loads 20, and since 20 < 45, pageIndex
                    // becomes 2. Page 2 reaches 40, so pageIndex becomes 3. Page 3 reaches 45,
                    // which is not below 45, so load-more is turned off and pageIndex stays 3
                    // until a refresh.
                    if (newsModels.size() < total) {
                        pageIndex++;
                        mRecyclerView.setLoadingMoreEnabled(true);
                    } else {
                        mRecyclerView.setLoadingMoreEnabled(false);
                    }
                    if (newsModels.size() > 0) {
                        mLayoutEmpty.setVisibility(View.GONE);
                    } else {
                        mLayoutEmpty.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty raw reply only shows a toast, and the list is left unchanged.
                    ToastUtil.show("暂无消息数据");
                }
                break;
            case -1:
                // The -1 code carries error text in msg.obj; empty text falls back to a generic
                // toast.
                String result = msg.obj.toString();
                if (TextUtils.isEmpty(result)) {
                    ToastUtil.show("未知错误");
                } else {
                    ToastUtil.show(result);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
        }
    }
}
