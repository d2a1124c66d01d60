/*
 * Paints an action bar background as a solid block with a thin accent-colored strip along its
 * bottom edge. The constructor sets the intrinsic size from the display width and a default action
 * bar height, and reads the strip thickness from a dimension resource. onBoundsChange records the
 * bounds' right and bottom edges. onDraw uses those as the drawing size only below API level 13
 * (HONEYCOMB_MR2); newer levels use the canvas size instead. Each draw fills the top part with the
 * bar color and the last mLineHeight pixels with the accent color.
 */
package com.obmenix.android.view.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.obmenix.android.R;

public class ActionBarBackground extends ShapeDrawable {
    private final Paint mBackgroundPaint;
    private final Paint mAccentColorPaint;
    private int mBackgroundWidth;
    private final int mLineHeight;
    private int mBackgroundHeight;

    public ActionBarBackground(Context context, int actionBarColor, int accentColor) {
        super(new RectShape());
        Resources res = context.getResources();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Display.getSize exists only from API 13, so older devices fall back to the
            // deprecated getWidth.
            mBackgroundWidth = getDisplayWidthLegacy(display);
        } else {
            mBackgroundWidth = getDisplayWidth(display);
        }
        // Sane defaults.
        mBackgroundHeight = (int) res.getDimension(R.dimen.abs__action_bar_default_height);
        setIntrinsicHeight(mBackgroundHeight);
        setIntrinsicWidth(mBackgroundWidth);

        // getDimensionPixelOffset truncates the dimension to whole pixels, so the strip height is
        // an integer.
        mLineHeight = res.getDimensionPixelOffset(R.dimen.actionbar_accent_line_height);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(actionBarColor);

        mAccentColorPaint = new Paint();
        mAccentColorPaint.setColor(accentColor);
    }

    @SuppressWarnings("deprecation")
    private static int getDisplayWidthLegacy(Display display) {
        return display.getWidth();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static int getDisplayWidth(Display display) {
        Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Bottom and right are stored as height and width, and onDraw reads them only below API
        // 13.
        mBackgroundHeight = bounds.bottom;
        mBackgroundWidth = bounds.right;
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        super.onDraw(shape, canvas, paint);

        final int height;
        final int width;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = mBackgroundHeight;
            width = mBackgroundWidth;
        } else {
            height = canvas.getHeight();
            width = canvas.getWidth();
        }
        // Example: a 48 pixel high bar with a 4 pixel line gives a bar color rectangle from 0 to
        // 44 and an accent rectangle from 44 to 48.
        final int backgroundHeight = height - mLineHeight;

        final RectF frame = new RectF();

        // Draw the background.
        frame.top = 0;
        frame.left = 0;
        frame.right = width;
        frame.bottom = backgroundHeight;
        canvas.drawRect(frame, mBackgroundPaint);

        // Draw the line below the background.
        frame.top = backgroundHeight;
        frame.bottom = height;
        canvas.drawRect(frame, mAccentColorPaint);
    }
}
