package com.dorvofen.praisecore.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A simple Drawable that takes a Bitmap and draws it straight onto the canvas at the origin.
 * It can be written to and read from a Parcel.
 */
class FastBitmapDrawable extends Drawable implements Parcelable {

	private final Bitmap bitmap;

	public FastBitmapDrawable(Bitmap b) {
		bitmap = b;
	}

	@Override
	public void draw(Canvas canvas) {
		// Draws at the origin with no paint and no scaling, so the bounds set on this drawable are
		// never applied to the bitmap.
		canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the bitmap may contain transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha is ignored.
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Colour filters are ignored.
	}

	/**
	 * Intrinsic and minimum sizes are both the bitmap's pixel size, so layouts measure this
	 * drawable as exactly the bitmap.
	 */
	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getMinimumWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getMinimumHeight() {
		return bitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the bitmap is written, and the Parcel constructor reads it back in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(bitmap, flags);
	}

	public static final Parcelable.Creator<FastBitmapDrawable> CREATOR = new FastBitmapDrawableCreator();
	
	/**
	 * Used when the drawable is read back from the Bundle sent to the UI thread.
	 */
	public FastBitmapDrawable(Parcel p) {
		bitmap = p.readParcelable(null);
	}
}
