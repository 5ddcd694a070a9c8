/*
 * Keeps compressed bitmaps as files in one folder, with an in-memory index from path to size kept
 * in access order. put writes a file and then records it. get looks the path up in the index,
 * which also marks it recently used, before decoding. record deletes files from the eldest end
 * until the total fits, and the constructor rebuilds the index from files already on disk. The
 * index and the running total are guarded by synchronizing on the map.
 */
package me.imid.common.utils.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import me.imid.common.utils.MyLog;
import me.imid.common.utils.image.ImageUtils;

/**
 * A disk cache of image files in one folder. Each key has one file, named after the key. The total
 * size of the files is kept under maxSize by deleting the least recently used ones.
 */
public class SimpleDiskLruCache {
    private static final MyLog LOG = new MyLog(SimpleDiskLruCache.class);
    private static final String CACHE_FILENAME_PREFIX = "cache_";

    private final File mCacheDir;
    private final long mMaxCacheSize;
    /**
     * Always the sum of the sizes in the map; changed only while holding the map's lock.
     */
    private long mCacheSize = 0;
    private CompressFormat mCompressFormat = CompressFormat.JPEG;
    /**
     * Used only by put(String, Bitmap); setCompressParams affects only later writes.
     */
    private int mCompressQuality = 70;

    /**
     * File path to file size, in access order: the first entry is the least recently used.
     */
    private final Map<String, Long> mLinkedHashMap =
            new LinkedHashMap<String, Long>(32, 0.75f, true);

    private SimpleDiskLruCache(File cacheDir, long maxSize) {
        mCacheDir = cacheDir;
        mMaxCacheSize = maxSize;
        // Files left by an earlier run count too, the oldest first.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            // Sorting by last-modified time makes record insert the oldest files first, so they
            // are the first evicted; if the existing files already exceed maxSize, the oldest are
            // deleted right here.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
                }
            });
            for (File file : files) {
                // Only files with the prefix belong to the cache; anything else in the folder is
                // neither counted nor deleted.
                if (file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
                    record(file.getAbsolutePath(), file.length());
                }
            }
        }
    }

    /**
     * Opens a cache in cacheDir, creating the folder if needed. The item size is not limited.
     */
    public static SimpleDiskLruCache openCache(Context context, File cacheDir, int itemSize,
            int maxSize) {
        cacheDir.mkdirs();
        return new SimpleDiskLruCache(cacheDir, maxSize);
    }

    /**
     * A folder of this name in the application's cache folder.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public void setCompressParams(CompressFormat compressFormat, int quality) {
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
    }

    /**
     * Writes the bitmap to the key's file with the compress params.
     */
    public void put(String key, Bitmap bitmap) {
        String path = createFilePath(key);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path), 8192);
            // The size is recorded only when compress reports success.
            if (bitmap.compress(mCompressFormat, mCompressQuality, out)) {
                // Flushing first pushes the buffered bytes into the file, so length() sees the
                // whole image.
                out.flush();
                record(path, new File(path).length());
            }
        } catch (IOException e) {
            LOG.e("Error in put: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.e("Error in put: " + e);
                }
            }
        }
    }

    /**
     * Records a file already written at createFilePath(key).
     */
    public void put(String key, File file) {
        record(createFilePath(key), file.length());
    }

    /**
     * The key's image sampled down towards maxWidth x maxHeight, or null if it is not cached.
     */
    public Bitmap get(String key, int maxWidth, int maxHeight) {
        String path = createFilePath(key);
        synchronized (mLinkedHashMap) {
            // Because the map is in access order, this lookup also moves the entry to the most
            // recently used end.
            if (mLinkedHashMap.get(path) == null) {
                return null;
            }
        }
        // Decoding happens outside the lock, so a slow decode does not hold up other puts and
        // gets.
        return ImageUtils.decodeSampledBitmapFromFile(path, maxWidth, maxHeight);
    }

    public String createFilePath(String key) {
        // The key goes into the file name unchanged, so it must be a valid file-name part; the
        // same key always maps to the same path.
        return new File(mCacheDir, CACHE_FILENAME_PREFIX + key).getAbsolutePath();
    }

    /**
     * Deletes every cached file.
     */
    public void clearCache() {
        synchronized (mLinkedHashMap) {
            File[] files = mCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
                        file.delete();
                    }
                }
            }
            // The index and total are reset under the same lock, so no record can interleave with
            // the deletion.
            mLinkedHashMap.clear();
            mCacheSize = 0;
        }
    }

    /**
     * Records the file's size, then deletes least recently used files while the total is too big.
     */
    private void record(String path, long size) {
        synchronized (mLinkedHashMap) {
            // put returns the size recorded before for this path, so rewriting a key adds only the
            // difference; e.g. 40 bytes replaced by 55 adds 15.
            Long previous = mLinkedHashMap.put(path, size);
            mCacheSize += size - (previous == null ? 0 : previous);
            Iterator<Map.Entry<String, Long>> iterator = mLinkedHashMap.entrySet().iterator();
            // Eviction walks from the least recently used entry and may reach the one just
            // recorded: with maxSize 100 and an entry of 60, recording 50 deletes the 60, but
            // recording 150 deletes both.
            while (mCacheSize > mMaxCacheSize && iterator.hasNext()) {
                Map.Entry<String, Long> eldest = iterator.next();
                new File(eldest.getKey()).delete();
                mCacheSize -= eldest.getValue();
                iterator.remove();
            }
        }
    }
}
