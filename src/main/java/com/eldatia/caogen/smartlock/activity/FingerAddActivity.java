/*
 * Prepares fingerprint enrollment for the lock in the KeyModel passed by the caller. The user
 * names the fingerprint and chooses permanent access (type "1", the default) or time-limited
 * access (type "2"); for time-limited access the user also picks start and end days. Tapping next
 * validates the input locally, then asks the server to check the nickname for that lock under
 * request code 1001. Only a non-empty success reply opens FingerAddTwoActivity with the key, name,
 * times and type. The screen also closes on an EVENT_ADD_FINGER event; it registers with EventBus
 * in onCreate and unregisters in onDestroy.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.DateUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FingerAddActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * The lock the fingerprint belongs to, read from the "KeyModel" intent extra. Its lock id goes
     * into the nickname check, and the model is forwarded to the next screen.
     */
    private KeyModel mKeyModel;
    private Context mContext;
    private ImageView mBackBtn;
    private TextView mNext, mTitle;
    private EditText mFingerName;
    private TextView mStartTime;
    private TextView mEndTime;
    private LinearLayout mLlDate;
    private RelativeLayout mRlPermission;
    private TextView mTypeText;
    /**
     * The access type sent as "keyType": "1" means permanent and "2" means time-limited. initData
     * sets it to "1", and only the permission dialog changes it.
     */
    private String mType;
    /**
     * These hold the values read from the views at the moment next is tapped, so the success reply
     * forwards exactly what was validated, even if the fields change while the request runs.
     */
    private String mName;
    private String mStart;
    private String mEnd;

    private String pageName = "录入指纹准备页面";

    /**
     * Captured once when the activity is created and used only as the initial date of both
     * pickers.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_finger_two);
        MyApplication.getInstance().addActivity(this);
        mContext = FingerAddActivity.this;
        EventBus.getDefault().register(this);
        // initView must run before initData, because initData sets listeners and text on the views
        // that initView looks up.
        initView();
        initData();
    }

    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("添加指纹");
        mBackBtn.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mRlPermission.setOnClickListener(this);
        mType = "1";
    }

    private void initView() {
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("KeyModel");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mFingerName = (EditText) findViewById(R.id.tv_finger_name);
        mTypeText = (TextView) findViewById(R.id.tv_user_permission);
        mStartTime = (TextView) findViewById(R.id.tv_start_time);
        mEndTime = (TextView) findViewById(R.id.tv_end_time);
        mNext = (TextView) findViewById(R.id.tv_next);
        mLlDate = (LinearLayout) findViewById(R.id.ll_date);
        mRlPermission = (RelativeLayout) findViewById(R.id.rl_permission);

        findViewById(R.id.rl_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so one is added, and month and day are
                        // zero-padded. For example, the fifth day of the third month gives
                        // monthOfYear 2 and text ending "-03-05 00:00". Only the day is chosen;
                        // the time is fixed at midnight.
                        mStartTime.setText(year + "-" + ((monthOfYear + 1) < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth) + " 00:00");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The earliest selectable date is the current moment minus ten seconds, so days
                // before today cannot be picked.
                datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 10000);
                datePickerDialog.show();


            }
        });
        findViewById(R.id.rl_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mEndTime.setText(year + "-" + ((monthOfYear + 1) < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth) + " 00:00");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // This uses the same lower bound as the start picker. The end date is not limited
                // by the chosen start here; that order is checked when next is tapped.
                datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 10000);
                datePickerDialog.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_next:
                mName = mFingerName.getText().toString();
                mStart = mStartTime.getText().toString();
                mEnd = mEndTime.getText().toString();

                // Validation runs in order and stops at the first failure: blank name (ordinary
                // spaces removed), name too long, then the three time checks, which apply to type
                // "2" only.
                if (TextUtils.isEmpty(mName.replaceAll(" ", ""))) {
                    ToastUtil.show("指纹名称不能为空！");
                    return;
                }
                try {
                    // Length is measured in GBK bytes, where ASCII characters take one byte and
                    // Chinese characters two. So up to 10 letters or 5 Chinese characters pass,
                    // and a sixth Chinese character (12 bytes) is refused.
                    if (mName.getBytes("GBK").length > 10) {
                        ToastUtil.show("指纹名称过长，请重新输入");
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    // If GBK is unavailable, the exception is only logged and the name goes on
                    // without a length check.
                    e.printStackTrace();
                }

                if ("2".equals(mType) && TextUtils.isEmpty(mStart)) {
                    ToastUtil.show("开始时间不能为空！");
                    return;
                } else if ("2".equals(mType) && TextUtils.isEmpty(mEnd)) {
                    ToastUtil.show("结束时间不能为空！");
                    return;
                } else if ("2".equals(mType) && !DateUtil.isBefore(DateUtil.str2Date(mStart), DateUtil.str2Date(mEnd))) {
                    ToastUtil.show("开始时间必须小于结束时间");
                    return;
                }

                Map<String, String> map = new HashMap<>();
                map.put("nickName", mName);
                map.put("lockId", mKeyModel.getLockId());
                // The name is checked on the server against the given lock. Code 1001 ties the
                // reply to the branch in onHandleMessage that opens the next step.
                RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, "https://www.smartlock.example/fingerMarkKey/checkNickname", map, null);
                break;
            case R.id.rl_permission:
                final String[] types = new String[]{"时限", "永久"};
                new AlertDialog.Builder(mContext, -1).setTitle("选择权限").setItems(types,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // Choosing time-limited shows the date row and prefills
                                        // the start with DateUtil.GetNow(). Choosing permanent
                                        // hides the row and clears the start text, leaving the end
                                        // text as it was.
                                        mType = "2";
                                        mTypeText.setText("时限");
                                        mLlDate.setVisibility(View.VISIBLE);
                                        mStartTime.setText(DateUtil.GetNow());
                                        break;
                                    case 1:
                                        mType = "1";
                                        mTypeText.setText("永久");
                                        mLlDate.setVisibility(View.GONE);
                                        mStartTime.setText("");
                                        break;
                                }
                            }
                        }).create().show();
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventBusBean event) {
        // Any EVENT_ADD_FINGER event closes this screen; other codes are ignored.
        if (event.getCode() == Constants.EVENT_ADD_FINGER) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case -1:
                String result = msg.obj.toString();
                if (TextUtils.isEmpty(result)){
                    ToastUtil.show("验证失败");
                }else {
                    ToastUtil.show(result);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case 1001:
                // A success reply with an empty body counts as a failed check and shows the same
                // toast as an empty -1 reply.
                if (!TextUtils.isEmpty(msg.obj.toString())){
                    startActivity(new Intent(mContext, FingerAddTwoActivity.class)
                            .putExtra("KeyModel",mKeyModel)
                            .putExtra("name",mName)
                            .putExtra("startTime",mStart)
                            .putExtra("endTime",mEnd)
                            .putExtra("keyType",mType));
                }else {
                    ToastUtil.show("验证失败");
                }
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
