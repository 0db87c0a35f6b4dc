/*
 * Base for the app's swipe-to-close pages. onCreate creates the shared message handler and both
 * dialogs, and onHandleMessage is an empty hook that subclasses override to receive request
 * results.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;

import com.eldatia.caogen.smartlock.utils.dialog.LoadingDialog;
import com.eldatia.caogen.smartlock.utils.hander.IHandleMessage;
import com.eldatia.caogen.smartlock.utils.hander.MyHandler;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 基本页面
 * 可以响应手势取消
 */
public class BaseSwipeBackActivity extends SwipeBackActivity implements IHandleMessage {
    public Context mContext;
    protected MyHandler<BaseSwipeBackActivity> mHandler;//全局异步交换机
    public LoadingDialog mLoadingDialog;//加载框
    protected ProgressDialog progressDialog;//进度条

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is given this activity so that replies reach onHandleMessage. Subclasses
        // must call super.onCreate before sending any request with mHandler.
        mHandler = new MyHandler<>(this);
        mLoadingDialog = new LoadingDialog(this);
        progressDialog = new ProgressDialog(this);
    }


    @Override
    public void onHandleMessage(Message msg) {

    }
}
