/*
 * Keeps one process-wide LRU memory cache of decoded bitmaps and offers decode helpers that check
 * it before decoding. Each helper builds a string key and returns the cached bitmap on a hit. On a
 * miss it decodes from a resource, file, stream or drawable and stores the result through
 * addBitmapToCache. That method drops null results, so a failed decode is tried again on the next
 * call. ImageCache instances whose params leave useGeneralMemoryCache true use this same cache, so
 * evicting it here clears theirs too.
 */
package me.imid.common.utils.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import me.imid.common.data.AppData;
import me.imid.common.utils.image.ImageUtils;

public class GeneralMemoryCache {

    /**
     * The limit is a third of the memory class, counted in bytes as BitmapLruCache.sizeOf measures
     * them; for a memory class of 48 it is 1024*1024*48/3 = 16777216 bytes.
     */
    private static ImageCache.BitmapLruCache mGeneralMemoryCache
            = new ImageCache.BitmapLruCache(1024*1024*
            CacheUtils.getMemoryClass(AppData.getContext()) / 3);

    /**
     * The $1, $2 and $3 are literal text, not argument indexes, because no percent sign comes
     * before them; path "/a.png" at 100x200 gives the key "$1/a.png_$2100_$3200".
     */
    private static final String KEY_FORMATTER = "$1%s_$2%d_$3%d";

    public static ImageCache.BitmapLruCache getGeneralMemoryCache() {
        return mGeneralMemoryCache;
    }

    public static void clearGeneralMemoryCache() {
        if (mGeneralMemoryCache != null) {
            mGeneralMemoryCache.evictAll();
        }
    }

    /**
     * Keyed by the bare resource id with no size, so it never shares entries with the sampled
     * overloads.
     */
    public static Bitmap decodeBitmap(Context context, int resId) {
        String key = String.valueOf(resId);
        ImageCache.BitmapLruCache cache = getGeneralMemoryCache();
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            addBitmapToCache(key, bitmap);
        }

        return bitmap;

    }

    public static Bitmap decodeBitmap(String path) {
        ImageCache.BitmapLruCache cache = getGeneralMemoryCache();
        Bitmap bitmap = cache.get(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            addBitmapToCache(path, bitmap);
        }

        return bitmap;
    }


    /**
     * The caller chooses the key; on a hit the stream is not read, and this method never closes
     * it.
     */
    public static Bitmap decodeBitmap(InputStream inputStream, String key) {
        ImageCache.BitmapLruCache cache = getGeneralMemoryCache();
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeStream(inputStream);
            addBitmapToCache(key, bitmap);
        }

        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(String path,
                                             int reqWidth, int reqHeight) {
        return decodeSampledBitmap(path, reqWidth, reqHeight, false);
    }

    public static Bitmap decodeSampledBitmap(String path,
                                             int reqWidth, int reqHeight,
                                             boolean mutable) {
        // The mutable flag is not part of the key: a cached immutable bitmap is decoded again, and
        // replaced, when a mutable one is asked for.
        String key = String.format(KEY_FORMATTER, path, reqWidth, reqHeight);
        ImageCache.BitmapLruCache cache = getGeneralMemoryCache();
        Bitmap bitmap = cache.get(key);
        if (bitmap == null || (mutable && !bitmap.isMutable())) {
            bitmap = ImageUtils.decodeSampledBitmapFromFile(path,
                    reqWidth, reqHeight, mutable);
            addBitmapToCache(key, bitmap);
        }

        return bitmap;
    }

    /**
     * Unlike the path overload, which defaults to an immutable bitmap, this one asks for a mutable
     * bitmap.
     */
    public static Bitmap decodeSampledBitmap(Context context,
                                             int resId, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(context, resId, reqWidth, reqHeight, true);
    }



    public static Bitmap decodeSampledBitmap(Context context,
                                             int resId, int reqWidth, int reqHeight,
                                             boolean mutable) {
        String key = String.format(KEY_FORMATTER, String.valueOf(resId),
                reqWidth, reqHeight);
        ImageCache.BitmapLruCache cache = getGeneralMemoryCache();
        Bitmap bitmap = cache.get(key);
        // As in the path overload, a mutable request never gets a cached immutable bitmap.
        if (bitmap == null || (mutable && !bitmap.isMutable())) {
            bitmap = ImageUtils.decodeSampledBitmapFromResource(context.getResources(),
                    resId, reqWidth, reqHeight, mutable);
            addBitmapToCache(key, bitmap);
        }

        return bitmap;
    }

    /**
     * Builds the same key as decodeSampledBitmap for the same resource id and size, so either
     * method can return a bitmap the other cached.
     */
    public static Bitmap decodeBitmapFromDrawableRes(Context context,
                                                     int resId, int width, int height) {
        String key = String.format(KEY_FORMATTER, String.valueOf(resId), width, height);
        ImageCache.BitmapLruCache cache = getGeneralMemoryCache();
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            bitmap = ImageUtils.decodeBitmapFromDrawableRes(
                    resId, width, height);
            addBitmapToCache(key, bitmap);
        }

        return bitmap;
    }

    /**
     * Putting a bitmap under an existing key replaces the old one, which is how a re-decoded
     * mutable bitmap overwrites a cached immutable one.
     */
    public static void addBitmapToCache(String key, Bitmap bitmap) {
        if (bitmap != null) {
            ImageCache.BitmapLruCache cache = getGeneralMemoryCache();
            cache.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss and decodes nothing.
     */
    public static Bitmap getBitmap(String key) {
        return getGeneralMemoryCache().get(key);
    }

}
