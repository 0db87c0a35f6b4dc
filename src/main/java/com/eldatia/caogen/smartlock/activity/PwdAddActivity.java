/*
 * First step of adding a keypad password key for a lock. The user enters a name and a password,
 * picks a type (1 permanent, 2 timed, 3 one-time) and may pick start and end dates. Next validates
 * name and password, then stores them with the type and both date texts in a KeybordBean on the
 * KeyModel. It then forwards the model to PwdAddTwoActivity. The static mPwdAddActivity exposes
 * the live instance to other screens.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.bluetooth.model.KeybordBean;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import java.util.Calendar;

/**
 * 密码钥匙录入1
 */
public class PwdAddActivity extends BaseSwipeBackActivity implements View.OnClickListener {


    private EditText mPwdText;
    private EditText mName;
    private TextView mPrimissonText;
    private TextView mNext;
    private ImageView mBackBtn;
    private TextView mTitle;
    /**
     * Defaults to "1" to match the first dialog choice, and changes only when the user picks from
     * the permission dialog.
     */
    private String key_type = "1";
    private LinearLayout mSelectTimeLayout;
    private TextView mTimeEnd;
    private TextView mTimeStart;
    private KeyModel mKeyModel;
    public static PwdAddActivity mPwdAddActivity;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pwd);
        mContext = this;
        // Overwritten on every onCreate and cleared when that instance is destroyed, so it refers
        // to the most recently created instance while it lives.
        mPwdAddActivity = this;
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points at this instance, so destroying an older instance
        // cannot wipe a newer one's reference.
        if (mPwdAddActivity == this) {
            mPwdAddActivity = null;
        }
    }


    private void initData() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("密码信息录入");
        mBackBtn.setOnClickListener(this);
        mPrimissonText.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mTimeStart.setOnClickListener(this);
        mTimeEnd.setOnClickListener(this);
    }

    private void initView() {
        // Read under "keyModel"; Next writes into it, so it must be present.
        mKeyModel = (KeyModel) getIntent().getSerializableExtra("keyModel");
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mName = (EditText) findViewById(R.id.et_name);
        mPwdText = (EditText) findViewById(R.id.et_add_pwd);
        mPrimissonText = (TextView) findViewById(R.id.tv_user_permission);
        mNext = (TextView) findViewById(R.id.tv_next);
        mSelectTimeLayout = (LinearLayout) findViewById(R.id.ll_select_time);
        mTimeStart = (TextView) findViewById(R.id.tv_key_start);
        mTimeEnd = (TextView) findViewById(R.id.tv_key_end);

    }



    /**
     * Captured when the activity is created, so both date pickers open on that day rather than on
     * the current time.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_user_permission: {
                final String[] items = {"永久", "时限", "一次性"};
                final AlertDialog alertDialog = new AlertDialog.Builder(mContext, -3).setTitle("选择用户等级").setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrimissonText.setText(items[which]);
                        // The dialog index maps to key_type: 0 gives "1", 1 gives "2", anything
                        // else gives "3". Only the timed choice shows the date row.
                        if (which == 0) {
                            key_type = "1";
                            mSelectTimeLayout.setVisibility(View.GONE);
                        } else if (which == 1) {
                            key_type = "2";
                            mSelectTimeLayout.setVisibility(View.VISIBLE);
                        } else {
                            key_type = "3";
                            mSelectTimeLayout.setVisibility(View.GONE);
                        }
                    }
                }).create();
                alertDialog.show();
                break;
            }
            case R.id.tv_key_start:
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int year, int monthOfYear, int dayOfMonth) {
                        String yearStr = year + "";
                        // The year keeps its last two digits, monthOfYear is zero-based so one is
                        // added, month and day are zero-padded to two digits, and a fixed "-00-00"
                        // is appended. For example monthOfYear 2 becomes "03" and day 5 becomes
                        // "05".
                        mTimeStart.setText(yearStr.substring(yearStr.length() - 2) + "-" + (monthOfYear + 1 < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + "-00-00");

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.tv_key_end:
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int year, int monthOfYear, int dayOfMonth) {
                        String yearStr = year + "";
                        // Same format as the start date, so both fields always share one shape.
                        mTimeEnd.setText(yearStr.substring(yearStr.length() - 2) + "-" + (monthOfYear + 1 < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + "-00-00");

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.tv_next:
                // Each break leaves the switch without navigating, so a failed check simply keeps
                // the user on this screen.
                if (TextUtils.isEmpty(mName.getText().toString())) {
                    ToastUtil.show("钥匙名称不能为空");
                    break;

                }
                if (TextUtils.isEmpty(mPwdText.getText().toString())) {
                    ToastUtil.show("钥匙密码不能为空");
                    break;

                }
                KeybordBean keybordBean = new KeybordBean();
                keybordBean.setNickName(mName.getText().toString());
                keybordBean.setKeyPassword(mPwdText.getText().toString());
                keybordBean.setKeyType(key_type);
                // Both times are read from the text views whatever key_type is, so dates picked
                // before switching away from timed are still sent.
                keybordBean.setStartTime(mTimeStart.getText().toString());
                keybordBean.setEndTime(mTimeEnd.getText().toString());
                // The bean rides inside the model, which is the only thing passed to the next
                // step.
                mKeyModel.setKeybordKeyVo(keybordBean);
                startActivity(new Intent(mContext, PwdAddTwoActivity.class).putExtra("keyModel", mKeyModel));

                break;
            case R.id.head_back:
                finish();
                break;
        }
    }
}
