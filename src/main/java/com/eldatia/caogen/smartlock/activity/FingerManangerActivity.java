/*
 * Shows the fingerprint users stored for one lock, taken from the serialized KeyModel extra, and
 * lets the user add one or open one for editing. onCreate finds the views, wires the list adapter,
 * then asks the server for the list. The reply arrives in onHandleMessage under request id 1003
 * and refills the adapter's backing list in place. An EventBus event asks for the list again. Both
 * the add and the edit paths are blocked while the lock battery reads 10 or less.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.abslistview.CommonAdapter;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.gesturelibrary.util.StringUtils;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.FingerModel;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fingerprint user management screen for the lock of the "KeyModel" extra. It shares the common
 * header layout; it lists the lock's fingerprints, adds one and opens one for editing, as the lock
 * details' fingerprint tab does, and reloads on event 107.
 */
public class FingerManangerActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitle;
    private TextView mAddFinger;
    private ListView mListView;
    private KeyModel mKeyModel;
    private List<FingerModel> fingerModels = new ArrayList<>();
    private CommonAdapter<FingerModel> commonAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_manger);
        // Set before initData, because the adapter and every Intent built here use mContext.
        mContext = this;
        // Registered before the first load so a reload event is not missed while this screen
        // lives; onDestroy undoes it.
        EventBus.getDefault().register(this);
        // Order matters: initView reads mKeyModel and finds the views, initData uses those views,
        // and getFingerList needs mKeyModel.getLockId().
        initView();
        initData();
        getFingerList();
    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("指纹用户管理");
        // The shared header's add button is hidden because adding goes through tv_add_finger on
        // this screen.
        findViewById(R.id.head_add).setVisibility(View.GONE);
        mBackBtn.setOnClickListener(this);
        mAddFinger.setOnClickListener(this);
        // The adapter keeps a reference to fingerModels, so the list must only be changed in place
        // (clear/addAll) and never reassigned, or the adapter stops seeing updates.
        commonAdapter = new CommonAdapter<FingerModel>(mContext, R.layout.item_finger_list, fingerModels) {
            @Override
            public void convert(ViewHolder holder, FingerModel fingerModel) {
                holder.setText(R.id.tv_finger_name, fingerModel.getNickName());
            }
        };
        mListView.setAdapter(commonAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // lowBattery shows its own toast when it blocks, so nothing else is reported here.
                if (!lowBattery()) {
                    // position indexes fingerModels directly, which holds because that list backs
                    // the adapter. The lock number travels under the key "macAddress" and the lock
                    // id under "LockId".
                    startActivity(new Intent(mContext, FingerEditeActivity.class).putExtra("FingerModel", fingerModels.get(position)).putExtra("lockPassword", mKeyModel.getLockPassword()).putExtra("macAddress", mKeyModel.getLockNumber()).putExtra("LockId", mKeyModel.getLockId()));
                }
            }
        });
    }

    /** A battery level at or below 10 blocks adding and editing fingerprints; an empty level skips the check. */
    private boolean lowBattery() {
        // When not empty, the level must be a decimal integer string for parseInt. For example
        // "10" blocks and "11" passes.
        if (!StringUtils.isEmpty(mKeyModel.getLockEnergy()) && Integer.parseInt(mKeyModel.getLockEnergy()) <= 10) {
            ToastUtil.show("锁电量不足,请更换电池");
            return true;
        }
        return false;
    }

    private void getFingerList() {
        Map<String, String> map = new HashMap<>();
        map.put("lockId", mKeyModel.getLockId());
        // Request id 1003 comes back as msg.what in onHandleMessage, where the list is rebuilt.
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1003, null, Constants.GET_FINGER_KEY_LIST_URL, map, null);
    }

    private void initView() {
        // The caller must supply this under "KeyModel" (capital K); every later use dereferences
        // it.
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("KeyModel");
        mBackBtn= (ImageView) findViewById(R.id.head_back);
        mTitle= (TextView) findViewById(R.id.head_title);
        mAddFinger= (TextView) findViewById(R.id.tv_add_finger);
        mListView= (ListView) findViewById(R.id.lv_finger);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_add_finger:
                // isNotFastClick is checked first, so for a rapid repeat tap lowBattery is never
                // called and no battery toast appears.
                if (AppUtils.isNotFastClick() && !lowBattery()) {
                    startActivity(new Intent(mContext, FingerAddActivity.class).putExtra("KeyModel", mKeyModel));
                }
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            // -1 carries a server message in msg.obj; when that text is empty a generic failure
            // toast is shown instead.
            case -1:
                String result = msg.obj.toString();
                ToastUtil.show(TextUtils.isEmpty(result) ? "获取数据失败" : result);
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case 1003:
                fingerModels.clear();
                // resultData is parsed as a JSON array of FingerModel. The clear comes first so a
                // reload replaces the list rather than appending duplicates.
                fingerModels.addAll(JSON.parseArray(JSON.parseObject(msg.obj.toString(), BaseResultBean.class).getResultData(), FingerModel.class));
                commonAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * The greenrobot EventBus finds this handler by its exact name and runs it on the main thread,
     * so the name must not change.
     */
    public void onEventMainThread(EventBusBean eventBusBean) {
        if (eventBusBean.getCode() == Constants.EVENT_ADD_FINGER) {
            getFingerList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering drops EventBus's reference to this finished activity.
        EventBus.getDefault().unregister(this);
    }
}
