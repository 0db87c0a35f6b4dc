/*
 * Shows the details of one lock key and manages what hangs off it: the header, a Bluetooth-key
 * panel, a keyboard-password panel, a list of shared sub-user keys and a fingerprint list. The key
 * arrives as a Serializable argument. initView reads it, initData turns its string codes into
 * labels and picks which tabs are visible, and initUserList builds both lists and fires the server
 * requests. Responses come back through onHandleMessage under the codes 1001, 1002 and 1003 and
 * refill the shared lists in place. EventBus events from the edit and add screens trigger a
 * refetch or a local password update.
 */
package com.eldatia.caogen.smartlock.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.activity.EditePwdKeyActivity;
import com.eldatia.caogen.smartlock.activity.FingerAddActivity;
import com.eldatia.caogen.smartlock.activity.FingerEditeActivity;
import com.eldatia.caogen.smartlock.activity.PhoneSecondUserEditeActivity;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.adapter.recyclerview.OnItemClickListener;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.gesturelibrary.util.StringUtils;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.FingerModel;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.GlideCircleTransform;
import com.eldatia.caogen.smartlock.utils.ui.MyRecyclerView;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one KeyModel for the whole lifetime of the view. Every handler reads mKeyModel, so it must
 * be set before any other setup step runs.
 */
public class KeyListFragment extends BaseFragment {
    private View mView;
    private TextView mLockName;
    private ImageView mLockImg;
    /**
     * mLockStatus is the header availability label, set by the key-status branch in initData.
     */
    private TextView mLockType,mLockStatus;
    private TextView mBlueKeyType,mBlueKeyStatus,mBlueKeyStart,mBlueKeyEnd;
    private TextView mPwdKeyType,mPwdKeyStart,mPwdKeyEnd,mPwdKeyPassword;
    private TextView mAddFinger;
    private LinearLayout mBlueKeyDate;
    private LinearLayout mPwdKeyDate;
    private RadioButton mRadioButtonOne;
    private RadioButton mRadioButtonTwo;
    private RadioButton mRadioButtonThree;
    /**
     * mRecyclerView lists sub-user keys and mRecyclerViewFinger lists fingerprints. Each is bound
     * to its adapter once, in initUserList.
     */
    private MyRecyclerView mRecyclerView,mRecyclerViewFinger;
    /**
     * The key being shown, read from the arguments in initView. initData, the click handlers and
     * the event handler read and update this one object.
     */
    private KeyModel mKeyModel;
    /**
     * The adapter is built over keyModels itself. The lists must therefore be changed in place and
     * never reassigned, or the adapter would keep showing the old list.
     */
    private CommonAdapter<KeyModel> commonAdapter;
    private CommonAdapter<FingerModel> commonAdapterFinger;
    /**
     * Filled by both the 1001 and 1002 responses, so whichever arrives last decides the rows. Row
     * clicks index this list by adapter position.
     */
    private List<KeyModel> keyModels = new ArrayList<>();
    private List<FingerModel> fingerModels = new ArrayList<>();
    private LinearLayout mBlueKeyDetile;
    private LinearLayout mPwdKeyDetile;
    private LinearLayout mFingerManger;
    private SharedPerefercesUtil mSharedPerefercesUtil;
    /**
     * Page name passed to the analytics start and end calls in onResume and onPause. The two calls
     * must use the same value to pair up.
     */
    private String pageName="门锁详情钥匙列表";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order here matters. initView binds views and loads mKeyModel, initData reads both,
        // and initUserList needs the recycler views and the key id.
        mView = inflater.inflate(R.layout.fragment_key_list, container, false);
        // Registered here and released only in onDestroy, so events can still arrive after the
        // view is torn down if the fragment outlives it.
        EventBus.getDefault().register(this);
        initView();
        initData();
        initUserList();
        return mView;
    }

    private void initData() {
        // Fills the header, the Bluetooth panel and the password panel from mKeyModel, then wires
        // the tab buttons. The avatar is loaded through Glide with a circular transform and a
        // default placeholder.
        mLockName.setText(mKeyModel.getUserName());
        Glide.with(getActivity()).load(mKeyModel.getUserImage()).placeholder(R.drawable.icon_default_avatar).transform(new GlideCircleTransform(getActivity())).into(mLockImg);
        // Role label: userLockId "0" takes the first label. Otherwise sendType "1" takes the
        // second, and anything else takes the third.
        if("0".equals(mKeyModel.getUserLockId())){
            mLockType.setText("管理员");
        }else {
            if("1".equals(mKeyModel.getSendType())){
                mLockType.setText("特权用户");
            }else {
                mLockType.setText("普通用户");
            }
        }
        // keyType "1" and "2" get their own labels, and any other value falls to the last. Only
        // "2" makes the Bluetooth date row visible and fills its start and end times.
        if("1".equals(mKeyModel.getKeyType())){
            mBlueKeyType.setText("永久");
        }else if("2".equals(mKeyModel.getKeyType())){
            mBlueKeyType.setText("时限");
            mBlueKeyDate.setVisibility(View.VISIBLE);
            mBlueKeyStart.setText(mKeyModel.getStartTime());
            mBlueKeyEnd.setText(mKeyModel.getEndTime());
        }else {
            mBlueKeyType.setText("一次性");
        }
        // One status code drives three views at once. Only status "1" shows the real keyboard
        // password. Statuses "2", "3" and anything else put a status word in the password field
        // and grey it out.
        if("1".equals(mKeyModel.getKeyStatus())){
            mBlueKeyStatus.setText("使用中");
            mLockStatus.setText("可用");
            if(mKeyModel.getKeybordKeyVo()!=null)
                mPwdKeyPassword.setText(mKeyModel.getKeybordKeyVo().getKeyPassword());
        }else if("2".equals(mKeyModel.getKeyStatus())){
            mBlueKeyStatus.setText("冻结中");
            mLockStatus.setText("冻结");
            mPwdKeyPassword.setText("冻结");
            mPwdKeyPassword.setTextColor(Color.parseColor("#aaaaaa"));
        }else if("3".equals(mKeyModel.getKeyStatus())){
            mBlueKeyStatus.setText("已过期");
            mLockStatus.setText("已过期");
            mPwdKeyPassword.setText("已过期");
            mPwdKeyPassword.setTextColor(Color.parseColor("#aaaaaa"));
        }else {
            mBlueKeyStatus.setText("未生效");
            mLockStatus.setText("未生效");
            mPwdKeyPassword.setText("未生效");
            mPwdKeyPassword.setTextColor(Color.parseColor("#aaaaaa"));
        }

        // The whole keyboard-key block runs only when a keyboard key exists. Its branches can
        // overwrite the password text written by the status branch above.
        if(mKeyModel.getKeybordKeyVo()!=null){
            if("1".equals(mKeyModel.getKeybordKeyVo().getKeyType())){
                mPwdKeyType.setText("永久");
                mPwdKeyDate.setVisibility(View.GONE);
            }else if("2".equals(mKeyModel.getKeybordKeyVo().getKeyType())){
                mPwdKeyType.setText("时限");
                mPwdKeyStart.setText(mKeyModel.getKeybordKeyVo().getStartTime());
                mPwdKeyEnd.setText(mKeyModel.getKeybordKeyVo().getEndTime());
            }else {
                mPwdKeyType.setText("一次性");
                mPwdKeyDate.setVisibility(View.GONE);
                // For a keyboard key whose type is neither "1" nor "2", the real password is
                // written here whatever the status branch showed.
                mPwdKeyPassword.setText(mKeyModel.getKeybordKeyVo().getKeyPassword());
            }
            // The password becomes tappable for editing only when the keyboard key's own status is
            // "1" and the outer key's type is not "3".
            if("1".equals(mKeyModel.getKeybordKeyVo().getKeyStatus())&&!"3".equals(mKeyModel.getKeyType())) {
                mPwdKeyPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lock types "4" and "5" open the editor with isGatePwd false; every other
                        // lock type passes true.
                        if("4".equals(mKeyModel.getLockType())||"5".equals(mKeyModel.getLockType())){
                            startActivity(new Intent(getActivity(),EditePwdKeyActivity.class).putExtra("keybordBean",mKeyModel.getKeybordKeyVo()).putExtra("isGatePwd",false));
                        }else {
                            startActivity(new Intent(getActivity(), EditePwdKeyActivity.class).putExtra("keybordBean", mKeyModel.getKeybordKeyVo()).putExtra("isGatePwd", true));
                        }
                    }
                });
            }
            // This check runs after all the text assignments above, so it has the final word. For
            // example, a 6-character password on lock type "1" is replaced by the activation
            // label, while the same password on lock type "4" stays visible.
            if(mKeyModel.getKeybordKeyVo().getKeyPassword().length()<8&&!"4".equals(mKeyModel.getLockType())&&!"5".equals(mKeyModel.getLockType())){
                mPwdKeyPassword.setText("开门自动激活密码");
            }
        }
        // Tab visibility by lock type and role. On type 1, role 1 shows tabs two and three, and
        // role 2 shows tab two only if a keyboard key exists. On type 2, role 1 shows tab two, and
        // role 2 shows it only with a keyboard key. On type 4, role 1 shows both tabs and role 2
        // shows tab two. On type 5, role 1 shows tab two, and role 2 shows it only with a keyboard
        // key and sendKeyType "3". On other types, only role 1 gets tab three.
        if("1".equals(mKeyModel.getLockType())){
            if("1".equals(mKeyModel.getRoleType())){
                mRadioButtonThree.setVisibility(View.VISIBLE);
                mRadioButtonTwo.setVisibility(View.VISIBLE);
            }else if("2".equals(mKeyModel.getRoleType())){
                if(mKeyModel.getKeybordKeyVo()!=null)
                    mRadioButtonTwo.setVisibility(View.VISIBLE);
            }
        }else if("2".equals(mKeyModel.getLockType())){
            if("1".equals(mKeyModel.getRoleType())){
                mRadioButtonTwo.setVisibility(View.VISIBLE);
            }else if("2".equals(mKeyModel.getRoleType())){
                if(mKeyModel.getKeybordKeyVo()!=null)
                    mRadioButtonTwo.setVisibility(View.VISIBLE);
            }
        }else if("4".equals(mKeyModel.getLockType())){
            if("1".equals(mKeyModel.getRoleType())){
                mRadioButtonThree.setVisibility(View.VISIBLE);
                mRadioButtonTwo.setVisibility(View.VISIBLE);
            }else if("2".equals(mKeyModel.getRoleType())){
                mRadioButtonTwo.setVisibility(View.VISIBLE);
            }
        }else if("5".equals(mKeyModel.getLockType())){
            if("1".equals(mKeyModel.getRoleType())){
                mRadioButtonTwo.setVisibility(View.VISIBLE);
            }else if("2".equals(mKeyModel.getRoleType())){
                if(mKeyModel.getKeybordKeyVo()!=null&&"3".equals(mKeyModel.getSendKeyType()))
                mRadioButtonTwo.setVisibility(View.VISIBLE);
            }
        }else {
            if("1".equals(mKeyModel.getRoleType())){
                mRadioButtonThree.setVisibility(View.VISIBLE);
            }
        }
        // Each checked tab shows its own panel and hides the other two. One and Two uncheck each
        // other explicitly. Three's listener unchecks neither of them.
        mRadioButtonOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mBlueKeyDetile.setVisibility(View.VISIBLE);
                    mPwdKeyDetile.setVisibility(View.GONE);
                    mFingerManger.setVisibility(View.GONE);
                    mRadioButtonTwo.setChecked(false);
                }
            }
        });
        mRadioButtonTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mBlueKeyDetile.setVisibility(View.GONE);
                    mPwdKeyDetile.setVisibility(View.VISIBLE);
                    mFingerManger.setVisibility(View.GONE);
                    mRadioButtonOne.setChecked(false);
                }
            }
        });
        mRadioButtonThree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mBlueKeyDetile.setVisibility(View.GONE);
                    mPwdKeyDetile.setVisibility(View.GONE);
                    mFingerManger.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds the sub-user and fingerprint lists over the shared fields, then chooses which fetches
     * to start. It runs once, from onCreateView.
     */
    private void initUserList() {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        // Rows use the same key-type mapping as the header. The status words are the shorter
        // header forms, with "1" shown as available.
        commonAdapter = new CommonAdapter<KeyModel>(getActivity(), R.layout.item_tequan_user,keyModels) {

            @Override
            public void convert(ViewHolder holder, KeyModel keyModel) {
                holder.setImageCircleByUrl(R.id.iv_lock,keyModel.getUserImage());
                holder.setText(R.id.tv_key_name,keyModel.getUserName());
                if("1".equals(keyModel.getKeyType())){
                    holder.setText(R.id.tv_key_type,"永久");
                }else if("2".equals(keyModel.getKeyType())){
                    holder.setText(R.id.tv_key_type,"时限");
                }else {
                    holder.setText(R.id.tv_key_type,"一次性");
                }
                if("1".equals(keyModel.getKeyStatus())){
                    holder.setText(R.id.tv_key_status,"可用");
                }else if("2".equals(keyModel.getKeyStatus())){
                    holder.setText(R.id.tv_key_status,"冻结");
                }else if("3".equals(keyModel.getKeyStatus())){
                    holder.setText(R.id.tv_key_status,"已过期");
                }else {
                    holder.setText(R.id.tv_key_status,"未生效");
                }

            }
        };
        mRecyclerView.setAdapter(commonAdapter);

        commonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object o, int position) {
                // Passes both the tapped row key and the parent key. The position is read straight
                // from keyModels, which is valid only because the adapter holds that same list.
                startActivity(new Intent(getActivity(), PhoneSecondUserEditeActivity.class).putExtra("keyModel", keyModels.get(position)).putExtra("parentkeyModel",mKeyModel));
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object o, int position) {
                return false;
            }
        });


        LinearLayoutManager managerFinger = new LinearLayoutManager(getActivity());
        managerFinger.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewFinger.setLayoutManager(managerFinger);
        commonAdapterFinger = new CommonAdapter<FingerModel>(getActivity(), R.layout.item_finger_list,fingerModels) {

            @Override
            public void convert(ViewHolder holder, FingerModel fingerModel) {
                holder.setText(R.id.tv_finger_name,fingerModel.getNickName());
            }
        };
        mRecyclerViewFinger.setAdapter(commonAdapterFinger);

        commonAdapterFinger.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object o, int position) {
                // Energy is parsed as an integer only when non-empty. For example, "8" blocks the
                // tap with a toast, "11" passes, and an empty value passes.
                if(!StringUtils.isEmpty(mKeyModel.getLockEnergy())&&Integer.parseInt(mKeyModel.getLockEnergy())<=10){
                    ToastUtil.show("锁电量不足,请更换电池");
                    return;
                }
                // The editor receives the fingerprint plus the lock password, the lock number
                // (under the extra name macAddress) and the lock id, all taken from mKeyModel.
                startActivity(new Intent(getActivity(), FingerEditeActivity.class).putExtra("FingerModel", fingerModels.get(position)).putExtra("lockPassword",mKeyModel.getLockPassword()).putExtra("macAddress",mKeyModel.getLockNumber()).putExtra("LockId",mKeyModel.getLockId()));
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object o, int position) {
                return false;
            }
        });
        // Admin keys (userLockId "0") fetch the full key list, and keys with sendType "1" fetch
        // the second-level share list. Other keys fetch neither, so the sub-user list stays empty.
        // The fingerprint list is fetched in every case.
        if("0".equals(mKeyModel.getUserLockId())){
            getUserList();
        }else if("1".equals(mKeyModel.getSendType())){
            getSecondUserList();
        }
        getFingerList();
        mAddFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppUtils.isNotFastClick filters rapid repeated taps, so one burst opens the add
                // screen once. The same battery threshold as the list tap applies.
                if(AppUtils.isNotFastClick()){
                    if(!StringUtils.isEmpty(mKeyModel.getLockEnergy())&&Integer.parseInt(mKeyModel.getLockEnergy())<=10){
                        ToastUtil.show("锁电量不足,请更换电池");
                        return;
                    }
                    startActivity(new Intent(getActivity(), FingerAddActivity.class).putExtra("KeyModel",mKeyModel));
                }
            }
        });
    }

    /**
     * Requests the first page of up to 200 keys for this lock. The reply comes back to mHandler as
     * message code 1001.
     */
    private void getUserList() {
        Map<String,String> map = new HashMap<>();
        map.put("lockId",mKeyModel.getLockId());
        map.put("pageIndex","1");
        map.put("pageSize","200");
        RequestHandler.addRequestWithDialog(0,getActivity(),mHandler,1001,null,"https://www.lockservice.example/userKey/lock_onelevel_keys",map,null);
    }

    /**
     * senderId is the stored uid, and it becomes "0" when no uid is saved. The page size is 100
     * and the reply arrives as code 1002.
     */
    private void getSecondUserList() {
        Map map = new HashMap();
        map.put("lockId",mKeyModel.getLockId());
        map.put("senderId",""+mSharedPerefercesUtil.getLong("uid",0));
        map.put("pageIndex","1");
        map.put("pageSize","100");
        RequestHandler.addRequestWithDialog(0,getActivity(),mHandler,1002,null,"https://www.lockservice.example/userKey/second_share_keys",map,null);
    }

    /**
     * Only the lock id is sent. The reply arrives as code 1003, where resultData is the array
     * itself rather than a paged object.
     */
    private void getFingerList() {
        Map<String,String> map = new HashMap<>();
        map.put("lockId",mKeyModel.getLockId());
        RequestHandler.addRequestWithDialog(0,getActivity(),mHandler,1003,null,"https://www.lockservice.example/fingerMarkKey/getFingerMarkKeys",map,null);
    }

    /**
     * Requires arguments that carry a Serializable under the name KeyModel. initData dereferences
     * mKeyModel at once.
     */
    private void initView() {
        mSharedPerefercesUtil = new SharedPerefercesUtil(getActivity());
        mKeyModel = (KeyModel) getArguments().getSerializable("KeyModel");
        mLockName = (TextView) mView.findViewById(R.id.tv_lock_name);
        mLockImg = (ImageView) mView.findViewById(R.id.iv_head);
        mLockType = (TextView) mView.findViewById(R.id.tv_lock_type);
        mLockStatus = (TextView) mView.findViewById(R.id.tv_key_status);

        mBlueKeyType = (TextView) mView.findViewById(R.id.blue_key_type);
        mBlueKeyStart = (TextView) mView.findViewById(R.id.blue_start);
        mBlueKeyEnd = (TextView) mView.findViewById(R.id.blue_end);
        mBlueKeyStatus = (TextView) mView.findViewById(R.id.blue_status);

        mPwdKeyType = (TextView) mView.findViewById(R.id.pwd_key_type);
        mPwdKeyPassword = (TextView) mView.findViewById(R.id.pwd_password);
        mPwdKeyStart = (TextView) mView.findViewById(R.id.pwd_start);
        mPwdKeyEnd = (TextView) mView.findViewById(R.id.pwd_end);

        mBlueKeyDate = (LinearLayout) mView.findViewById(R.id.ll_blue_date);
        mPwdKeyDate = (LinearLayout) mView.findViewById(R.id.ll_pwd_date);

        mRadioButtonOne = (RadioButton) mView.findViewById(R.id.rb_one);
        mRadioButtonTwo = (RadioButton) mView.findViewById(R.id.rb_two);
        mRadioButtonThree = (RadioButton) mView.findViewById(R.id.rb_three);
        mBlueKeyDetile = (LinearLayout) mView.findViewById(R.id.ll_bluetooth_key);
        mPwdKeyDetile = (LinearLayout) mView.findViewById(R.id.ll_pwd_key);
        mFingerManger = (LinearLayout) mView.findViewById(R.id.ll_finger_manager);
        mRecyclerView = (MyRecyclerView) mView.findViewById(R.id.rl_view);
        mRecyclerViewFinger = (MyRecyclerView) mView.findViewById(R.id.rv_finger);
        mAddFinger = (TextView) mView.findViewById(R.id.tv_add_finger);
    }

    /**
     * Code -2 is a connection failure. Code -1 shows the server message, or a generic text when it
     * is empty. The others are replies to the three list requests.
     */
    @Override
    public void onHandleMessage(Message message) {
        super.onHandleMessage(message);
        switch (message.what) {
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case -1:
                if (TextUtils.isEmpty(message.obj.toString()))
                    ToastUtil.show("获取数据失败");
                else
                    ToastUtil.show(message.obj.toString());
                break;
            case 1001: {
                String response = message.obj.toString();
                if(!TextUtils.isEmpty(response)){
                    // A two-level parse: the response becomes a BaseResultBean, its resultData
                    // string is parsed again as an object, and that object's dataList string holds
                    // the KeyModel array.
                    BaseResultBean baseResultBean = JSON.parseObject(response,BaseResultBean.class);
                    JSONObject jsonObject = JSON.parseObject(baseResultBean.getResultData());
                    String dataList = jsonObject.getString("dataList");
                    // Clears and refills the same list instead of replacing it, so the adapter and
                    // the row-click lookup see the new rows.
                    keyModels.clear();
                    keyModels.addAll(JSON.parseArray(dataList,KeyModel.class));
                    commonAdapter.notifyDataSetChanged();
                }else {
                    // Only the 1001 reply reports an empty response. The 1002 and 1003 replies
                    // leave their lists untouched without any message.
                    ToastUtil.show("暂无密码数据");
                }
                break;
            }
            case 1002: {
                String response = message.obj.toString();
                if(!TextUtils.isEmpty(response)){
                    BaseResultBean baseResultBean = JSON.parseObject(response,BaseResultBean.class);
                    JSONObject jsonObject = JSON.parseObject(baseResultBean.getResultData());
                    String dataList = jsonObject.getString("dataList");
                    keyModels.clear();
                    keyModels.addAll(JSON.parseArray(dataList,KeyModel.class));
                    commonAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 1003: {
                String response = message.obj.toString();
                if(!TextUtils.isEmpty(response)){
                    BaseResultBean baseResultBean = JSON.parseObject(response,BaseResultBean.class);
                    fingerModels.clear();
                    // resultData is parsed directly as the FingerModel array here, with no
                    // dataList wrapper.
                    fingerModels.addAll(JSON.parseArray(baseResultBean.getResultData(),FingerModel.class));
                    commonAdapterFinger.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * EventBus 2 calls methods named onEventMainThread on the UI thread, so views can be touched
     * directly. A key-change event is matched by its code or by its name text.
     */
    public void onEventMainThread(EventBusBean eventBusBean){
        if(eventBusBean.getCode()==Constants.EVENT_ADD_PWD_KEY||eventBusBean.getCode()==Constants.EVENT_EDITE_KEY||"修改钥匙".equals(eventBusBean.getName())){
            // Unlike initUserList, any non-admin key refetches the second-level list here,
            // whatever its sendType.
            if("0".equals(mKeyModel.getUserLockId())){
                getUserList();
            }else {
                getSecondUserList();
            }
        }else if(eventBusBean.getCode()==Constants.EVENT_EDITE_PWD_KEY){
            // Updates the label and the stored model together, so a later tap on the password
            // passes the new value to the editor.
            mPwdKeyPassword.setText(eventBusBean.getName());
            mKeyModel.getKeybordKeyVo().setKeyPassword(eventBusBean.getName());
        }else if(eventBusBean.getCode()==Constants.EVENT_ADD_FINGER){
            // A finger-add event refetches the list, and its reply replaces fingerModels in place
            // through code 1003.
            getFingerList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts analytics page timing. onPause ends it under the same page name.
        TCAgent.onPageStart(getActivity(),pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(getActivity(),pageName);
    }
}
