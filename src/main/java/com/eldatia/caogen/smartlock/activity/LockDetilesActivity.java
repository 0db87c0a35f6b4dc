/*
 * Shows one lock as two swipeable tabs, a key list and lock information, both built from the
 * KeyModel passed in under "KeyModel". initView reads that extra and binds the views. initData
 * then creates the two fragments with the same model as arguments, attaches them to the pager, and
 * decides from role, type, status and sharing codes which header buttons appear. Listeners on the
 * radio group and on the pager keep the two in step. Header clicks open the expired-key or
 * send-key screen, and an EventBus subscription updates the title when a lock rename event
 * arrives.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.fragment.KeyListFragment;
import com.eldatia.caogen.smartlock.fragment.LockInformationFragment;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述:门锁详情
 */

public class LockDetilesActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    private RelativeLayout mLayoutLeft, mLayoutRight;
    private KeyListFragment mKeyListFragment;
    private ImageView mHistoryKey;
    private TextView mSendKey;
    private KeyModel mKeyModel;
    private RadioButton mRadioButtonOne, mRadioButtonTwo;
    /**
     * Order matters: index 0 is the key list and index 1 the lock information, matching
     * rb_one/rb_two and the left/right bottom layouts.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private LockInformationFragment mLockInformationFragment;
    private String pageName = "门锁详情";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_detiles_admin);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        // Paired with the unregister call in onDestroy; without it, the bus would keep referencing
        // this activity after it finishes.
        EventBus.getDefault().register(this);
        // initView must come first: it loads mKeyModel, which initData reads for every fragment
        // argument and button decision.
        initView();
        initData();

    }

    private void initData() {
        mKeyListFragment = new KeyListFragment();
        Bundle keyListArgs = new Bundle();
        // Each fragment gets its own Bundle holding the same KeyModel, under the same name this
        // activity reads from its intent.
        keyListArgs.putSerializable("KeyModel", mKeyModel);
        mKeyListFragment.setArguments(keyListArgs);

        mLockInformationFragment = new LockInformationFragment();
        Bundle lockInfoArgs = new Bundle();
        lockInfoArgs.putSerializable("KeyModel", mKeyModel);
        mLockInformationFragment.setArguments(lockInfoArgs);
        fragmentList.add(mKeyListFragment);
        fragmentList.add(mLockInformationFragment);
        mViewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
        mViewPager.setCurrentItem(0);
        mSendKey.setOnClickListener(this);
        //隐藏分享钥匙按钮
        if("3".equals(mKeyModel.getRoleType())||"3".equals(mKeyModel.getKeyType())||"2".equals(mKeyModel.getKeyStatus())||"0".equals(mKeyModel.getIsOpenKeySend())||"3".equals(mKeyModel.getKeyStatus())){
            mSendKey.setVisibility(View.GONE);
        }
        //是否显示历史按钮
        if ("1".equals(mKeyModel.getRoleType()) || "2".equals(mKeyModel.getRoleType())) {
            mHistoryKey.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pager adapter over a list that it keeps by reference; here it serves the two fragments
     * created in initData, in list order.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> list;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

    }

    private void initView() {
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("KeyModel");
        findViewById(R.id.head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.head_title)).setText(mKeyModel.getLockName());
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_top);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mHistoryKey = (ImageView) findViewById(R.id.head_history_key);
        mSendKey = (TextView) findViewById(R.id.tv_send_key);
        mRadioButtonOne = (RadioButton) findViewById(R.id.rb_one);
        mRadioButtonTwo = (RadioButton) findViewById(R.id.rb_two);
        mLayoutLeft = (RelativeLayout) findViewById(R.id.rl_bottom_left);
        mLayoutRight = (RelativeLayout) findViewById(R.id.rl_bottom_right);

        // Checking a tab moves the pager, and the pager's onPageSelected then checks the same
        // button again. That second check does not fire this listener, because the button is
        // already checked, so the two listeners do not loop.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_one:
                        mViewPager.setCurrentItem(0);
                        break;
                    case R.id.rb_two:
                        mViewPager.setCurrentItem(1);
                        break;
                    default:
                        break;
                }
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping checks the matching radio button and shows only that side's bottom
                // layout; INVISIBLE keeps the space of the hidden layout.
                switch (position) {
                    case 0:
                        mRadioButtonOne.setChecked(true);
                        mLayoutLeft.setVisibility(View.VISIBLE);
                        mLayoutRight.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        mRadioButtonTwo.setChecked(true);
                        mLayoutLeft.setVisibility(View.INVISIBLE);
                        mLayoutRight.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mHistoryKey.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.head_history_key:
                // The screen opens only when AppUtils.isNotFastClick() returns true; otherwise the
                // tap is dropped.
                if (AppUtils.isNotFastClick()) {
                    // HistoryKeyActivity reads the model under "KeyModel", so this capitalisation
                    // must stay in step with it.
                    startActivity(new Intent(mContext, HistoryKeyActivity.class)
                            .putExtra("KeyModel", mKeyModel));
                }
                break;
            case R.id.tv_send_key:
                if (AppUtils.isNotFastClick()) {
                    startActivity(new Intent(mContext, SendKeyActivity.class)
                            .putExtra("keyModel", mKeyModel));
                }
                break;
            default:
                break;
        }
    }
    /**
     * onEventMainThread 的方法名由 EventBus 约定，不能改变。
     * 该方法在 UI 主线程执行，因此不能做耗时操作
     */
    public void onEventMainThread(EventBusBean eventBusBean) {
        // Only the lock rename event is handled: its name replaces the header title that initView
        // set from mKeyModel, and other codes are ignored.
        if (Constants.EVENT_EDITE_LOCK_NAME == eventBusBean.getCode()) {
            ((TextView) findViewById(R.id.head_title)).setText(eventBusBean.getName());

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause under the same pageName.
        TCAgent.onPageStart(mContext, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext, pageName);
    }
}
