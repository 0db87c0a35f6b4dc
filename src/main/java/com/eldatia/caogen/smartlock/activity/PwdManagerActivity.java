/*
 * Lists the keypad password keys of one lock as seen by its admin, with pull-to-refresh, using the
 * lockId, adminUserId and keyModel extras. initData sends a paged request whose reply returns as
 * request id 1001. onHandleMessage stops the refresh spinner and refills the adapter's backing
 * list in place. Tapping a row opens that key for editing, the add button passes keyModel to
 * PwdAddActivity, and add or edit events from EventBus trigger the same reload.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.adapter.recyclerview.OnItemClickListener;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.bluetooth.model.KeybordBean;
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
 * 密码管理页面
 */
public class PwdManagerActivity extends BaseSwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private TextView mTitle;
    private TextView mAddPwd;
    private ImageView mBackBtn;
    private RecyclerView mRecyclerView;
    private List<KeybordBean> keyBoardBeens = new ArrayList<>();
    private String lockId;
    private String adminUserId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CommonAdapter<KeybordBean> commonAdapter;
    private KeyModel mKeyModel;
    private String pageName = "密码钥匙管理";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_manager_list);
        // Set before initView, since the layout manager, the adapter and the intents all need it.
        mContext = this;
        EventBus.getDefault().register(this);
        initView();
        initData();
    }

    private void initData() {
        Map<String, String> params = new HashMap<>();
        params.put("lockId", lockId);
        params.put("adminUserId", adminUserId);
        // Only the first page of 20 is requested. Pull-to-refresh and the 112/104 events reload
        // that same page.
        params.put("pageIndex", "1");
        params.put("pageSize", "20");
        // Request id 1001 is what onHandleMessage matches to parse the list.
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null, "https://www.lockservice.example/keybordKeyInfo/queryKeybordKeyInfo2Admin", params, null);
    }

    private void initView() {
        // These keys match the extras that KeyManagerActivity's password case puts.
        lockId = getIntent().getStringExtra("lockId");
        adminUserId = getIntent().getStringExtra("adminUserId");
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("keyModel");
        mTitle = (TextView) findViewById(R.id.head_title);
        mAddPwd = (TextView) findViewById(R.id.tv_add_pwd);
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_pwd_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swfl_pwd);
        swipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner starts on before the first load; onHandleMessage turns it off for every
        // reply, errors included.
        swipeRefreshLayout.setRefreshing(true);
        mTitle.setText("密码管理");
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(this);
        mAddPwd.setOnClickListener(this);
        // The adapter keeps keyBoardBeens by reference, so the list is only cleared and refilled,
        // never replaced.
        commonAdapter = new CommonAdapter<KeybordBean>(mContext, R.layout.item_keyboard, keyBoardBeens) {
            @Override
            public void convert(ViewHolder holder, final KeybordBean keyBoardBean) {
                holder.setText(R.id.tv_keyboard_name, keyBoardBean.getNickName());
                holder.setText(R.id.tv_keyboard_pwd, keyBoardBean.getKeyPassword());
                // Any type other than "1" or "2", including null, is shown as one-time.
                if ("1".equals(keyBoardBean.getKeyType())) {
                    holder.setText(R.id.tv_keyboard_type, "永久性");
                } else if("2".equals(keyBoardBean.getKeyType())) {
                    holder.setText(R.id.tv_keyboard_type, "时限性");
                }else{
                    holder.setText(R.id.tv_keyboard_type, "一次性");
                }
            }
        };
        mRecyclerView.setAdapter(commonAdapter);
        commonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object o, int position) {
                // position indexes keyBoardBeens directly, since that list backs the adapter.
                startActivity(new Intent(mContext,EditePwdKeyActivity.class).putExtra("keybordBean",keyBoardBeens.get(position)));
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object o, int position) {
                // Returning false leaves the long press unconsumed; no long-press action exists.
                return false;
            }
        });
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // Done before the switch so the spinner stops whatever the outcome.
        swipeRefreshLayout.setRefreshing(false);
        switch (msg.what) {
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case -1:
                ToastUtil.show("错误");
                break;
            case 1001:
                String result = msg.obj.toString();
                // resultData is a JSON object whose "dataList" field holds the key array. The list
                // is cleared and refilled only when a reply body exists, so an empty reply keeps
                // the old rows.
                if(!TextUtils.isEmpty(result)){
                    BaseResultBean resultBean = JSON.parseObject(result,BaseResultBean.class);
                    String dataList = JSON.parseObject(resultBean.getResultData()).getString("dataList");
                    keyBoardBeens.clear();
                    keyBoardBeens.addAll(JSON.parseArray(dataList, KeybordBean.class));
                    commonAdapter.notifyDataSetChanged();
                }else{
                    ToastUtil.show("暂无密码数据");
                }


                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_pwd:
                startActivity(new Intent(mContext, PwdAddActivity.class).putExtra("keyModel", mKeyModel));
                break;
            case R.id.head_back:
                finish();
                break;
        }
    }


    /**
     * 刷新数据
     */
    @Override
    public void onRefresh() {
        // A refresh repeats the first-page request from initData.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering drops EventBus's reference to this finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The greenrobot EventBus finds this handler by its exact name and runs it on the main thread.
     */
    public void onEventMainThread(EventBusBean eventBusBean) {
        // A password added (112) or edited (104) reloads the list; other codes are ignored.
        if (Constants.EVENT_ADD_PWD_KEY == eventBusBean.getCode() || Constants.EVENT_EDITE_PWD_KEY == eventBusBean.getCode()) {
            initData();
        }
    }
    /**
     * Starts the page record that onPause ends under the same pageName.
     */
    @Override
    protected void onResume() {
        super.onResume();
        /** 页面访问统计 **/
        TCAgent.onPageStart(mContext, pageName);
    }


    @Override
    protected void onPause() {
        super.onPause();
        /** 页面访问统计 **/
        TCAgent.onPageEnd(mContext, pageName);
    }
}
