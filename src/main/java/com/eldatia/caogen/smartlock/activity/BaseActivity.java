/*
 * Base screen that creates a MyHandler bound to this activity and a LoadingDialog in onCreate.
 * Subclasses pass mHandler to their requests and receive the replies in onHandleMessage, keyed by
 * msg.what.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.eldatia.caogen.smartlock.utils.dialog.LoadingDialog;
import com.eldatia.caogen.smartlock.utils.hander.IHandleMessage;
import com.eldatia.caogen.smartlock.utils.hander.MyHandler;

/**
 * 基本页面
 * Like BaseSwipeBackActivity, without the swipe-back gesture.
 */
public class BaseActivity extends AppCompatActivity implements IHandleMessage {
    public Context mContext;
    /**
     * Built in onCreate, so it is null until super.onCreate has run in a subclass.
     */
    protected MyHandler<BaseActivity> mHandler;
    public LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new MyHandler<>(this);
        mLoadingDialog = new LoadingDialog(this);
    }

    /**
     * Ignores every message; each subclass overrides it and switches on msg.what.
     */
    @Override
    public void onHandleMessage(Message msg) {

    }
}
