/*
 * Shows one multimedia entry's image full screen and, when the entry has a video URL, starts the
 * video player on a tap. The entry comes in as a parcelable argument from getFragment and is saved
 * in onSaveInstanceState, so a recreated fragment restores it. onViewCreated uses the small cached
 * image either as the picture or as the placeholder while a full-resolution file downloads. The
 * downloaded file is measured and loaded into the image view, or into a web view when too large.
 * onDestroyView recycles the displayed bitmaps except the shared cached one.
 */
package com.obmenix.android.view.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.obmenix.android.R;
import com.obmenix.android.model.MultimediaListData;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.activity.VideoPlayer;
import com.obmenix.android.view.custom.FullScreenView;

import java.io.File;

/** Full screen-enabled image view with "play video" support. */
@SuppressLint("NewApi")
public class FullScreenFragment extends BaseFragment implements View.OnClickListener {
    /**
     * One key serves both the arguments and the saved state.
     */
    private interface BundleKeys {
        String MULTILISTDATA = "FullScreenFragmentBundleMultiListDataKey";
    }

    private FullScreenView mFullScreenImage;
    private RelativeLayout mImageLayout;
    private ImageView mPlayIcon;
    private MultimediaListData mData;
    private WebView mWebView;
    private AQuery mAQuery;

    /**
     * Use this factory rather than the constructor, because onViewCreated reads the entry from the
     * arguments when there is no saved state.
     */
    public static FullScreenFragment getFragment(MultimediaListData data) {
        Bundle args = new Bundle();
        args.putParcelable(BundleKeys.MULTILISTDATA, data);
        FullScreenFragment frag = new FullScreenFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onDestroyView() {
        destroyImages();
        super.onDestroyView();
    }

    public void destroyImages() {
        mWebView.loadUrl(null);
        // The small image kept in the memory cache is not recycled: other views still draw it.
        final Bitmap cached = BitmapAjaxCallback.getMemoryCached(mData.imageURL, 0);
        // The reference comparisons below skip exactly the bitmap held in AQuery's memory cache
        // for the small URL.
        if (mFullScreenImage.getImageView().getDrawable() != null) {
            Drawable drawable = mFullScreenImage.getImageView().getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable)drawable).getBitmap();
                if (b != null && b != cached) {
                    b.recycle();
                }
            } else if (drawable instanceof TransitionDrawable) {
                TransitionDrawable transitionDrawable = (TransitionDrawable) mFullScreenImage.getImageView().getDrawable();
                for(int i = 0; i < transitionDrawable.getNumberOfLayers(); i++) {
                    Bitmap b = ((BitmapDrawable) transitionDrawable.getDrawable(i)).getBitmap();
                    if (b != null && b != cached) {
                        b.recycle();
                    }
                }
            }
        }
        // Clearing the view afterwards keeps it from drawing a recycled bitmap.
        mFullScreenImage.getImageView().setImageBitmap(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so onViewCreated and the download callback can both use it.
        mAQuery = new AQuery(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_full_screen, container, false);

        mFullScreenImage = (FullScreenView) v.findViewById(R.id.detail_fullscreen_image);
        mImageLayout = (RelativeLayout) v.findViewById(R.id.detail_mainLayout);
        mPlayIcon = (ImageView) v.findViewById(R.id.detail_videoPlay_image);
        mPlayIcon.setImageResource(R.drawable.dm004_videos_btn_play_large);
        mWebView = (WebView) v.findViewById(R.id.detail_web_view);

        mImageLayout.setOnClickListener(this);
        mFullScreenImage.setOnClickListener(this);
        mPlayIcon.setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state takes precedence over the arguments.
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelable(BundleKeys.MULTILISTDATA);
        } else {
            mData = getArguments().getParcelable(BundleKeys.MULTILISTDATA);
        }

        // Null when the small image is not in AQuery's cache; it is then passed on as a null
        // preset or image.
        final Bitmap bitmap = mAQuery.getCachedImage(mData.imageURL);
        if (mData.fullResImageURL != null) {
            // The screen width in pixels is the target for both the sample-size estimate and the
            // AQuery load.
            final int target = getResources().getDisplayMetrics().widthPixels;
            mAQuery.ajax(mData.fullResImageURL, File.class, new AjaxCallback<File>() {

                @Override
                public void callback(String url, File file, AjaxStatus status) {
                    if (file != null) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // This first decode reads only the dimensions, without allocating pixels.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

                        Log.d("BITMAP", String.format("bitmap  width: %d, height: %d", bounds.outWidth, bounds.outHeight));
                        int dim = bounds.outWidth;
                        // Example: a 4000 pixel wide file with a 1080 pixel target halves once to
                        // 2000, which is below 2160, so the sample size is 2.
                        int ssize = sampleSize(dim, target);
                        bounds.inSampleSize = ssize;
                        // Decoding bounds again with inSampleSize set reports the size a sampled
                        // decode would produce, and the size check below uses that.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                        Log.d("BITMAP", String.format("new bitmap  width: %d, height: %d", bounds.outWidth, bounds.outHeight));

                        // Large images are shown in the web view instead of the image view.
                        if (bounds.outHeight < 2048 && bounds.outWidth < 2048) {
                            // Example: a 4000 by 3000 file sampled by 2 measures 2000 by 1500,
                            // both under 2048, so it loads here.
                            Log.d("BITMAP", "Using imageView");
                            // Loads with the memory cache off and the file cache on, scaled to the
                            // screen width. The small cached bitmap is shown as a preset until the
                            // full image fades in.
                            mAQuery.id(mFullScreenImage.getImageView()).image(mData.fullResImageURL, false, true, target, 0, bitmap, AQuery.FADE_IN);
                        } else {
                            Log.d("BITMAP", "Using webView");
                            // The web view is made visible only on this path, and webImage is
                            // asked for zoom and zoom controls.
                            mWebView.setVisibility(View.VISIBLE);
                            mAQuery.id(mWebView).webImage(url, true, true, android.R.color.black);
                        }
                    } else {
                        Log.d("BITMAP", "Failed to download file: " + status.getMessage());
                    }
                    super.callback(url, file, status);
                }


            });
            // The ajax request is asynchronous, so this logs right after queuing, before the
            // callback runs.
            Log.v(FullScreenFragment.class.getSimpleName(), String.format("Using fullres URL: %s, width: %d", mData.fullResImageURL, target));
        } else {
            Log.v(FullScreenFragment.class.getSimpleName(),  String.format("Using small URL: %s", mData.imageURL));
            mFullScreenImage.setImage(bitmap);
        }

        // Without a video URL the icon is hidden, and onClick then does nothing.
        if (TextUtils.isEmpty(mData.videoURL)) {
            mPlayIcon.setVisibility(View.GONE);
        }

        mFullScreenImage.setVisibility(View.VISIBLE);

        // View.setAlpha needs API 11, so the call is guarded by Utility.supportsAlpha.
        if (Utility.supportsAlpha()) {
            mFullScreenImage.setAlpha(1.0f);
        }
    }

    /**
     * Doubles the result and halves the width while the width is at least twice the target, for at
     * most ten rounds. The result is therefore a power of two from 1 to 1024. A target of 0 runs
     * all ten rounds and returns 1024.
     */
    private static int sampleSize(int width, int target) {
        int newWidth = width;
        int result = 1;
        for (int i = 0; i < 10 && newWidth >= target * 2; i++) {
            newWidth /= 2;
            result *= 2;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Without this, a recreated fragment would reread only the original arguments.
        out.putParcelable(BundleKeys.MULTILISTDATA, mData);
        super.onSaveInstanceState(out);
    }

    private void playVideo() {
        // Don't bother opening the player if there's no network.
        if (Utility.isNetworkAvailable(getActivity())) {
            // The event is logged only when the player is actually started.
            logVideoEvent(mData.title);
            VideoPlayer.startActivity(getActivity(), mData.videoURL);
        } else {
            // Goes through BaseFragment, so it is skipped while another error dialog is open.
            showErrorDialog(Utility.getNoNetconnMessage(getActivity()));
        }
    }


    @Override
    public void onClick(View v) {

        int id = v.getId();

        // All three ids behave alike: a tap on the layout, the image or the icon starts playback
        // when a video URL exists.
        switch (id) {
            case R.id.detail_mainLayout:
            case R.id.detail_fullscreen_image:
            case R.id.detail_videoPlay_image:
                if (!TextUtils.isEmpty(mData.videoURL)) {
                    playVideo();
                }
                break;
            default:
                break;
        }
    }
}
