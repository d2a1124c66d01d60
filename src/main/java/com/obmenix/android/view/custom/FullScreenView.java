/*
 * A black, parent-filling container holding a single pinch-zoom PhotoView, centered and scaled to
 * fit while keeping its aspect ratio. The setImage overloads hand a bitmap or drawable to that
 * view, and getImageView exposes it so callers can load into it or clear it.
 */
package com.obmenix.android.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obmenix.android.view.custom.pinchzoom.PhotoView;

public class FullScreenView extends RelativeLayout {
    private final ImageView mImageView;

    public FullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Black background.
        setBackgroundColor(Color.BLACK);

        LayoutParams fullscreenParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        fullscreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Inject image.
        mImageView = new PhotoView(context);
        mImageView.setLayoutParams(fullscreenParams);
        // adjustViewBounds together with FIT_CENTER keeps the image's aspect ratio inside the
        // full-size bounds.
        mImageView.setAdjustViewBounds(true);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView);
    }

    public void setImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    public void setImage(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public ImageView getImageView() {
        return mImageView;
    }
}
