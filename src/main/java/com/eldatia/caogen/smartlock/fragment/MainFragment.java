/*
 * Home screen that loads the user's keys into a card banner, shows the unread-message count, and
 * opens a lock when its card is tapped. Each onResume fires two requests through RequestHandler
 * with mHandler. Their replies come back to onHandleMessage keyed by request code: 1001 for the
 * key list, 1002 for the unread count and 1003 for an unlock, with -1 and -2 as failures.
 * keyModels is shared by that reply handler and the banner's click listener, and after every
 * key-list reply it ends with an empty placeholder. EventBus events for a new key or a changed
 * unread count re-run the matching request between resumes.
 */
package com.eldatia.caogen.smartlock.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.activity.AddDeviceActivity;
import com.eldatia.caogen.smartlock.activity.MainActivity;
import com.eldatia.caogen.smartlock.activity.MyMessageActivity;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.HomeBanner;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页：常用钥匙的卡片（最后一张为添加门锁），点门开锁；菜单和消息入口
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {
    private View mView;
    private HomeBanner mHomeBanner;
    private TextView mUnreadText;
    private List<KeyModel> keyModels = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main, container, false);
        // Paired with the unregister in onDestroy; while registered, events arrive in
        // onEventMainThread on the main thread.
        EventBus.getDefault().register(this);
        mView.findViewById(R.id.iv_home_menu).setOnClickListener(this);
        mView.findViewById(R.id.rl_message).setOnClickListener(this);
        mUnreadText = (TextView) mView.findViewById(R.id.tv_unread_num);
        mHomeBanner = (HomeBanner) mView.findViewById(R.id.home_banner);
        // Banner positions map one-to-one onto keyModels because the banner is given that same
        // list as its source. For example, with two keys the list has three entries, and position
        // 2 is the add-lock card.
        mHomeBanner.setImageOnItemOnClickListener(new HomeBanner.ImageOnItemOnClick() {
            @Override
            public void setImageOnItemOnClick(int position) {
                // 最后一张卡片是添加门锁
                if (position == keyModels.size() - 1) {
                    startActivity(new Intent(getActivity(), AddDeviceActivity.class));
                } else {
                    openLock(keyModels.get(position));
                }
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from adding a device or reading messages refreshes
        // both the cards and the badge.
        getKeys();
        getUnreadCount();
    }

    private void getKeys() {
        // Request code 1001 routes the reply to the key-list branch of onHandleMessage; the
        // parameter map is empty.
        RequestHandler.addRequest(getActivity(), 0, mHandler, 1001, null, Constants.GET_NONEL_KEY_LIST, new HashMap<String, String>(), null);
    }

    private void getUnreadCount() {
        RequestHandler.addRequest(getActivity(), 0, mHandler, 1002, null, Constants.GET_UNREADNEWS_COUNT, new HashMap<String, String>(), null);
    }

    private void openLock(KeyModel keyModel) {
        Map<String, String> params = new HashMap<>();
        // 网关锁（lockType 4、5）经网关开门，其他锁由服务器开锁
        if ("4".equals(keyModel.getLockType()) || "5".equals(keyModel.getLockType())) {
            // The gateway path carries the lock id in the URL itself and sends an empty parameter
            // map.
            RequestHandler.addRequestWithDialog(1, getActivity(), mHandler, 1003, null, Constants.UNLOCK_URL + keyModel.getLockId(), params, null);
        } else {
            params.put("lockId", keyModel.getLockId());
            // The other path sends the id as a parameter to a fixed URL. Both paths share request
            // code 1003 and use the dialog variant while waiting.
            RequestHandler.addRequestWithDialog(1, getActivity(), mHandler, 1003, null, Constants.OPEN_LOCK_URL, params, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_home_menu:
                MainActivity.openDrawer();
                break;
            case R.id.rl_message:
                if (AppUtils.isNotFastClick()) {
                    startActivity(new Intent(getActivity(), MyMessageActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                String data = JSON.parseObject(msg.obj.toString(), BaseResultBean.class).getResultData();
                // The list is cleared before refilling so that repeated resumes do not duplicate
                // cards.
                keyModels.clear();
                keyModels.addAll(JSON.parseArray(JSON.parseObject(data).getString("dataList"), KeyModel.class));
                // The empty placeholder at the end becomes the add-lock card; with no keys it is
                // the only card, at position 0.
                keyModels.add(new KeyModel());
                mHomeBanner.setSource(keyModels).setAutoScrollEnable(false).startScroll();
                break;
            case 1002:
                // resultData must be an integer string, because parseInt throws otherwise. For
                // example, "3" shows 3 on the badge, and 0 hides the badge.
                int count = Integer.parseInt(JSON.parseObject(msg.obj.toString(), BaseResultBean.class).getResultData());
                mUnreadText.setText(String.valueOf(count));
                mUnreadText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                break;
            case 1003:
                ToastUtil.show("开锁成功");
                break;
            case -1:
                // An empty error text falls back to the generic network-failure message.
                ToastUtil.show(TextUtils.isEmpty(msg.obj.toString()) ? "网络连接失败" : msg.obj.toString());
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(EventBusBean event) {
        // Only these two event codes trigger a reload; any other code is ignored.
        if (Constants.EVENT_ADD_KEY == event.getCode()) {
            getKeys();
        } else if (Constants.EVENT_GET_UNREAD_COUNT == event.getCode()) {
            getUnreadCount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
