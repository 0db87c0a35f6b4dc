package com.eldatia.caogen.smartlock.utils.hander;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-looper handler that hands each message to its owner, held weakly so a closed screen is not
 * kept alive by a reply still on its way.
 */
public class MyHandler<T extends IHandleMessage> extends Handler {
    private final WeakReference<T> mOwner;

    public MyHandler(T owner) {
        super(Looper.getMainLooper());
        mOwner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        T owner = mOwner.get();
        if (owner != null) {
            owner.onHandleMessage(msg);
        }
    }
}
