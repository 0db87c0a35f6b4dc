/*
 * Sends a server request that grants a user a key for the lock passed in through the intent's
 * "keyModel" extra, addressed to a phone number. initView binds the views and reads that extra,
 * and initData wires every clickable view to onClick. onClick lets the user choose a timed or
 * one-time key and pick start and end dates, which keeps key_type and the two date views up to
 * date. On send it reads the phone and dates back from the views into a request map. The reply
 * comes back to onHandleMessage under code 1001, with -1 and -2 for errors.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 发送普通用户钥匙
 */

public class SendKeyTwoActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private ImageView mBackBtn;
    private TextView mTitle;
    private EditText mPhone;
    /**
     * user_level and key_status are never reassigned here, so every request sends "B" and "1".
     */
    private String user_level="B";
    private String key_status="1";
    /**
     * "2" belongs to the first dialog choice (时限) and "3" to the second (一次性); "2" also applies
     * until the user picks one.
     */
    private String key_type="2";
    /**
     * All three are read again from the views on every send, so any earlier value is overwritten
     * then.
     */
    private String phone,start_time,end_time;
    private TextView mUserPermission;
    private TextView mSendBtn;
    private SharedPerefercesUtil mSharedPerefercesUtil;
    private Context mContext;
    private KeyModel mKeyModel;
    private LinearLayout mSelectTimeLayout;
    private TextView mStartTime,mEndTime;
    /**
     * Created once with the activity, so both date pickers open on the date the activity was
     * constructed.
     */
    private Calendar calendar=Calendar.getInstance();
    /**
     * Labels the TCAgent page-start and page-end events sent from onResume and onPause.
     */
    private String pageName="普通用户发送钥匙";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_key_two);
        MyApplication.getInstance().addActivity(this);
        // mContext must be set before initView, which builds SharedPerefercesUtil from it.
        mContext=this;
        initView();
        // initData needs the views that initView has just assigned, so the order matters.
        initData();
    }



    private void initData(){
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(this);
        mTitle.setText("发送钥匙");
        mUserPermission.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
    }
    private void initView(){
        mSharedPerefercesUtil=new SharedPerefercesUtil(mContext);
        // The send branch calls mKeyModel.getLockId() without a null check, so the starting intent
        // must carry "keyModel".
        mKeyModel=(KeyModel) getIntent().getSerializableExtra("keyModel");
        mBackBtn= (ImageView) findViewById(R.id.head_back);
        mTitle= (TextView) findViewById(R.id.head_title);
        mPhone= (EditText) findViewById(R.id.et_phone);
        mUserPermission= (TextView) findViewById(R.id.tv_user_permission);
        mSelectTimeLayout= (LinearLayout) findViewById(R.id.ll_select_time);
        mStartTime= (TextView) findViewById(R.id.tv_key_start);
        mEndTime= (TextView) findViewById(R.id.tv_key_end);
        mSendBtn= (TextView) findViewById(R.id.tv_send_key);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.head_back:
                finish();
                break;
            case R.id.tv_user_permission://选择用户等级
                final String items[]= new String[]{"时限","一次性"};
                new AlertDialog.Builder(mContext,-2).setTitle("选择用户等级").setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Picking index 0 shows the time layout; picking index 1 clears both dates
                        // and hides it.
                        mUserPermission.setText(items[i]);
                        if(i==0){
                            key_type="2";
                            mSelectTimeLayout.setVisibility(View.VISIBLE);
                        }else {
                            key_type="3";
                            start_time="";
                            end_time="";
                            // Clearing the text views is what empties the request, because the
                            // send branch reads the dates from these views.
                            mStartTime.setText("");
                            mEndTime.setText("");
                            mSelectTimeLayout.setVisibility(View.GONE);
                        }

                    }
                }).create().show();
                break;
            case R.id.tv_send_key://发送钥匙
                phone=mPhone.getText().toString();
                start_time=mStartTime.getText().toString();
                end_time=mEndTime.getText().toString();
                // Only an empty phone stops the send. Any other text goes to the server unchecked,
                // and empty start or end times are sent as empty strings.
                if("".equals(phone)||phone==null){
                    ToastUtil.show("手机号码不能为空");
                    return;
                }
                Map<String,String> map=new HashMap<String,String>();
                map.put("lockId",mKeyModel.getLockId());
                map.put("phone",phone);
                map.put("userLevel",user_level);
                map.put("keyStatus",key_status);
                map.put("keyType",key_type);
                map.put("startTime",start_time);
                map.put("endTime",end_time);
                // The sender is the stored "uid", sent as "0" when none is stored.
                map.put("senderId",mSharedPerefercesUtil.getLong("uid",0)+"");
                // The reply is routed to onHandleMessage with what 1001.
                RequestHandler.addRequestWithDialog(1,mContext,mHandler,1001,null, "https://api.smartlock.example/userKey/sendSecondLevelKey",map,null);
                break;
            case R.id.tv_key_start://开始时间
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 1 is added, and single digits get a
                        // leading zero: month index 2 becomes "03" and day 5 becomes "05". The
                        // time is always " 00:00".
                        mStartTime.setText(year+"-"+((monthOfYear+1)<10?("0"+(monthOfYear+1)):(monthOfYear+1))+"-"+(dayOfMonth<10?("0"+dayOfMonth):dayOfMonth)+" 00:00");
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.tv_key_end://结束时间
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // Same format as the start date; nothing checks that the end date comes
                        // after the start date.
                        mEndTime.setText(year+"-"+((monthOfYear+1)<10?("0"+(monthOfYear+1)):(monthOfYear+1))+"-"+(dayOfMonth<10?("0"+dayOfMonth):dayOfMonth)+" 00:00");
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // super runs first; -1 carries a server message, -2 is a network failure, and 1001 is the
        // send reply.
        switch (msg.what) {
            case -1:
                // Calls msg.obj.toString(), so msg.obj must be non-null for both this case and
                // 1001.
                String errorMsg = msg.obj.toString();
                if (TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.show("钥匙发送失败");
                } else {
                    ToastUtil.show(errorMsg);
                }
                break;
            case -2://网络错误
                ToastUtil.show("网络连接失败");
                break;
            case 1001://发送钥匙
                // Success is judged only by a non-empty reply text; the screen closes only then.
                if(!TextUtils.isEmpty(msg.obj.toString())){
                    ToastUtil.show("发送成功");
                    finish();
                }else{
                    ToastUtil.show("发送失败");
                }
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same pageName.
        TCAgent.onPageStart(mContext, pageName);
    }
    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext,pageName);
    }
}
