package me.imid.common.utils.image.cache.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.imid.common.utils.CommonUtils;
import me.imid.common.utils.MyLog;
import me.imid.common.utils.image.cache.CacheUtils;
import me.imid.common.utils.image.cache.ImageCache;
import me.imid.common.utils.image.cache.SimpleDiskLruCache;
import me.imid.common.utils.image.cache.imageType.BaseImage;
import me.imid.common.utils.image.cache.imageType.HttpImage;

/**
 * A subclass of {@link ImageWorker} that fetches images from a URL into the
 * disk cache and decodes them from there.
 */
public class ImageFetcher extends ImageWorker {
    public static final String HTTP_CACHE_DIR = "http";
    private static MyLog LOG = new MyLog(ImageFetcher.class);

    /**
     * Creates the fetcher and logs an error if no network connection is
     * available.
     */
    public ImageFetcher() {
        super();
        init();
    }

    private void init() {
        checkConnection();
    }

    /**
     * Only logs. The fetcher is still built without a network, and each download then fails on its
     * own.
     */
    private void checkConnection() {
        if (!CommonUtils.hasNetwork()) {
            LOG.e("checkConnection - no connection found");
        }
    }

    /**
     * The main process method, which will be called by the ImageWorker in the
     * AsyncTask background thread.
     * 
     * @param image The image to load, in this case an {@link HttpImage}
     * @return The downloaded and resized bitmap, or null
     */
    @Override
    protected Bitmap processBitmap(BaseImage image) {
        // Returns null for anything but an HttpImage, for an invalid URL, or when the download
        // fails.
        HttpImage httpImage;
        if (image instanceof HttpImage) {
            Bitmap bitmap = null;
            httpImage = (HttpImage) image;
            if (CommonUtils.isUrlValid(httpImage.getUrl())) {

                // Download a bitmap, write it to a file
                final String diskKey = downloadBitmap(mContext,
                        getImageCache(), httpImage);

                // Decodes from the cached file rather than the network stream, so the bitmap is
                // sized to the requested width and height.
                if (!TextUtils.isEmpty(diskKey)) {
                    // Try to decode the bitmap from the file with resize
                    // options
                    bitmap = getImageCache().getBitmapFromDiskCache(httpImage,
                            httpImage.getWidth(),
                            httpImage.getHeight());

                }
            }

            return bitmap;

        } else {
            return null;
        }
    }

    /**
     * Download a bitmap from a URL and write the content into the disk cache.
     * 
     * @param image The image to fetch
     * @return the disk cache key if successful, null otherwise
     */
    public static String downloadBitmap(Context context,
            ImageCache imageCache, HttpImage image) {
        // Without a disk cache there is nowhere to write, so nothing is downloaded.
        SimpleDiskLruCache cache = imageCache.getDiskCache();
        if (cache == null) {
            return null;
        }
        final String cacheDiskKey = image.getDiskCacheKey();
        final File cacheFile = new File(cache.createFilePath(image
                .getDiskCacheKey()));
        // Called before the connection is opened so that it applies to this request.
        CacheUtils.disableConnectionReuseIfNecessary();

        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;

        try {
            final URL url = new URL(image.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();

            // Stream the image contents to a file
            final InputStream in = new BufferedInputStream(
                    urlConnection.getInputStream(),
                    8192);

            // The response is copied byte by byte, through 8 KB buffers on both sides, into the
            // cache file.
            out = new BufferedOutputStream(new FileOutputStream(cacheFile),
                    8192);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            // Insert into the disk cache
            cache.put(cacheDiskKey, cacheFile);

        } catch (final IOException e) {
            LOG.e("Error in downloadBitmap - " + e);
            return null;
        } finally {
            // Runs on success and on failure. The connection is released before the file stream is
            // closed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    LOG.e("Error in downloadBitmap - " + e);
                }
            }
        }

        // On success this is the same key the image reports as its disk cache key.
        return cacheDiskKey;
    }

}
