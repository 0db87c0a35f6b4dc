/*
 * Touch handling works on a 3x3 grid that onSizeChanged lays out. Each down or move adds every dot
 * within reach of the finger to mSelected, and lifting the finger turns that ordered list into a
 * digit string for finishPattern. finishPattern picks one of two paths through checksOldPassword.
 * One is a two-draw confirmation path driven by mFirstPassword. The other compares against
 * mOldPassword and counts failures in mErrorCount. setMode resets that shared state, and onDraw
 * colours the selection blue, or red after a rejected attempt.
 */
package com.eldatia.caogen.smartlock.gesturelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码：手指滑过的点（0-8，从左上到右下）连成密码字符串，按模式设置、验证、修改或清除密码。
 * 设置（和修改时的新密码）要画两次且一致，并不少于最少点数；验证、修改前和清除时与旧密码比较，
 * 错误次数到上限后不再接受输入。设置成功时先把密码存入偏好（setSaveLockKey 的键），再回调 onComplete。
 */
public class CustomLockView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mX = new float[9];
    private final float[] mY = new float[9];
    /**
     * Drawn radius of a dot, 0.3 of a cell; a touch counts within about 1.41 times this radius.
     */
    private float mRadius;
    /**
     * Dot indexes in the order touched, with no repeats; this order is the password.
     */
    private final List<Integer> mSelected = new ArrayList<>();
    private float mFingerX, mFingerY;
    /**
     * Set by any rejected pattern and cleared by reset on the next touch down.
     */
    private boolean mIsError;

    private LockMode mMode = LockMode.SETTING_PASSWORD;
    private boolean mShow = true;
    /**
     * Wrong tries allowed before input is refused. With the default of 3, onError reports "2" and
     * then "1", and the third miss calls onErrorNumberMany instead.
     */
    private int mErrorNumber = 3;
    private int mErrorCount;
    private int mPasswordMinLength = 4;
    private boolean mSavePin;
    private String mSaveLockKey = Constants.PASS_KEY;
    private boolean mClearPassword;
    private String mOldPassword;
    /** 设置密码时第一次画的密码 */
    private String mFirstPassword;
    /** 修改密码时旧密码已验证通过 */
    private boolean mOldChecked;
    private OnCompleteListener mOnCompleteListener;

    public interface OnCompleteListener {
        /** 设置、验证、修改或清除完成 */
        void onComplete(String password, int[] indexs);

        /** 与旧密码不符，etime 为还可输入的次数 */
        void onError(String etime);

        /** 设置的密码少于 minLength 个点 */
        void onPasswordIsShort(int minLength);

        /** 第一次画完新密码，等待再画一次 */
        void onAginInputPassword(LockMode newMode, String newPassword, int[] indexs);

        /** 修改时旧密码正确，开始画新密码 */
        void onInputNewPassword();

        /** 两次画的新密码不一致 */
        void onEnteredPasswordsDiffer();

        /** 错误次数达到上限 */
        void onErrorNumberMany();
    }

    public CustomLockView(Context context) {
        this(context, null);
    }

    public CustomLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(LockMode mode) {
        mMode = mode;
        // A new mode starts clean: no first draw, the old password not yet checked, and the error
        // count back to zero.
        mFirstPassword = null;
        mOldChecked = false;
        mErrorCount = 0;
        reset();
    }

    public LockMode getMode() {
        return mMode;
    }

    /** 是否显示手指画过的轨迹 */
    public void setShow(boolean show) {
        mShow = show;
    }

    public void setErrorNumber(int errorNumber) {
        mErrorNumber = errorNumber;
    }

    public void setPasswordMinLength(int passwordMinLength) {
        mPasswordMinLength = passwordMinLength;
    }

    public void setSavePin(boolean savePin) {
        mSavePin = savePin;
    }

    public void setSaveLockKey(String saveLockKey) {
        mSaveLockKey = saveLockKey;
    }

    /** 清除模式下验证通过后是否删除保存的密码 */
    public void setClearPasssword(boolean clearPassword) {
        mClearPassword = clearPassword;
    }

    public void setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid is a square of side min(w, h) centred in the view. For example, w=900 and
        // h=1200 give a cell of 300, an x offset of 0 and a y offset of 150, so dot 4 sits at
        // (450, 600) with radius 90.
        float cell = Math.min(w, h) / 3f;
        for (int i = 0; i < 9; i++) {
            mX[i] = (w - 3 * cell) / 2 + cell * (i % 3 + 0.5f);
            mY[i] = (h - 3 * cell) / 2 + cell * (i / 3 + 0.5f);
        }
        mRadius = cell * 0.3f;
    }

    /**
     * True when the pattern must match mOldPassword: every mode except SETTING_PASSWORD, and
     * EDIT_PASSWORD only until mOldChecked is set.
     */
    private boolean checksOldPassword() {
        return mMode != LockMode.SETTING_PASSWORD && !(mMode == LockMode.EDIT_PASSWORD && mOldChecked);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once the limit is reached on the comparing path, returning false refuses the whole
        // gesture; only setMode sets the count back to zero.
        if (checksOldPassword() && mErrorCount >= mErrorNumber) {
            return false;
        }
        mFingerX = event.getX();
        mFingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture drops the previous selection and error colour before the first hit
                // is tested.
                reset();
                hit();
                break;
            case MotionEvent.ACTION_MOVE:
                hit();
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that touched no dot is ignored rather than judged as an empty pattern.
                if (!mSelected.isEmpty()) {
                    finishPattern();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void reset() {
        mSelected.clear();
        mIsError = false;
        invalidate();
    }

    private void hit() {
        for (int i = 0; i < 9; i++) {
            float dx = mFingerX - mX[i], dy = mFingerY - mY[i];
            // Squared distance is compared to 2 times r squared. With r=90, a touch up to about
            // 127 px from a centre selects that dot.
            if (!mSelected.contains(i) && dx * dx + dy * dy <= mRadius * mRadius * 2) {
                mSelected.add(i);
            }
        }
    }

    private void finishPattern() {
        int[] indexs = new int[mSelected.size()];
        StringBuilder password = new StringBuilder();
        // Each index 0-8 is one digit, so the string length equals the dot count; for example, the
        // L shape 0, 3, 6, 7 gives "0367".
        for (int i = 0; i < indexs.length; i++) {
            indexs[i] = mSelected.get(i);
            password.append(indexs[i]);
        }
        String pin = password.toString();
        // Without a listener nothing is judged, so mFirstPassword, mOldChecked and mErrorCount
        // stay unchanged.
        if (mOnCompleteListener == null) {
            return;
        }
        if (!checksOldPassword()) {
            if (mFirstPassword == null) {
                // The length check applies only to the first draw; the confirming draw only has to
                // be equal to it.
                if (pin.length() < mPasswordMinLength) {
                    mIsError = true;
                    mOnCompleteListener.onPasswordIsShort(mPasswordMinLength);
                } else {
                    mFirstPassword = pin;
                    mOnCompleteListener.onAginInputPassword(mMode, pin, indexs);
                }
            } else if (mFirstPassword.equals(pin)) {
                if (mSavePin) {
                    new SharedPerefercesUtil(getContext()).saveParam(mSaveLockKey, pin);
                }
                mOnCompleteListener.onComplete(pin, indexs);
            } else {
                // A mismatch drops the first draw, so the user starts the two-draw sequence over.
                mFirstPassword = null;
                mIsError = true;
                mOnCompleteListener.onEnteredPasswordsDiffer();
            }
        } else if (pin.equals(mOldPassword)) {
            if (mMode == LockMode.EDIT_PASSWORD) {
                // From here on, patterns take the two-draw path for the new password; mErrorCount
                // is left as it was.
                mOldChecked = true;
                reset();
                mOnCompleteListener.onInputNewPassword();
            } else {
                if (mMode == LockMode.CLEAR_PASSWORD && mClearPassword) {
                    new SharedPerefercesUtil(getContext()).remove(mSaveLockKey);
                }
                mOnCompleteListener.onComplete(pin, indexs);
            }
        } else {
            mErrorCount++;
            mIsError = true;
            if (mErrorCount >= mErrorNumber) {
                mOnCompleteListener.onErrorNumberMany();
            } else {
                mOnCompleteListener.onError(String.valueOf(mErrorNumber - mErrorCount));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Red while mIsError holds and blue otherwise; unselected dots stay as grey outlines.
        int color = mIsError ? Color.parseColor("#E53935") : Color.parseColor("#1E88E5");
        mPaint.setStrokeWidth(mRadius / 6);
        for (int i = 0; i < 9; i++) {
            // With mShow false, selected dots are drawn like all the others and no lines follow,
            // so the pattern stays hidden.
            boolean selected = mShow && mSelected.contains(i);
            mPaint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
            mPaint.setColor(selected ? color : Color.parseColor("#9E9E9E"));
            canvas.drawCircle(mX[i], mY[i], selected ? mRadius / 2 : mRadius, mPaint);
        }
        if (!mShow || mSelected.isEmpty()) {
            return;
        }
        mPaint.setColor(color);
        // Joins consecutive selected dots in touch order, using the same colour and a stroke of
        // one sixth of the radius.
        for (int i = 1; i < mSelected.size(); i++) {
            canvas.drawLine(mX[mSelected.get(i - 1)], mY[mSelected.get(i - 1)], mX[mSelected.get(i)], mY[mSelected.get(i)], mPaint);
        }
    }
}
