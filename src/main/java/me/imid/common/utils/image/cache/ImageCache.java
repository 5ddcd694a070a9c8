package me.imid.common.utils.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

import me.imid.common.data.AppData;
import me.imid.common.utils.MyLog;
import me.imid.common.utils.image.ImageUtils;
import me.imid.common.utils.image.cache.imageType.BaseImage;

/**
 * This class holds our bitmap caches (memory and disk).
 */
public class ImageCache {
    private static final MyLog LOG = new MyLog(ImageCache.class);
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5; // 5MB
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final int DEFAULT_DISK_CACHE_ITEM_SIZE = -1;
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int DEFAULT_COMPRESS_QUALITY = 100;
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    private static final boolean DEFAULT_CLEAR_DISK_CACHE_ON_START = false;

    private BitmapLruCache mMemoryCache;
    private SimpleDiskLruCache mDiskCache;

    public ImageCache(String uniqueName) {
        init(new ImageCacheParams(uniqueName));
    }

    public ImageCache(ImageCacheParams imageCacheParams) {
        init(imageCacheParams);
    }

    public SimpleDiskLruCache getDiskCache() {
        return mDiskCache;
    }

    /**
     * Initialize the cache, providing all parameters.
     *
     * @param cacheParams The cache parameters to initialize the cache
     */
    private void init(ImageCacheParams cacheParams) {
        Context context = AppData.getContext();
        final File diskCacheDir =
                SimpleDiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName);
        // The disk cache stays null when disabled or when no directory is found, and all disk
        // methods then do nothing.
        if (cacheParams.diskCacheEnabled && diskCacheDir != null) {
            mDiskCache = SimpleDiskLruCache.openCache(context,
                    diskCacheDir, cacheParams.diskCacheItemSize, cacheParams.diskCacheSize);
            mDiskCache.setCompressParams(
                    cacheParams.compressFormat, cacheParams.compressQuality);
            // The cache is cleared after opening, so it starts empty but usable.
            if (cacheParams.clearDiskCacheOnStart) {
                mDiskCache.clearCache();
            }
        }

        if (cacheParams.memoryCacheEnabled) {
            // This is true by default, so instances share GeneralMemoryCache, memCacheSize is
            // ignored, and evicting through any instance empties the shared cache for all of them.
            if (cacheParams.useGeneralMemoryCache) {
                mMemoryCache = GeneralMemoryCache.getGeneralMemoryCache();
            } else {
                mMemoryCache = new BitmapLruCache(cacheParams.memCacheSize);
            }

        }
    }

    /**
     * Adds a bitmap to both the memory and disk cache.
     * @param image The details of the image
     * @param bitmap The bitmap to add
     */
    public void addBitmapToCache(BaseImage image, Bitmap bitmap) {
        if (image == null || bitmap == null) {
            return;
        }

        addBitmapToMemoryCache(image, bitmap);
        addBitmapToDiskCache(image, bitmap);
    }

    /**
     * Adds a bitmap to the disk cache.
     * @param image The details of the image
     * @param bitmap The bitmap to add
     */
    public void addBitmapToDiskCache(BaseImage image, Bitmap bitmap) {
        // image must be non-null here, because only the bitmap and the disk cache are checked.
        if (bitmap == null || mDiskCache == null) return;
        LOG.d("add bitmap to diskCache key:" + image.getDiskCacheKey());
        mDiskCache.put(image.getDiskCacheKey(),bitmap);
    }

    /**
     * Adds a bitmap to the memory cache.
     * @param image The details of the image
     * @param bitmap The bitmap to add
     */
    public void addBitmapToMemoryCache(BaseImage image, Bitmap bitmap) {
        if (bitmap != null) {
            final String key = image.getMemCacheKey();
            BitmapLruCache cache = mMemoryCache;
            // An existing entry is kept rather than replaced, and the get also marks it as
            // recently used.
            if (cache != null && cache.get(key) == null) {
                cache.put(key, bitmap);
            }
        }
    }

    /**
     * Get from memory cache.
     * @param image The details of the image
     * @return The bitmap if found in cache, null otherwise
     */
    public Bitmap getBitmapFromMemCache(BaseImage image) {
        Bitmap memValue = null;

        // With the memory cache disabled this always returns null.
        if (mMemoryCache != null) {
            memValue = mMemoryCache.get(image.getMemCacheKey());
        }
        return memValue;
    }

    /**
     * Get from disk cache.
     * @param image The details of the image
     * @return The bitmap if found in cache, null otherwise
     */
    public Bitmap getBitmapFromDiskCache(BaseImage image, int maxWidth, int maxHeight) {
        Bitmap diskValue =  null;

        if (mDiskCache != null) {
            LOG.d("get bitmap from diskCache key:" + image.getDiskCacheKey());
            diskValue = mDiskCache.get(image.getDiskCacheKey(), maxWidth, maxHeight);
        }

        return diskValue;
    }

    public void clearMemoryCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Clears both the memory and disk cache.
     */
    public void clearCaches() {
        // Disk entries are cleared first, then memory entries, which may be the shared
        // GeneralMemoryCache.
        if (mDiskCache != null) {
            mDiskCache.clearCache();
        }
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class ImageCacheParams {
        public String uniqueName;
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public int diskCacheItemSize = DEFAULT_DISK_CACHE_ITEM_SIZE;
        public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
        public int compressQuality = DEFAULT_COMPRESS_QUALITY;
        public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
        public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
        public boolean clearDiskCacheOnStart = DEFAULT_CLEAR_DISK_CACHE_ON_START;
        public boolean useGeneralMemoryCache = true;


        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }

    }

    /**
     * Memory cache of bitmaps, sized by the bytes each bitmap takes.
     */
    public static class BitmapLruCache extends LruCache<String, Bitmap> {

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Sizes are counted in bytes, so maxSize is a byte budget and not an entry count.
         */
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return ImageUtils.getBitmapSize(value);
        }
    }

}
