/*
 * Shows the details of one lock, which arrives as a serialized KeyModel in the fragment arguments:
 * its name, its battery level coloured by threshold, a fixed status, and an upgrade notice. It
 * also links to the open history, rename and firmware update screens. onEventMainThread keeps the
 * shown name, the notice and the held KeyModel in step with rename and firmware events posted on
 * EventBus between onCreate and onDestroy. onResume and onPause bracket analytics timing for the
 * page under pageName.
 */
package com.eldatia.caogen.smartlock.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.activity.EditLockNameActivity;
import com.eldatia.caogen.smartlock.activity.OpenLockHistoryActivity;
import com.eldatia.caogen.smartlock.activity.UpdateFirmwareActivity;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.EventBusBean;

import de.greenrobot.event.EventBus;

/**
 * 说明:锁的详细信息
 */
public class LockInformationFragment extends BaseFragment {

    private View mView;
    private TextView mLockName, mPower, mLockStaus, mUpdateText;
    private View mUpdateNotice;
    private KeyModel mKeyModel;
    private RelativeLayout mRelativeLayout;
    private TextView mOpenHistory;
    private String pageName = "门锁信息";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per instance and unregistered in onDestroy, so a view that is destroyed
        // and made again doesn't register twice; events can still reach it while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_lock_detile, container, false);
        initView();
        return mView;
    }

    private void initView() {
        //获取传递进来的数据
        mKeyModel = (KeyModel) getArguments().getSerializable("KeyModel");
        mRelativeLayout = (RelativeLayout) mView.findViewById(R.id.rl_lock_name);
        mLockName = (TextView) mView.findViewById(R.id.tv_lock_name);
        mPower = (TextView) mView.findViewById(R.id.tv_lock_power);
        mLockStaus = (TextView) mView.findViewById(R.id.tv_lock_status);
        mUpdateText = (TextView) mView.findViewById(R.id.tv_update);
        mLockName.setText(mKeyModel.getLockName());
        mUpdateNotice = mView.findViewById(R.id.is_update);
        mOpenHistory = (TextView) mView.findViewById(R.id.tv_open_lock_history);
        mOpenHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), OpenLockHistoryActivity.class).putExtra("LockId", mKeyModel.getLockId()));
            }
        });
        // An empty or null energy string shows the "not fetched" text in the layout's default
        // colour; any other value must parse as a decimal integer.
        if (TextUtils.isEmpty(mKeyModel.getLockEnergy())) {
            mPower.setText("未获取");
        } else {
            //锁的电量
            if (Integer.parseInt(mKeyModel.getLockEnergy()) > 30) {
                mPower.setTextColor(Color.parseColor("#27ae60"));
            } else if (Integer.parseInt(mKeyModel.getLockEnergy()) > 10) {
                mPower.setTextColor(Color.parseColor("#f1c40f"));
            } else {
                mPower.setTextColor(Color.parseColor("#c0392b"));
            }
            mPower.setText(mKeyModel.getLockEnergy() + "%");
        }
        // The notice is only made visible when needUpgrade is exactly "2"; otherwise it keeps
        // whatever visibility the layout gives it.
        if ("2".equals(mKeyModel.getNeedUpgrade())) {
            mUpdateNotice.setVisibility(View.VISIBLE);
        }
        mLockStaus.setText("使用中");
        //修改锁名
        if ("0".equals(mKeyModel.getUserLockId())) {
            mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), EditLockNameActivity.class).putExtra("lockId", mKeyModel.getLockId()).putExtra("lockName", mKeyModel.getLockName()));
                }
            });
        } else {
            mLockName.setCompoundDrawables(null, null, null, null);
        }
        mUpdateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The held KeyModel is passed as is, so a version set by a firmware event is what
                // the update screen receives the next time it is opened.
                startActivity(new Intent(getActivity(), UpdateFirmwareActivity.class).putExtra("KeyModel",mKeyModel));
            }
        });
        // The update row is shown only for roleType "1".
        if("1".equals(mKeyModel.getRoleType())){
            mView.findViewById(R.id.update_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread for every EventBusBean posted while registered; codes other than the
     * two handled ones are ignored.
     */
    public void onEventMainThread(EventBusBean event) {
        if (Constants.EVENT_EDITE_LOCK_NAME == event.getCode()) {
            // The model is updated as well as the label, so a later rename or update screen is
            // started with the new name.
            mLockName.setText(event.getName());
            mKeyModel.setLockName(event.getName());
        } else if (Constants.EVENT_FIRMWARE_SUCCESS == event.getCode()) {
            mUpdateNotice.setVisibility(View.GONE);
            // Copies the version from the firmware info held in the model, so the model matches
            // the lock after the upgrade.
            mKeyModel.setLockVersion(mKeyModel.getFirmwareVo().getLockVersion());//固件升级成功后修改固件
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same pageName, so each visible stretch is
        // timed as one page view.
        TCAgent.onPageStart(getActivity(), pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(getActivity(), pageName);
    }
}
