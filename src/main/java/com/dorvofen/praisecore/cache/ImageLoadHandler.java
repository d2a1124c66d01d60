package com.dorvofen.praisecore.cache;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

/**
 * Shows an image that the loader thread sends (message 100, drawable under "drw") in its view, on
 * the main thread.
 */
public class ImageLoadHandler extends Handler {

    private final ImageView imageView;

    public ImageLoadHandler(ImageView imageView) {
        // Bound to the main looper, so the view is changed on the UI thread whichever thread sends
        // the message.
        super(Looper.getMainLooper());
        this.imageView = imageView;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes are ignored.
        if (msg.what == 100 && imageView != null) {
            imageView.setImageDrawable((Drawable) msg.getData().getParcelable("drw"));
        }
    }
}
