/*
 * Abstract base that passes both durations, in milliseconds, straight to CountDownTimer, leaving
 * onTick and onFinish to subclasses.
 */
package com.eldatia.caogen.smartlock.bluetooth.common;

import android.os.CountDownTimer;

/**
 * 倒计时器：每 countDownInterval 毫秒调用一次 onTick，到时调用 onFinish，cancel 可中途停止。
 */
public abstract class MyCountDownTimer extends CountDownTimer {

    public MyCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
