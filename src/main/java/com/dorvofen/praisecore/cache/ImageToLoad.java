/*
 * Holds the settings for one image request, including the target view, URL, placeholder resource,
 * sizing options, caching flag and result handler, which ImageLoader reads through the getters to
 * queue, decode and deliver the image. Sizing fields start unset, and ImageLoader applies one only
 * when its value is above zero.
 */
package com.dorvofen.praisecore.cache;

import android.widget.ImageView;

public class ImageToLoad {

    /**
     * Any size value not above zero leaves that option off, so -1 marks it as not set.
     */
    private static final int UNSET = -1;

    private ImageView imageView;
    private String imageUrl;
    private int defaultImageResId;

    private float downSampleWidth = UNSET;
    private float downSampleHeight = UNSET;
    private int fitWidth = UNSET;
    private int fitHeight = UNSET;
    private int maxWidth = UNSET;
    private int maxHeight = UNSET;

    private boolean cacheEnabled = true;

    private ImageLoadHandler handler;

    /**
     * Filled on the first getId call and reused after that.
     */
    private String cacheKey;
    
    
    public ImageToLoad(ImageView imageView, String imageUrl, int defaultImageResId, ImageLoadHandler handler) {
        this.imageView = imageView;
        this.imageUrl = imageUrl;
        if(this.imageUrl != null) {
        	// This hack makes sure the image works with spaces.
        	this.imageUrl = this.imageUrl.replace(" ", "%20");
        }
        this.defaultImageResId = defaultImageResId;
        this.handler = handler;
    }
	
	public ImageToLoad(ImageView imageView, String imageUrl, int defaultImageResId) {
	    // Requests built this way have a handler for the view, so hasHandler is true unless
	    // setHandler(null) is called later.
	    this(imageView, imageUrl, defaultImageResId, new ImageLoadHandler(imageView));
	}

    /**
     * Used to have the image fit within specified dimensions
     */
    public void setFitDimensions(int fitWidth, int fitHeight)  {
        // Fitting applies only when both values are above zero and neither down-sample limit is
        // set; it then takes precedence over the max dimensions.
        this.fitWidth = fitWidth;
        this.fitHeight = fitHeight;
    }

    /**
     * Used to have the image constrained to specified dimensions
     */
    public void setMaxDimensions(int maxWidth, int maxHeight)  {
        // Applied only when both are above zero, no down-sample or fit limit applies, and the
        // decoded image exceeds either bound.
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

	public String getId() {
        if(cacheKey == null) {
            // The key is derived from the URL after spaces were encoded as %20.
            cacheKey = CacheKeys.forUrl(getImageUrl());
        }
	    return cacheKey;
	}

    public ImageView getImageView() {
        return imageView;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public int getDefaultImageResId() {
        return defaultImageResId;
    }
    
    public float getDownSampleWidth() {
        return downSampleWidth;
    }
    
    public float getDownSampleHeight() {
        return downSampleHeight;
    }

    public void showDefaultImage() {
        if(imageView != null) {
            imageView.setImageResource(getDefaultImageResId());
        }
    }
    
    public int getFitWidth() {
        return fitWidth;
    }
    
    public int getFitHeight() {
        return fitHeight;
    }
    
    public int getMaxWidth() {
        return maxWidth;
    }
    
    public int getMaxHeight() {
        return maxHeight;
    }

    public void setDoCache(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public boolean doCache() {
        // When false, the loader still delivers the image but does not put it in the memory cache.
        return cacheEnabled;
    }

    public boolean hasHandler() {
        return handler != null;
    }

    public void setHandler(ImageLoadHandler handler) {
        this.handler = handler;
    }

    public ImageLoadHandler getHandler() {
        return handler;
    }
}
