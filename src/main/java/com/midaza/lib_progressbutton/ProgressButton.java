/*
 * A Button that, once started, paints its own progress bar instead of the normal button look. The
 * constructor reads colours, corner radius and the percent-text flag from XML attributes, then
 * builds a pressed/normal background and two rounded drawables for the bar. toggle() moves it from
 * normal to running and then between running and paused; setProgress reaching 100 finishes it, and
 * only initState() returns it to normal. Each change calls invalidate, so onDraw repaints from
 * mState and mProgress, and a listener, when set, hears finish, pause and resume.
 */
package com.midaza.lib_progressbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 带进度的按钮：未开始时是普通按钮；开始后画出进度条，可暂停/继续，进度到100即完成
 */
public class ProgressButton extends Button {

    /**
     * Callbacks fire synchronously from inside setProgress and toggle, before the repaint is
     * requested.
     */
    public interface OnStateListener {
        void onFinish();

        void onStop();

        void onContinue();
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_STOP = 2;
    private static final int STATE_FINISH = 3;

    /**
     * One of the four STATE_ constants; onDraw shows the plain button only in STATE_NORMAL.
     */
    private int mState = STATE_NORMAL;
    /**
     * Kept within 0..100 by setProgress; initState resets it to 0.
     */
    private int mProgress = 0;
    private int mProgressColor;
    private int mStopColor;
    private int mLayerPadding;
    private boolean mShowProgressNum;
    private GradientDrawable mProgressBg;
    private GradientDrawable mProgressDrawable;
    private OnStateListener mOnStateListener;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.progressButton);
        mProgressColor = a.getColor(R.styleable.progressButton_progressColor,
                getResources().getColor(R.color.purple_progress));
        int progressBgColor = a.getColor(R.styleable.progressButton_progressBgColor,
                getResources().getColor(R.color.progress_bg));
        int normalColor = a.getColor(R.styleable.progressButton_buttonNormalColor,
                getResources().getColor(R.color.blue_normal));
        int pressedColor = a.getColor(R.styleable.progressButton_buttonPressedColor,
                getResources().getColor(R.color.blue_pressed));
        float radius = a.getDimension(R.styleable.progressButton_buttonCornerRadius,
                getResources().getDimension(R.dimen.corner_radius));
        mShowProgressNum = a.getBoolean(R.styleable.progressButton_showProgressNum, true);
        a.recycle();
        // The paused bar colour is a fixed resource, not an XML attribute.
        mStopColor = getResources().getColor(R.color.gay_progress);
        // Inset in pixels of the bar from each edge of the progress background.
        mLayerPadding = getResources().getDimensionPixelSize(R.dimen.layer_padding);

        StateListDrawable background = new StateListDrawable();
        // The empty state set matches any state, and StateListDrawable picks the first matching
        // entry, so the pressed entry must be added before it.
        background.addState(new int[]{android.R.attr.state_pressed}, shape(R.drawable.rect_pressed, pressedColor, radius));
        background.addState(new int[]{}, shape(R.drawable.rect_normal, normalColor, radius));
        setBackground(background);
        mProgressBg = shape(R.drawable.rect_progressbg, progressBgColor, radius);
        mProgressDrawable = shape(R.drawable.rect_progress, mProgressColor, radius);
    }

    private GradientDrawable shape(int resId, int color, float radius) {
        // mutate() gives this drawable its own state, so the colour and radius set here do not
        // leak into other drawables loaded from the same resource.
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(resId).mutate();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * 进度取 0..100；到 100 时完成并回调 onFinish
     */
    public void setProgress(int progress) {
        // Clamped, e.g. 130 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        // onFinish fires once, because a later setProgress(100) finds STATE_FINISH already.
        // Reaching 100 from STATE_NORMAL also finishes, and lower values set afterwards keep the
        // finished state until initState.
        if (mProgress == 100 && mState != STATE_FINISH) {
            mState = STATE_FINISH;
            if (mOnStateListener != null) {
                mOnStateListener.onFinish();
            }
        }
        invalidate();
    }

    public boolean isFinish() {
        return mState == STATE_FINISH;
    }

    /**
     * 进行中 -> 暂停(onStop)；未开始或暂停 -> 进行中(onContinue)；完成后不变
     */
    public void toggle() {
        if (mState == STATE_FINISH) {
            return;
        }
        // From STATE_NORMAL or STATE_STOP this yields STATE_PROGRESS, so the first toggle starts
        // the bar and reports onContinue.
        mState = mState == STATE_PROGRESS ? STATE_STOP : STATE_PROGRESS;
        if (mOnStateListener != null) {
            if (mState == STATE_STOP) {
                mOnStateListener.onStop();
            } else {
                mOnStateListener.onContinue();
            }
        }
        invalidate();
    }

    /**
     * 回到未开始的普通按钮状态
     */
    public void initState() {
        // Does not notify the listener.
        mState = STATE_NORMAL;
        mProgress = 0;
        invalidate();
    }

    public void setOnStateListener(OnStateListener listener) {
        mOnStateListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mState == STATE_NORMAL) {
            super.onDraw(canvas);
            return;
        }
        mProgressBg.setBounds(0, 0, getWidth(), getHeight());
        mProgressBg.draw(canvas);
        // Multiplying before dividing keeps integer precision: width 300, padding 4 and progress
        // 50 give (300 - 8) * 50 / 100 = 146 px.
        int width = (getWidth() - 2 * mLayerPadding) * mProgress / 100;
        // At 0% no bar is drawn, only the background.
        if (width > 0) {
            // The colour is set on every draw because the same drawable serves both running and
            // paused states.
            mProgressDrawable.setColor(mState == STATE_STOP ? mStopColor : mProgressColor);
            mProgressDrawable.setBounds(mLayerPadding, mLayerPadding, mLayerPadding + width, getHeight() - mLayerPadding);
            mProgressDrawable.draw(canvas);
        }
        if (!mShowProgressNum) {
            // Without the percent text, the Button's own text is drawn over the bar.
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        String text = mProgress + "%";
        // This baseline centres the text vertically because ascent is negative: height 100, ascent
        // -30 and descent 8 give (100 - 8 + 30) / 2 = 61.
        canvas.drawText(text, (getWidth() - paint.measureText(text)) / 2,
                (getHeight() - paint.descent() - paint.ascent()) / 2, paint);
    }
}
