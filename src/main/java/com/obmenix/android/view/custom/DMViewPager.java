/*
 * A ViewPager whose swipe paging can be switched off with setPagingEnabled. While mScrollEnabled
 * is false, both touch handling and touch interception return false without reaching ViewPager, so
 * swipes neither move pages nor are taken from child views.
 */
package com.obmenix.android.view.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/* Implements viewpager that can disable scrolling with gesture */
public class DMViewPager extends ViewPager {
    private boolean mScrollEnabled = true;

    public DMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = false;
        if (mScrollEnabled) {
            result = super.onTouchEvent(e);
        }
        return result;
    }

    /* Retries once if ViewPager throws IllegalArgumentException. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        if (mScrollEnabled) {
            try {
                result = super.onInterceptTouchEvent(event);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                // The retry receives the same event, and a second IllegalArgumentException
                // propagates to the caller.
                result = super.onInterceptTouchEvent(event);
            }
        }
        return result;
    }

    public void setPagingEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }
}
