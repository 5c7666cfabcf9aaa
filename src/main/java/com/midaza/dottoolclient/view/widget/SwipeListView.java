/*
 * A ListView that reports, each time its scroll state changes, whether it is scrolled to the very
 * top. A scroll listener installed during construction checks the first attached child and calls
 * one of the two methods of the current OnSwipeIsValid. A do-nothing default is used until
 * setOnSwipeIsValid supplies another, and passing null restores it.
 */
package com.midaza.dottoolclient.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 滑动列表视图
 *
 */
public class SwipeListView extends ListView {

    /**
     * Receives the top-of-list check: the first method when the list is at the top, the second
     * otherwise.
     */
    public interface OnSwipeIsValid {
        void setSwipeEnabledTrue();
        void setSwipeEnabledFalse();

        // 默认实现
        OnSwipeIsValid DEFAULT = new OnSwipeIsValid() {
            @Override
            public void setSwipeEnabledTrue() {
            }

            @Override
            public void setSwipeEnabledFalse() {
            }
        };
    }

    /**
     * Never null, so the scroll callback can call it without a check.
     */
    private OnSwipeIsValid isValid = OnSwipeIsValid.DEFAULT;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // This is the list's own scroll listener; a caller that sets another one with
        // setOnScrollListener replaces it and the top check stops.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // At the top means position 0 is visible and its top is not above the top padding;
                // an empty list counts as not at the top.
                if (getChildCount() > 0
                        && getFirstVisiblePosition() == 0
                        && getChildAt(0).getTop() >= getPaddingTop()) {
                    isValid.setSwipeEnabledTrue();
                } else {
                    isValid.setSwipeEnabledFalse();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setOnSwipeIsValid(OnSwipeIsValid isValid) {
        this.isValid = isValid == null ? OnSwipeIsValid.DEFAULT : isValid;
    }
}
