/*
 * A row for one multimedia entry, made of a thumbnail, a play icon and a description, inflated
 * into this view. setListData applies the theme font and sets the text. It hides the image area
 * when neither an image nor a video URL is set, loads the thumbnail asynchronously through AQuery
 * when an image URL exists, and shows the play icon when a video URL exists. destroyImages frees
 * the thumbnail's bitmap and clears the view.
 */
package com.obmenix.android.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.model.AppTheme;
import com.obmenix.android.model.MultimediaListData;

public class MultimediaItemView extends RelativeLayout {

    Context ctx;

    ImageView thumbnailForItem;
    ImageView playIconImageForItem;
    TextView descriptionForItem;
    RelativeLayout detailImageLayout;

    private AQuery mAQuery;

    public MultimediaItemView(Context context) {
        super(context);
        init(context);
    }

    public MultimediaItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    private void init(Context context) {
        ctx = context;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAQuery = new AQuery(ctx);
        // When no inflater is returned, the four child view fields stay null.
        if (inflater != null) {
            View v = inflater.inflate(R.layout.frag_post_detail_multimedia_item, this, true);
            playIconImageForItem = (ImageView) v.findViewById(R.id.detail_videoPlay_image);
            thumbnailForItem = (ImageView) v.findViewById(R.id.img_thumbnail);
            descriptionForItem = (TextView) v.findViewById(R.id.txt_body);
            detailImageLayout = (RelativeLayout) v.findViewById(R.id.detail_image_layout);
        }
    }

    public void setListData(MultimediaListData data) {
        AppTheme theme = DataController.getAppTheme();
        descriptionForItem.setTypeface(theme.font);

        descriptionForItem.setText(data.description);

        if (TextUtils.isEmpty(data.imageURL) && TextUtils.isEmpty(data.videoURL)) {
            // Only the case with no URL at all hides the whole image area; the two checks below
            // reveal its parts separately.
            detailImageLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.imageURL)) {
            thumbnailForItem.setVisibility(View.VISIBLE);
            // The load skips the memory cache but uses the file cache. It does no downsampling
            // (target width 0) and has no fallback or preset image. The image fades in and keeps
            // its aspect ratio.
            mAQuery.id(thumbnailForItem).image(data.imageURL, false, true, 0, 0, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
        }

        if (!TextUtils.isEmpty(data.videoURL)) {
            playIconImageForItem.setVisibility(View.VISIBLE);
        }
    }

    public void destroyImages() {
        if (thumbnailForItem != null) {
            if (thumbnailForItem.getDrawable() != null) {
                // Recycling frees the pixel memory at once, and the bitmap must not be drawn
                // afterwards, hence the drawable is cleared below.
                Bitmap b = ((BitmapDrawable)thumbnailForItem.getDrawable()).getBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
            thumbnailForItem.setImageDrawable(null);
        }
    }
}
