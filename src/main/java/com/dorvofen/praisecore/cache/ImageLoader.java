package com.dorvofen.praisecore.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;

import com.dorvofen.praisecore.common.PhunLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Stack;

/**
 * Loads images on one background thread, keeps decoded drawables in a memory cache and the raw
 * bytes in the app cache directory.
 */
public class ImageLoader implements RemovalListener {

    private static final int CACHE_LIMIT = 100000;

	// In-memory cache of decoded drawables, keyed by image id.
	private static LruCache<String, SoftReference<FastBitmapDrawable>> memoryCache;
	private static File cacheDir;

	ImageQueue imageQueue = new ImageQueue();
	LoaderThread loaderThread = new LoaderThread();

    private static final String TAG = "PRAISE_CORE";

	public ImageLoader(Context context) {
		// Defaults the memory cache to 50 entries.
		this(context, 50);
	}

	public ImageLoader(Context context, int memCacheCapacity) {
		// The cache and its directory are static, so each new loader replaces them for all
		// instances and for the static cleanup methods.
		memoryCache = new LruCache<String, SoftReference<FastBitmapDrawable>>(this, memCacheCapacity);
		loaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		// Find the dir to save cached images
		cacheDir = context.getCacheDir();
		
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/*
	 * Fetch the image from the URI (possibly in the cache already) and display it in the ImageView we where passed.
	 */
	public void displayImage(ImageToLoad imageToLoad) {
		// A memory hit whose soft reference has been cleared falls through and is queued again
		// like a miss.
		if (imageToLoad != null && imageToLoad.getId() != null) {
			if (memoryCache.containsKey(imageToLoad.getId()) && imageToLoad.getImageView() != null) {
				SoftReference<FastBitmapDrawable> sr = memoryCache.get(imageToLoad.getId());
				
				FastBitmapDrawable bmd = null;
				
				if (sr != null) {
					bmd = sr.get();
				}
				
				if (bmd != null) {
					imageToLoad.getImageView().setImageDrawable(bmd);
					return; //if drawable is set, then return
				}
			}
			
			queueImage(imageToLoad);
		}
		
		// Whenever the image was not served from memory, the view shows the default resource, or
		// is emptied, until the loaded image arrives.
		if (imageToLoad.getDefaultImageResId() > 0) {
			imageToLoad.showDefaultImage();
		} else if (imageToLoad.getImageView() != null) {
			imageToLoad.getImageView().setImageDrawable(null);
		}
	}
	
	/**
	 * Unlike displayImage, this always queues the load, even when the memory cache holds the
	 * image.
	 */
	public void cacheImage(ImageToLoad imageToLoad) {
        if (imageToLoad != null && imageToLoad.getId() != null)  {
			if (memoryCache.containsKey(imageToLoad.getId())) {
				SoftReference<FastBitmapDrawable> sr = memoryCache.get(imageToLoad.getId());
				if(sr != null) {
					FastBitmapDrawable bmd = sr.get();
				}
			}
			queueImage(imageToLoad);
		}
	}

	// Queue the image (but first we remove any earlier images queued for the same ImageView)
	private void queueImage(ImageToLoad imageToLoad) {
		// Only the newest request per view is kept, so a recycled view never receives an older
		// image after a newer one.
		// The removal, push and notify happen under the same lock the loader thread waits on, so a
		// waiting loader wakes for this item and never finds the queue emptied between its check
		// and its pop.
		synchronized (imageQueue.items) {
			if (imageToLoad.getImageView() != null) {
				imageQueue.removeForView(imageToLoad.getImageView());
			}
			imageQueue.items.push(imageToLoad);
			imageQueue.items.notifyAll();
		}

		// A thread can only be started once, so start is called only while it has never run.
		if (loaderThread.getState() == Thread.State.NEW) {
			loaderThread.start(); // Won't start if it's already going
		}
	}

	public boolean isCacheOnDisk(String imageFileName) {
		return (new File(cacheDir, imageFileName)).exists();
	}

    /**
     * The URI is built from the cache file path only when the file exists; otherwise null.
     */
    public android.net.Uri getUri (ImageToLoad imageToLoad) {
        if(isCacheOnDisk(imageToLoad.getId())) {
            return android.net.Uri.parse(cacheDir.getPath() + "/" + imageToLoad.getId ());
        } else {
            return null;
        }
    }

	/**
	 * Tries the disk cache first and downloads only when decoding from disk yields nothing and
	 * downloading is allowed.
	 */
	public Bitmap getBitmap(ImageToLoad imageToLoad, boolean allowDownload) {
		Bitmap bitmap = null;
		OutputStream outStream = null;
		InputStream is = null;
		final File f = new File(cacheDir, imageToLoad.getId());

		bitmap = decodeFile(f, imageToLoad.getDownSampleWidth(), imageToLoad.getDownSampleHeight(), imageToLoad.getFitWidth(), imageToLoad.getFitHeight(), imageToLoad.getMaxWidth(), imageToLoad.getMaxHeight());

		if (bitmap == null) {
			if (allowDownload && imageToLoad.getImageUrl() != null && imageToLoad.getImageUrl().length() > 0) {
				// from web
				try {
					URL url = new URL(imageToLoad.getImageUrl());

					is = url.openStream();

					// The download is written to the cache file and then decoded from there, so
					// the disk copy and the returned bitmap come from the same bytes.
					outStream = new FileOutputStream(f);
					copyStream(is, outStream);
					bitmap = decodeFile(f, imageToLoad.getDownSampleWidth(), imageToLoad.getDownSampleHeight(), imageToLoad.getFitWidth(), imageToLoad.getFitHeight(), imageToLoad.getMaxWidth(), imageToLoad.getMaxHeight());

				} catch (Exception ex) {
					PhunLog.d(TAG, "ImageLoader[getBitmap]: " + ex.getMessage());
					// A download that failed partway leaves no file to be decoded later.
					f.delete();
					return null;
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (outStream != null) {
							outStream.close();
						}
					} catch (IOException e) {
						PhunLog.d(TAG, "ImageLoader[getBitmap]: " + e.getMessage());
					}
				}
			}
		}
		return bitmap;
	}

	private void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		for (;;) {
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}

	private Bitmap decodeFile(File f, float widthLimit, float heightLimit, int fitWidth, int fitHeight, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;
		try {
			// Down-sampling takes precedence: when either down-sample limit is positive, the fit
			// and max dimensions are not applied.
			boolean hasResizeLimit = (widthLimit > 0 || heightLimit > 0);

			// Decode image size
			if (hasResizeLimit) {
				int scale = 1;

				BitmapFactory.Options o = new BitmapFactory.Options();
				// This first pass reads only the image header to get its size, without allocating
				// pixels.
				o.inJustDecodeBounds = true;
				InputStream in = new FileInputStream(f);
				BitmapFactory.decodeStream(in, null, o);
				in.close();

				int width = o.outWidth;
				int height = o.outHeight;

				// Halves the measured size while both halves still meet the limits, e.g. 800x600
				// with limits 200x150 halves twice to 200x150 (sample size 4).
				while (width / 2 >= widthLimit && height / 2 >= heightLimit) {
					width /= 2;
					height /= 2;
					scale *= 2;
				}

				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				o2.inTempStorage = new byte[16 * 1024];
				in = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(in, null, o2);
				in.close();
			} else {
				InputStream in = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();

				if (bitmap != null) {
					if (fitWidth > 0 && fitHeight > 0) {
						// Force image to fit
						Matrix matrix = new Matrix();

						boolean landscape = false;

						// Landscape images are scaled by the width ratio and others by the height
						// ratio, keeping the aspect ratio.
						if (bitmap.getWidth() > bitmap.getHeight()) {
							landscape = true;
						}

						// For example, 400x200 fit to 100x100 is landscape, so it scales by 0.25
						// to 100x50.
						float scaleWidth = (float) fitWidth / (float) bitmap.getWidth();
						float scaleHeight = (float) fitHeight / (float) bitmap.getHeight();

						if (landscape) {
							matrix.setScale(scaleWidth, scaleWidth);
						} else {
							matrix.setScale(scaleHeight, scaleHeight);
						}

						Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

						// Recycle the old bitmap to free up the RAM.
						bitmap.recycle();

						// Set the scaled bitmap to be saved.
						bitmap = scaled;
					} else if (maxWidth > 0 && maxHeight > 0) {
						// Limit the max size of an image.
						if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
							// Same aspect-preserving scaling as above, applied only when the image
							// exceeds either maximum.
							Matrix matrix = new Matrix();

							boolean landscape = false;

							if (bitmap.getWidth() > bitmap.getHeight()) {
								landscape = true;
							}

							float scaleWidth = (float) maxWidth / (float) bitmap.getWidth();
							float scaleHeight = (float) maxHeight / (float) bitmap.getHeight();

							if (landscape) {
								matrix.setScale(scaleWidth, scaleWidth);
							} else {
								matrix.setScale(scaleHeight, scaleHeight);
							}

							Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

							// Recycle the old bitmap to free up the RAM.
							bitmap.recycle();

							// Set the scaled bitmap to be saved.
							bitmap = scaled;
						}
					}
				}
			}

		} catch (FileNotFoundException e) {
			PhunLog.d(TAG, "ImageLoader[decodeFile]: FileNotFoundException" + e.getMessage());
		} catch (IOException e) {
			PhunLog.d(TAG, "ImageLoader[decodeFile]: " + e.getMessage());
		}

		return bitmap;
	}

	class ImageQueue {
		private Stack<ImageToLoad> items = new Stack<ImageToLoad>();

		/**
		 * Walks by index and only advances when nothing was removed, so adjacent matches are all
		 * removed.
		 */
		public void removeForView(ImageView view) {
			int i = 0;
			while (i < items.size()) {
				try {
					if (items.get(i).getImageView() != null && items.get(i).getImageView() == view) {
						items.remove(i);
					} else {
						++i;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					PhunLog.d(TAG, "ImageLoader[ImageQueue]: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Takes the newest request first, since the queue is a stack.
	 */
	class LoaderThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// Thread waits until there are images in the queue to be retrieved; the check is
					// made under the lock, so an image queued just before the wait is not missed.
					synchronized (imageQueue.items) {
						if (imageQueue.items.size() == 0) {
							imageQueue.items.wait();
						}
					}

					// When we have images to be loaded
					if (imageQueue.items.size() != 0) {
						ImageToLoad imageToLoad;

						synchronized (imageQueue.items) {
							imageToLoad = imageQueue.items.pop();
						}

						// Get the bitmap (from file cache or internet)
						Bitmap bmp = getBitmap(imageToLoad, true);

						// Only loads that have a handler reach the UI or the memory cache.
						if (imageToLoad.hasHandler() && bmp != null) {
							FastBitmapDrawable drawable = new FastBitmapDrawable(bmp);

							// Send the bitmap back to the UI thread via a message.
							android.os.Message message = imageToLoad.getHandler().obtainMessage(100);
							Bundle bdl = new Bundle();
							bdl.putParcelable("drw", drawable);

							message.setData(bdl);
							message.sendToTarget();

							if (imageToLoad.doCache()) {
								// Cached entries carry a one-hour expiry.
								memoryCache.put(imageToLoad.getId(), new SoftReference<FastBitmapDrawable>(drawable), 3600000L);
							}
						}
					}
					// Allow thread to be stopped.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public void stopThread() {
		loaderThread.interrupt();
	}

	@Override
	public void onRemoveItem(LruCache.LruEntry entry) {
	}

	/**
	 * Detaches every cached drawable from its view callback so cached drawables no longer
	 * reference views.
	 */
	public static void cleanupCache() {
		for (LruCache.LruEntry item : memoryCache.entries()) {
			FastBitmapDrawable bitmapDrawable = (FastBitmapDrawable) ((SoftReference) item.value).get();
			if (bitmapDrawable != null) {
				bitmapDrawable.setCallback(null);
			}
		}
	}

	public static void clearFileCache() {
		File[] files = cacheDir.listFiles();
		for (File f : files) {
			f.delete();
		}
	}

	public static void clearInMemoryCache() {
		memoryCache.clear();
	}
}
