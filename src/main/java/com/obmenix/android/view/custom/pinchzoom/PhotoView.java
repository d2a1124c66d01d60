package com.obmenix.android.view.custom.pinchzoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms: pinch to scale between the fitted size and {@link #MAX_SCALE} times
 * it, double-tap to zoom in or back out, drag to pan a zoomed image. Unzoomed it shows the image
 * as its scale type lays it out.
 */
public class PhotoView extends ImageView {
    /**
     * Largest zoom over the fitted size; zoomBy clamps every gesture into 1..MAX_SCALE.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mZoom = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private ScaleType mFitType = ScaleType.FIT_CENTER;

    public PhotoView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed by any amount: the factor 1/scale brings it back to exactly 1, the fitted
                // size.
                if (getScale() > 1f) {
                    zoomBy(1f / getScale(), e.getX(), e.getY());
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Unzoomed there is nothing to pan, and the scroll is left unconsumed.
                if (getScale() <= 1f) {
                    return false;
                }
                mZoom.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }
        });
    }

    /** The zoom over the fitted size: 1 when not zoomed. */
    public float getScale() {
        float[] values = new float[9];
        mZoom.getValues(values);
        // The zoom is only ever scaled uniformly and translated, so the X scale is the whole zoom.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // MATRIX is never remembered, so setImageDrawable can go back to the caller's own fit.
        if (scaleType != ScaleType.MATRIX) {
            mFitType = scaleType;
        }
        super.setScaleType(scaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A new image starts unzoomed and laid out by the remembered fit type, not by the last
        // zoom matrix.
        mZoom.reset();
        if (getScaleType() == ScaleType.MATRIX) {
            super.setScaleType(mFitType);
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // apply() reads the drawable's size, so gestures are only handled when there is one.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event; returning true keeps the rest of the gesture coming
        // here.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Lets the parent pager swipe only while the image is not zoomed.
        getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps the result, then scales by the ratio needed to reach it: at scale 3 with factor
        // 2, target is 4 and the post-scale is 4/3.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        mZoom.postScale(target / scale, target / scale, focusX, focusY);
        apply();
    }

    /** Shows the fitted image under the zoom, kept from moving past the view's edges. */
    private void apply() {
        Drawable drawable = getDrawable();
        Matrix fitted = fittedMatrix(drawable);
        Matrix shown = new Matrix(fitted);
        shown.postConcat(mZoom);
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        shown.mapRect(bounds);
        // Narrower than the view: centred. Wider: shifted just enough that no gap shows at either
        // edge. View 100 wide, bounds 10..210: max(-110, min(0, -10)) = -10 moves the left edge to
        // 0.
        float dx = bounds.width() <= getWidth() ? (getWidth() - bounds.width()) / 2 - bounds.left
                : Math.max(getWidth() - bounds.right, Math.min(0, -bounds.left));
        float dy = bounds.height() <= getHeight() ? (getHeight() - bounds.height()) / 2 - bounds.top
                : Math.max(getHeight() - bounds.bottom, Math.min(0, -bounds.top));
        // The zoom keeps the same shift, so the next gesture starts from the corrected position.
        mZoom.postTranslate(dx, dy);
        shown.postTranslate(dx, dy);
        // Calls super so the override does not store MATRIX as the fit type.
        super.setScaleType(ScaleType.MATRIX);
        setImageMatrix(shown);
    }

    /** The matrix that lays the image out as the scale type would: fitted inside the view. */
    private Matrix fittedMatrix(Drawable drawable) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        return matrix;
    }
}
