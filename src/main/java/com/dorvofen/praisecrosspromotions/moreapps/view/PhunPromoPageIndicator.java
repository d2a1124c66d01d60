/*
 * Draws a horizontal row of circles, one per page of the pager's adapter, filling the circle at
 * mCurrentPage and outlining the others. setViewPager makes the view the pager's page-change
 * listener and asks for a new layout, because the number of dots sets the width. onPageSelected
 * and setCurrentItem move the filled dot and redraw. The count is read from the adapter on every
 * measure and draw, so with no pager or adapter the view draws nothing.
 */
package com.dorvofen.praisecrosspromotions.moreapps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot filled. Follows the pager
 * through the OnPageChangeListener that setViewPager registers.
 */
public class PhunPromoPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius is 4dp in pixels, and it also sets the stroke width and the spacing, so all three
     * scale with density.
     */
    private final float mRadius;

    private ViewPager mViewPager;
    private int mCurrentPage;

    public PhunPromoPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, at density 2.0 the radius is 8px, the stroke is 2px and the dot centres are
        // 24px apart.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.WHITE);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(mRadius / 4);
        mPaintStroke.setColor(Color.LTGRAY);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // This takes the pager's single listener slot, so it replaces any listener set there
        // before.
        mViewPager.setOnPageChangeListener(this);
        // Layout is requested again because the measured width depends on the new adapter's page
        // count.
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    private int getCount() {
        // This returns 0 when there is no pager or adapter, so onMeasure keeps only the padding
        // and onDraw returns early.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The +1 covers the truncation of the float sum. For example, 5 pages at radius 8 with no
        // padding measure 121 by 19 px, and resolveSize then honours the parent's limits.
        int width = (int) (getPaddingLeft() + getPaddingRight() + getCount() * 3 * mRadius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + mPaintStroke.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // The dots are centred horizontally, 3 radii apart.
        float step = 3 * mRadius;
        // For example, a width of 121 with 5 dots and a step of 24 gives a first centre of 0.5 +
        // 12 = 12.5, then 36.5, 60.5, 84.5 and 108.5.
        float left = (getWidth() - count * step) / 2 + step / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            // If mCurrentPage is outside 0..count-1, no dot is filled.
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }

    /**
     * The dots change only on a settled selection, not while the pages are being dragged.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
