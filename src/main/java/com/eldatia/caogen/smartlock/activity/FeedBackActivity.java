/*
 * Collects free-text feedback, counts it against a 200-character limit, and posts it with the
 * stored user id through RequestHandler. The send button refuses input that is empty once spaces
 * are removed; otherwise addFeedBack sends request code 1001, and onHandleMessage turns the reply
 * codes into toasts, closing the screen on success. Page start and end are reported to TCAgent
 * from onResume and onPause under pageName.
 */
package com.eldatia.caogen.smartlock.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 意见反馈
 */

public class FeedBackActivity extends BaseSwipeBackActivity{

    private SharedPerefercesUtil mSharedPerefercesUtil;
    private ImageView mBackBtn;
    private TextView mTitle;
    private TextView mSendText;
    private EditText mEditText;
    private TextView mTextNum;

    /**
     * The same label is used for the start and end calls, so both refer to one page.
     */
    private String pageName = "意见反馈";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callback);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();
    }

    private void initView() {
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);

        mEditText = (EditText) findViewById(R.id.et_callback);
        mSendText = (TextView) findViewById(R.id.tv_send);
        mTextNum = (TextView) findViewById(R.id.tv_text_num);

        mTitle.setText("意见反馈");
        mSendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only ordinary spaces are stripped before the emptiness check, so input made only
                // of spaces is refused, while text containing other whitespace such as newlines
                // passes.
                if(TextUtils.isEmpty(mEditText.getText().toString().replaceAll(" ",""))){
                    ToastUtil.show("反馈内容不能为空！");
                }else{
                    addFeedBack();
                }

            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0){
                    // Past 200 characters the method returns after the toast, so the counter keeps
                    // its last value; for example, typing a 201st character leaves "200/200".
                    if(s.length() > 200){
                        ToastUtil.show("请输入200字以内");
                        return;
                    }
                    // The counter shows the current length over 200, so 37 characters give
                    // "37/200". It is only updated for non-empty text.
                    mTextNum.setText(s.length() + "/200");
                }
            }
        });

    }

    private void addFeedBack() {
        Map<String, String> map = new HashMap<>();
        // The user id comes from the "uid" preference, read as a long with default 0L and turned
        // into a string.
        map.put("userId", mSharedPerefercesUtil.getLong("uid", 0L) + "");
        map.put("content", mEditText.getText().toString());
        // 1001 is the code that onHandleMessage matches to show the success toast and close the
        // screen.
        RequestHandler.addRequestWithDialog(1, mContext, mHandler, 1001, null, "https://www.smartlock.example/feedback/addFeedback", map, null);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case -1:
                // A -1 reply carries a text in msg.obj, which is shown as-is, or a generic failure
                // toast is shown when that text is empty.
                String result = msg.obj.toString();
                if (TextUtils.isEmpty(result)){
                    ToastUtil.show("反馈发送失败");
                }else {
                    ToastUtil.show(result);
                }
                break;
            case -2:
                ToastUtil.show("网络连接失败");
                break;
            case 1001:
                ToastUtil.show("反馈发送成功");
                finish();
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
