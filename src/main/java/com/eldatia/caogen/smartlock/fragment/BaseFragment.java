/*
 * Base fragment that creates, in onCreate, a MyHandler bound to itself and a LoadingDialog for
 * subclasses to use.
 */
package com.eldatia.caogen.smartlock.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.eldatia.caogen.smartlock.utils.dialog.LoadingDialog;
import com.eldatia.caogen.smartlock.utils.hander.IHandleMessage;
import com.eldatia.caogen.smartlock.utils.hander.MyHandler;

public class BaseFragment extends Fragment implements IHandleMessage {

    protected MyHandler<BaseFragment> mHandler;

    public LoadingDialog mLoadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is built with this fragment, which is passed as an IHandleMessage.
        // onHandleMessage is empty here, so subclasses override it.
        mHandler = new MyHandler<>(this);
        // The dialog is built from the host activity during onCreate.
        mLoadingDialog = new LoadingDialog(getActivity());
    }

    @Override
    public void onHandleMessage(Message msg) {

    }
}
