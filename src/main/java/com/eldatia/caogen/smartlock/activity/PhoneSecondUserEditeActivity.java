/*
 * Lets a user edit one key, passed in through the "keyModel" intent extra, and sends the changes
 * to the server. initView must run before initData, because it fetches the key and the views that
 * initData fills. The dialogs and date pickers in onClick then write into that same keyModel and
 * into the time labels, and the submit branch reads both back into one request. The reply reaches
 * onHandleMessage under the code 1001 given with the request. On success an EventBusBean with
 * EVENT_EDITE_KEY is posted, which PhoneUserListActivity uses to reload its list, and the screen
 * closes.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 二级用户钥匙修改
 */
public class PhoneSecondUserEditeActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitle;
    private TextView mUserNameText;
    private TextView mPhoneText;
    private TextView mKeyTypeText;
    private TextView mStartTimeText;
    private TextView mEndTimeText;
    private TextView mKeyStatusText;
    private TextView mSubmitText;

    /**
     * The key being edited, taken from the intent; the dialogs change its type and status in
     * place, so the submit sends whatever was picked last.
     */
    private KeyModel keyModel;

    /**
     * Read once when the activity is created, so both date pickers open on that day rather than on
     * the date already shown in a label.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Page name given to TCAgent in onResume and onPause, so each visit is timed between those two
     * calls.
     */
    private String pageName = "二级用户钥匙修改";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phoneuser_detiles);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
        initData();

    }

    /**
     * Fills the views from keyModel, so keyModel must already be set; without the extra, the first
     * getter call here would throw.
     */
    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(this);
        mTitle.setText("用户信息管理");

        mSubmitText.setOnClickListener(this);

        mUserNameText.setText(keyModel.getUserName());
        mPhoneText.setText(keyModel.getUserMobile());
        // Type "1" and "2" get their own labels, and any other value falls to the one-time label.
        // Only type "2" shows the stored start and end times and makes the two labels clickable to
        // open the date pickers.
        if ("1".equals(keyModel.getKeyType())) {
            mKeyTypeText.setText("永久性");
        } else if ("2".equals(keyModel.getKeyType())) {
            mKeyTypeText.setText("时效性");
            mStartTimeText.setText(keyModel.getStartTime());
            mEndTimeText.setText(keyModel.getEndTime());
            mStartTimeText.setOnClickListener(this);
            mEndTimeText.setOnClickListener(this);
        } else {
            mKeyTypeText.setText("一次性");
        }

        // Status "1" shows as usable and any other value as frozen, so an unknown code still reads
        // as frozen.
        if ("1".equals(keyModel.getKeyStatus())) {
            mKeyStatusText.setText("可用");
        } else {
            mKeyStatusText.setText("冻结");
        }

        mKeyTypeText.setOnClickListener(this);
        mKeyStatusText.setOnClickListener(this);
    }

    private void initView() {
        // Has to come before initData, which reads keyModel straight away.
        keyModel = (KeyModel) getIntent().getSerializableExtra("keyModel");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);

        mUserNameText = (TextView) findViewById(R.id.tv_user_name);
        mPhoneText = (TextView) findViewById(R.id.tv_user_phone);
        mKeyTypeText = (TextView) findViewById(R.id.tv_user_type);
        mStartTimeText = (TextView) findViewById(R.id.tv_user_starttime);
        mEndTimeText = (TextView) findViewById(R.id.tv_user_endtime);
        mKeyStatusText = (TextView) findViewById(R.id.tv_user_status);
        mSubmitText = (TextView) findViewById(R.id.tv_submit);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_user_status:
                // The row index maps to a status code: row 0 sets "1" and row 1 sets "2", matching
                // how initData reads the status back.
                final String[] items = {"可用", "冻结"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, -2);
                builder.setTitle("选择钥匙状态")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mKeyStatusText.setText(items[which]);
                                if (which == 0) {
                                    keyModel.setKeyStatus("1");
                                } else {
                                    keyModel.setKeyStatus("2");
                                }

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            case R.id.tv_user_type:
                // Two choices are offered: row 0 sets type "2" and row 1 sets type "3"; type "1"
                // is not among them.
                final String[] typeItems = {"时限", "一次性"};
                AlertDialog.Builder typeBuilder = new AlertDialog.Builder(mContext, -2);
                typeBuilder.setTitle("选择用户等级")
                        .setItems(typeItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mKeyTypeText.setText(typeItems[which]);
                                if (which == 0) {
                                    // Time-limited: the time labels become clickable, so the user
                                    // can set the dates that the submit will send.
                                    keyModel.setKeyType("2");

                                    mStartTimeText.setOnClickListener(PhoneSecondUserEditeActivity.this);
                                    mEndTimeText.setOnClickListener(PhoneSecondUserEditeActivity.this);
                                } else {
                                    // One-time: the pickers are detached and the labels emptied,
                                    // so the submit then sends empty start and end times.
                                    keyModel.setKeyType("3");
                                    mStartTimeText.setOnClickListener(null);
                                    mEndTimeText.setOnClickListener(null);
                                    mStartTimeText.setText("");
                                    mEndTimeText.setText("");
                                }

                            }
                        });
                AlertDialog typeAlertDialog = typeBuilder.create();
                typeAlertDialog.show();
                break;
            case R.id.tv_user_starttime:
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                        // The picker's month is zero-based, hence the +1, and month and day get a
                        // leading zero below 10. For example, month index 2 and day 5 give
                        // "-03-05", and month index 10 and day 12 give "-11-12". The time part is
                        // always 00:00.
                        mStartTimeText.setText(year + "-" + (month + 1 < 10 ? "0" + (month + 1) : month + 1) + "-"
                                + (dayOfMonth < 10 ? "0" + (dayOfMonth) : dayOfMonth) + " 00:00");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.tv_user_endtime:
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                        // Same format as the start time, written to the end label that the submit
                        // reads.
                        mEndTimeText.setText(year + "-" + (month + 1 < 10 ? "0" + (month + 1) : month + 1) + "-"
                                + (dayOfMonth < 10 ? "0" + (dayOfMonth) : dayOfMonth) + " 00:00");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.tv_submit:
                // Builds the update from keyModel as edited plus the two labels; userLevel is
                // always sent as "B".
                Map<String, String> map = new HashMap<>();
                map.put("phoneKeyId", keyModel.getKeyId());
                map.put("userLevel", "B");
                map.put("keyType", keyModel.getKeyType());
                map.put("keyStatus", keyModel.getKeyStatus());
                // The dates are read back from the labels, where the date pickers put them.
                map.put("startTime", mStartTimeText.getText().toString());
                map.put("endTime", mEndTimeText.getText().toString());
                // The 1001 passed here is the what code that the reply arrives under in
                // onHandleMessage.
                RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null,
                        "https://lockservice.example/userKey/updateUserKeyInfo", map, null);
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            // -1 carries an error text in msg.obj, and an empty one falls back to a generic
            // failure toast; -2 is for a failed connection.
            case -1:
                String errorMsg = msg.obj.toString();
                if (TextUtils.isEmpty(errorMsg))
                    ToastUtil.show("修改钥匙失败");
                else
                    ToastUtil.show(errorMsg);
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            // Any non-empty body counts as success and is not parsed. The posted event makes
            // PhoneUserListActivity fetch its list again before this screen closes.
            case 1001:
                String response = msg.obj.toString();
                if (!TextUtils.isEmpty(response)) {
                    ToastUtil.show("修改钥匙成功");
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_EDITE_KEY, "修改钥匙"));
                    finish();
                } else
                    ToastUtil.show("修改钥匙失败");
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(mContext, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext, pageName);
    }
}
