/*
 * Runs the screen for sending a key for one lock to another phone number, using the KeyModel
 * passed in the "keyModel" intent extra. initView binds the widgets and the date, switch and
 * contact-picker listeners. initData then narrows the permission and key-type choices from the
 * lock type and from whether userLockId is "0". The choices live in string code fields that the
 * dialogs and switches write and the send button reads; the send button checks the input and posts
 * one of two requests through RequestHandler. The reply comes back as a Message to
 * onHandleMessage, which shows a toast and, on success, posts an EventBus event and closes the
 * screen.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.bluetooth.model.KeybordBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.DateUtil;
import com.eldatia.caogen.smartlock.utils.RegexUtil;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests are given mHandler, and their replies arrive in onHandleMessage, which this class
 * overrides from BaseSwipeBackActivity.
 */
public class SendKeyActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitle;
    private EditText mPhone;
    private TextView mUserPermission;
    private LinearLayout mSelectTimeLayout;
    private TextView mStartTime;
    private TextView mEndTime;
    private TextView mSendBtn;
    /**
     * Sent as userLevel only with the first-level request; the second-level request always sends
     * "B". No code in this class changes it.
     */
    private String user_level = "B";
    /**
     * Sent unchanged as keyStatus with both kinds of request.
     */
    private String key_status = "1";
    /**
     * Key duration code: "1" permanent, "2" time-limited, "3" one-time, as the permission dialog
     * sets it. It is forced to "2" when userLockId is not "0". Only "2" makes the send step check
     * and send the start and end times, and makes the date pickers clamp their range.
     */
    private String key_type = "1";
    private LinearLayout mPermissionLayout;
    private KeyModel mKeyModel;
    private TextView mKeyType;
    private ImageView mSeletePhone;
    private RelativeLayout mRlKeyType;
    private Switch mSwichSendKey;
    private Switch mSwitchOpenLock;

    private SharedPerefercesUtil mSharedPerefercesUtil;

    private List<KeybordBean> keybordBeens = new ArrayList<>();

    private Context mContext;
    private String pageName = "发送钥匙";
    /**
     * Delivery code read from the key-type dialogs: "1" Bluetooth+password, "2" Bluetooth, "3"
     * gateway+password, "4" gateway. It starts at "2", and initData may replace it by lock type.
     */
    private String sendKeyType = "2";
    /**
     * "1" or "0" mirroring the send-key switch; it is sent with both kinds of request.
     */
    private String isOpenKeySend = "0";
    /**
     * "1" or "0" mirroring the unlock-notice switch; it is sent only with the first-level request.
     */
    private String isOpenLockNotify = "0";
    /**
     * Labels offered by the permission dialog, with three entries or two. The dialog matches the
     * chosen label text, so the label strings here and in that handler must stay identical.
     */
    private String[] permissionItems;
    private String[] keyItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_key);
        MyApplication.getInstance().addActivity(this);
        // Must be set before initView, which builds SharedPerefercesUtil and the date dialogs from
        // mContext.
        mContext = this;
        initView();
        // initView has to run first, because initData reads mKeyModel and the views that initView
        // looks up.
        initData();
    }

    /**
     * Captured when the activity is created, so both date pickers open on that day, whatever date
     * a field already shows.
     */
    private Calendar calendar = Calendar.getInstance();


    private void initData() {
        //获取到lockid，设置默认发送钥匙类型
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(this);
        mTitle.setText("发送钥匙");
        mPermissionLayout.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mRlKeyType.setOnClickListener(this);
        mSeletePhone.setOnClickListener(this);

        permissionItems = new String[]{"永久", "时限", "一次性"};
        // When the sender's own key is time-limited (keyType "2"), the new key's default start is
        // the sender's own start time instead of now.
        if ("2".equals(mKeyModel.getKeyType())) {
            //如果是时限钥匙,则设置开始时间为钥匙时限
            mStartTime.setText(mKeyModel.getStartTime());
        } else {
            mStartTime.setText(DateUtil.GetNow());
        }
        // Lock type "1" shows Bluetooth; when userLockId is not "0", the key is locked to
        // time-limited Bluetooth.
        if ("1".equals(mKeyModel.getLockType())) {
            // A non-zero userLockId takes the second-level path on send. Permanent is removed from
            // the choices, the time fields are shown, and key_type is preset to "2" to match the
            // label.
            if (!"0".equals(mKeyModel.getUserLockId())) {
                permissionItems = new String[]{"时限", "一次性"};
                mSelectTimeLayout.setVisibility(View.VISIBLE);
                mKeyType.setText("蓝牙");
                mUserPermission.setText("时限");
                key_type = "2";
                // Clearing the listeners and the row's drawables stops the key-type row from
                // opening the type chooser.
                mKeyType.setOnClickListener(null);
                mRlKeyType.setOnClickListener(null);
                mKeyType.setCompoundDrawables(null, null, null, null);
            }else {
                permissionItems = new String[]{"永久", "时限", "一次性"};
            }
            mKeyType.setText("蓝牙");
            mPermissionLayout.setVisibility(View.VISIBLE);
        } else if ("3".equals(mKeyModel.getLockType())) {
            if (!"0".equals(mKeyModel.getUserLockId())) {
                permissionItems = new String[]{"时限", "一次性"};
                mSelectTimeLayout.setVisibility(View.VISIBLE);
                mKeyType.setText("蓝牙");
                mUserPermission.setText("时限");
                key_type = "2";
                mKeyType.setOnClickListener(null);
            }else {
                permissionItems = new String[]{"永久", "时限", "一次性"};
            }
            mKeyType.setText("蓝牙");
            mRlKeyType.setOnClickListener(null);
            mKeyType.setCompoundDrawables(null, null, null, null);
            mPermissionLayout.setVisibility(View.VISIBLE);
        } else if ("4".equals(mKeyModel.getLockType()) || "5".equals(mKeyModel.getLockType())) {
            // Gateway locks default to "3" (gateway+password). A non-zero userLockId overrides it
            // to "4", plain gateway, further down.
            sendKeyType = "3";
            if (!"0".equals(mKeyModel.getUserLockId())) {
                permissionItems = new String[]{"时限", "一次性"};
                mSelectTimeLayout.setVisibility(View.VISIBLE);
                mKeyType.setText("网关");
                mUserPermission.setText("时限");
                key_type = "2";
                mKeyType.setOnClickListener(null);
                mRlKeyType.setOnClickListener(null);
                mKeyType.setCompoundDrawables(null, null, null, null);
                sendKeyType = "4";
            }else {
                permissionItems = new String[]{"永久", "时限", "一次性"};
                mKeyType.setText("网关+密码");
            }
            mPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            if (!"0".equals(mKeyModel.getUserLockId())) {
                mPermissionLayout.setVisibility(View.VISIBLE);
                mSelectTimeLayout.setVisibility(View.VISIBLE);
                mKeyType.setText("蓝牙");
                mUserPermission.setText("时限");
                key_type = "2";
                mKeyType.setOnClickListener(null);
                mRlKeyType.setOnClickListener(null);
                permissionItems = new String[]{"时限", "一次性"};
            } else {
                sendKeyType = "1";
            }
        }
    }

    private void initView() {
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        // Every later step dereferences mKeyModel without a check, so starting this screen without
        // the "keyModel" extra ends in a NullPointerException in initData.
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("keyModel");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mPhone = (EditText) findViewById(R.id.et_phone);
        mUserPermission = (TextView) findViewById(R.id.tv_user_permission);
        mSelectTimeLayout = (LinearLayout) findViewById(R.id.ll_select_time);
        mStartTime = (TextView) findViewById(R.id.tv_key_start);
        mEndTime = (TextView) findViewById(R.id.tv_key_end);
        mSendBtn = (TextView) findViewById(R.id.tv_send_key);
        mPermissionLayout = (LinearLayout) findViewById(R.id.ll_permission);
        mKeyType = (TextView) findViewById(R.id.tv_key_type);
        mSeletePhone = (ImageView) findViewById(R.id.iv_select_phone);
        mRlKeyType = (RelativeLayout) findViewById(R.id.rl_key_type);
        mSwichSendKey = (Switch) findViewById(R.id.switch_sendkey);
        mSwitchOpenLock = (Switch) findViewById(R.id.switch_notice);
        mSwichSendKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The flag is stored as a string, because it is put directly into the request
                // parameter map.
                if (isChecked) {
                    isOpenKeySend = "1";
                } else {
                    isOpenKeySend = "0";
                }
            }
        });
        mSwitchOpenLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isOpenLockNotify = "1";
                } else {
                    isOpenLockNotify = "0";
                }
            }
        });
        findViewById(R.id.rl_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, so one is added; month and day are
                        // zero-padded and midnight is appended. For example, monthOfYear 2 and day
                        // 5 give "-03-05 00:00" after the year.
                        mStartTime.setText(year + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + " 00:00");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // For a time-limited key sent by a holder of a time-limited key, the picker is
                // clamped to the sender's own validity window.
                if ("2".equals(key_type) && "2".equals(mKeyModel.getKeyType())) {
                    datePickerDialog.getDatePicker().setMinDate(DateUtil.str2Date(mKeyModel.getStartTime()).getTime());
                    // The extra 60000 ms (one minute) keeps the sender's end day itself selectable
                    // when the parsed end time falls exactly on a boundary.
                    datePickerDialog.getDatePicker().setMaxDate(DateUtil.str2Date(mKeyModel.getEndTime()).getTime() + 60000);
                } else if ("2".equals(key_type)) {
                    // Ten seconds are taken off now, so today stays selectable even though the
                    // minimum is computed just before the dialog appears.
                    datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 10000);
                }
                datePickerDialog.show();
            }
        });
        findViewById(R.id.rl_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mEndTime.setText(year + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + " 00:00");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // Same bounds as the start picker, so neither end of the new key can lie outside
                // the sender's own window.
                if ("2".equals(key_type) && "2".equals(mKeyModel.getKeyType())) {
                    datePickerDialog.getDatePicker().setMinDate(DateUtil.str2Date(mKeyModel.getStartTime()).getTime());
                    datePickerDialog.getDatePicker().setMaxDate(DateUtil.str2Date(mKeyModel.getEndTime()).getTime() + 60000);
                } else if ("2".equals(key_type)) {
                    datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 10000);
                }
                datePickerDialog.show();
            }
        });
        // Focuses the phone field and toggles the soft keyboard, so that typing can start at once.
        mPhone.setFocusable(true);
        mPhone.requestFocus();
        AppUtils.toggleInput(mContext);
        // For roleType "2" the send-key option row is hidden from the start; the permission dialog
        // applies the same rule again when time-limited is picked.
        if ("2".equals(mKeyModel.getRoleType()))
            findViewById(R.id.rl_is_sendkey).setVisibility(View.GONE);

    }

    /**
     * Asks the server for the lock's keyboard keys that have not yet been sent. The result is
     * delivered to mHandler with code 1002.
     */
    private void getKeyBoardList() {
        Map<String, String> map = new HashMap<>();
        map.put("lockId", mKeyModel.getLockId());
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1002, null, "https://api.lockservice.example/keybordKeyInfo/getUnSendedKeybordKeyListByLockId", map, null);
    }

    /**
     * Filled from the input widgets when the send button is pressed; the permission dialog clears
     * the two times for permanent and one-time keys.
     */
    private String phone;
    private String start_time;
    private String end_time;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.iv_select_phone:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(ContactsContract.Contacts.CONTENT_URI);
                // Request code 1001 is the one that onActivityResult checks before reading the
                // picked contact.
                startActivityForResult(intent, 1001);
                break;
            case R.id.ll_permission:
                //选择权限
                new AlertDialog.Builder(mContext, -1).setTitle("选择用户等级").setItems(permissionItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The choice is matched by its label, not its index, because permissionItems holds
                        // either three entries or two, so an index would mean different things.
                        mUserPermission.setText(permissionItems[i]);
                        // Permanent: times are cleared and hidden, and the send-key option is
                        // shown again whatever the role type.
                        if ("永久".equals(permissionItems[i])) {
                            key_type = "1";
                            start_time = "";
                            end_time = "";
                            mSelectTimeLayout.setVisibility(View.GONE);
                            mStartTime.setText("");
                            findViewById(R.id.rl_is_sendkey).setVisibility(View.VISIBLE);
                        } else if ("时限".equals(permissionItems[i])) {
                            key_type = "2";
                            mSelectTimeLayout.setVisibility(View.VISIBLE);
                            // When time-limited is picked again, the start time is refilled the
                            // same way initData fills it, because choosing permanent or one-time
                            // blanks it.
                            if ("2".equals(mKeyModel.getKeyType())) {
                                mStartTime.setText(mKeyModel.getStartTime());
                            } else {
                                mStartTime.setText(DateUtil.GetNow());
                            }
                            if ("2".equals(mKeyModel.getRoleType()))
                                findViewById(R.id.rl_is_sendkey).setVisibility(View.GONE);
                            else
                                findViewById(R.id.rl_is_sendkey).setVisibility(View.VISIBLE);
                        } else {
                            // Anything else is the one-time label. It hides both the time fields
                            // and the send-key option.
                            key_type = "3";
                            start_time = "";
                            end_time = "";
                            mSelectTimeLayout.setVisibility(View.GONE);
                            mStartTime.setText("");
                            findViewById(R.id.rl_is_sendkey).setVisibility(View.GONE);
                        }
                    }
                }).create().show();
                break;
            case R.id.rl_key_type:
                //选择钥匙类型
                if ("4".equals(mKeyModel.getLockType()) || "5".equals(mKeyModel.getLockType())) {
                    String[] items = new String[]{"网关+密码", "网关"};
                    new AlertDialog.Builder(mContext, -1).setTitle("钥匙类型").setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case 0:
                                    mPermissionLayout.setVisibility(View.VISIBLE);
                                    mKeyType.setText(items[i]);
                                    permissionItems = new String[]{"永久", "时限", "一次性"};
                                    sendKeyType = "3";
                                    break;
                                case 1:
                                    mPermissionLayout.setVisibility(View.VISIBLE);
                                    mKeyType.setText(items[i]);
                                    permissionItems = new String[]{"永久", "时限", "一次性"};
                                    sendKeyType = "4";
                                    break;
                            }
                        }
                    }).create().show();
                } else {
                    // Bluetooth choices: index 0 gives sendKeyType "1" and index 1 gives "2".
                    String[] items = new String[]{"蓝牙+密码", "蓝牙"};
                    new AlertDialog.Builder(mContext, -1).setTitle("钥匙类型").setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case 0:
                                    mPermissionLayout.setVisibility(View.VISIBLE);
                                    mKeyType.setText(items[i]);
                                    permissionItems = new String[]{"永久", "时限", "一次性"};
                                    sendKeyType = "1";
                                    break;
                                case 1:
                                    mPermissionLayout.setVisibility(View.VISIBLE);
                                    mKeyType.setText(items[i]);
                                    permissionItems = new String[]{"永久", "时限", "一次性"};
                                    sendKeyType = "2";
                                    break;
                            }
                        }
                    }).create().show();
                }
                break;
            case R.id.tv_send_key:
                // Spaces are removed before the mobile check, so numbers typed or picked with
                // spaces still validate.
                phone = mPhone.getText().toString().replace(" ", "").trim();
                start_time = mStartTime.getText().toString();
                end_time = mEndTime.getText().toString();
                if (!RegexUtil.isMobile(phone)) {
                    ToastUtil.show("手机号码有误，请重新选择");
                    return;
                }
                // Checks run in order: phone first, then that both times are set, then their
                // order. The first failing check shows a toast and stops the send without a
                // request.
                if ("2".equals(key_type) && (TextUtils.isEmpty(start_time) || TextUtils.isEmpty(end_time))) {
                    ToastUtil.show("请设置时限");
                    return;
                }
                if ("2".equals(key_type)) {
                    // Equal start and end times fail too, assuming isBefore is strict, so a
                    // time-limited key needs a range of at least one day through the pickers.
                    if (!DateUtil.isBefore(DateUtil.str2Date(start_time), DateUtil.str2Date(end_time))) {
                        ToastUtil.show("开始时间必须小于结束时间");
                        return;
                    }
                }
                //userLockId为0时调用发送钥匙接口，否则调用二级钥匙接口
                if ("0".equals(mKeyModel.getUserLockId())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("lockId", mKeyModel.getLockId());
                    params.put("phone", phone);
                    params.put("userLevel", user_level);
                    params.put("keyStatus", key_status);
                    params.put("keyType", key_type);
                    // Non-time-limited keys send empty startTime and endTime, so any leftover text
                    // in the end field is ignored.
                    if ("2".equals(key_type)) {
                        params.put("startTime", start_time);
                        params.put("endTime", end_time);
                    } else {
                        params.put("startTime", "");
                        params.put("endTime", "");
                    }
                    params.put("sendKeyType", sendKeyType);
                    params.put("isOpenLockNotify", isOpenLockNotify);
                    params.put("isOpenKeySend", isOpenKeySend);
                    // The reply comes back to onHandleMessage with code 1001.
                    RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, "https://api.lockservice.example/userKey/sendLockKey", params, null);
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("lockId", mKeyModel.getLockId());
                    params.put("phone", phone);
                    // The second-level request always uses user level "B" and does not send
                    // isOpenLockNotify.
                    params.put("userLevel", "B");
                    params.put("keyStatus", key_status);
                    params.put("keyType", key_type);
                    if ("2".equals(key_type)) {
                        params.put("startTime", start_time);
                        params.put("endTime", end_time);
                    } else {
                        params.put("startTime", "");
                        params.put("endTime", "");
                    }
                    // senderId is the stored "uid"; when none is stored it falls back to 0 and is
                    // sent as "0".
                    params.put("senderId", mSharedPerefercesUtil.getLong("uid", 0L) + "");
                    params.put("isOpenKeySend", isOpenKeySend);
                    params.put("sendKeyType", sendKeyType);
                    // The reply comes back to onHandleMessage with code 1002.
                    RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1002, null, "https://api.lockservice.example/userKey/sendSecondLevelKey", params, null);
                }
                break;

        }
    }

    /**
     * Builds a string of length decimal digits, chosen one at a time. A length of 0 gives an empty
     * array, and a negative length throws NegativeArraySizeException.
     */
    public static char[] generateRandomArray(int length) {
        char[] array = new char[length];
        String symbols = "0123456789";
        for (int i = 0; i < array.length; i++) {
            // Math.random() is in [0, 1), so multiplying by 10 and truncating gives an index from
            // 0 to 9; for example, 0.73 gives index 7, the digit '7'.
            int indexRan = (int) (Math.random() * symbols.length());
            array[i] = symbols.charAt(indexRan);
        }
        return array;
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        String res;
        // Codes 1001 and 1002 are the codes passed with the requests. A non-empty reply counts as
        // success, which notifies EVENT_EDITE_KEY listeners and closes the screen.
        switch (msg.what) {
            case 1001:
                res = msg.obj.toString();
                if (!TextUtils.isEmpty(res)) {
                    ToastUtil.show("发送成功");
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_EDITE_KEY, "发送钥匙"));
                    finish();
                } else {
                    ToastUtil.show("发送失败");
                }
                break;
            case 1002:
                res = msg.obj.toString();
                if (!TextUtils.isEmpty(res)) {
                    ToastUtil.show("发送成功");
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_EDITE_KEY, "发送钥匙"));
                    finish();
                } else {
                    ToastUtil.show("发送失败");
                }
                break;
            // For -1, msg.obj holds text that is shown as is, with a fallback message when it is
            // empty.
            case -1:
                res = msg.obj.toString();
                if (TextUtils.isEmpty(res)) {
                    ToastUtil.show("钥匙发送失败");
                } else {
                    ToastUtil.show(res);
                }
                break;
            // -2 carries no payload to read and only shows a network-failure toast.
            case -2:
                ToastUtil.show("网络连接失败");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String phoneNum = null;
        // Only a successful pick for request 1001 is handled; other results just go on to the
        // superclass.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            if (data == null) {
                return;
            }
            Uri contactData = data.getData();
            if (contactData == null) {
                return;
            }
            // The cursor's first row is the picked contact, which is used to read its ID and its
            // has-phone flag.
            Cursor cursor = managedQuery(contactData, null, null, null, null);

            if (cursor.moveToFirst()) {
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String contactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                // HAS_PHONE_NUMBER is stored as "1" or "0" and is mapped to a boolean here.
                Boolean isHavePhone = Boolean.parseBoolean(hasPhone
                        .equalsIgnoreCase("1") ? "true" : "false");
                if (isHavePhone) {
                    Cursor phones = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                            null,
                            null);
                    // Each of the contact's numbers overwrites phoneNum, so the last row returned
                    // is the one used; each is also set as the window title.
                    while (phones.moveToNext()) {
                        phoneNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        setTitle(phoneNum);
                    }
                    phones.close();
                }
            }
            // 所选联系人没有电话号码
            if (phoneNum == null) {
                ToastUtil.show("手机号码有误，请重新选择");
            } else {
                phoneNum = phoneNum.replaceAll(" ", "");
                // An invalid number is still put into the field after the toast, so the user can
                // edit it; the send step checks it again.
                if (!RegexUtil.isMobile(phoneNum)) {
                    ToastUtil.show("手机号码有误，请重新选择");
                }
                mPhone.setText(phoneNum);
            }
        }
        // Called for every result, including the early-return-free paths for other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing is reported to TCAgent under pageName; onPause ends the same page name.
        TCAgent.onPageStart(mContext, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext, pageName);
    }
}
