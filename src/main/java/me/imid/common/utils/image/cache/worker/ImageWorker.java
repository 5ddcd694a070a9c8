/*
 * Two background threads and one main-thread handler are shared by every worker. setImageCache
 * must be called before loadImage, which uses the cache without a null check. A load tries the
 * memory cache on the calling thread. On a pool thread it then tries the disk cache and
 * processBitmap, stores the result in memory, and posts it back to the main thread.
 */
package me.imid.common.utils.image.cache.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.imid.common.data.AppData;
import me.imid.common.utils.image.cache.ImageCache;
import me.imid.common.utils.image.cache.imageType.BaseImage;

/**
 * Loads images into ImageViews: from the memory cache at once, otherwise on a background thread
 * from the disk cache or through processBitmap. Each ImageView keeps the image it last asked for
 * as its tag, and a finished load is only shown if the view still wants that image.
 */
public abstract class ImageWorker {

    /**
     * Shared by all workers, so at most two loads run at once and the rest wait in the pool's
     * queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    protected Context mContext;
    private ImageCache mImageCache;

    public ImageWorker() {
        mContext = AppData.getContext();
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void loadImage(final BaseImage image, final ImageView imageView) {
        if (loadImageFromMemCache(image, imageView)) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadInBackground(image);
                if (bitmap == null) {
                    return;
                }
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared by identity: if the view was given another image meanwhile, for
                        // instance when a list row is reused, its tag is a different object and
                        // the stale bitmap is dropped.
                        if (imageView.getTag() == image) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the image only if it is in the memory cache. Returns whether it was.
     */
    public boolean loadImageFromMemCache(BaseImage image, ImageView imageView) {
        // The tag is set before the lookup, so even a memory hit replaces any earlier request
        // still running for this view.
        imageView.setTag(image);
        Bitmap bitmap = mImageCache.getBitmapFromMemCache(image);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return bitmap != null;
    }

    private Bitmap loadInBackground(BaseImage image) {
        Bitmap bitmap = mImageCache.getBitmapFromDiskCache(image, image.getWidth(), image.getHeight());
        if (bitmap == null) {
            bitmap = processBitmap(image);
        }
        // Disk hits are added to memory too, so the next request for this image is served at once.
        mImageCache.addBitmapToMemoryCache(image, bitmap);
        return bitmap;
    }

    /**
     * Makes the bitmap when no cache holds it. Runs on a background thread.
     */
    protected abstract Bitmap processBitmap(BaseImage image);
}
