/*
 * Identifies a remote image by URL and requested size. The disk key depends on the URL alone, and
 * the memory key adds the size. Equality also ignores the size.
 */
package me.imid.common.utils.image.cache.imageType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpImage implements BaseImage {

    private String mUrl = "";
    private String mMemCacheKey;
    private String mDiskKey;
    private int width = 0;
    private int height = 0;

    public HttpImage(String url, int width, int height) {
        this.mUrl = url;
        this.width = width;
        this.height = height;
        mDiskKey = generateDiskKey(this.mUrl);
        this.mMemCacheKey = mDiskKey + "#" + "width" + width
                + "height" + height;
    }

    private static String generateDiskKey(final String url) {
        String key = "";
        if (url != null) {
            try {
                // Asterisks are removed before UTF-8 URL-encoding. A null URL or an encoding
                // failure leaves the key empty.
                key = URLEncoder.encode(url.replace("*", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    @Override
    public String getMemCacheKey() {
        return mMemCacheKey;
    }

    @Override
    public String getDiskCacheKey() {
        return mDiskKey;
    }

    public String getUrl() {
        return this.mUrl;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Only the URLs are compared, so two images of one URL with different sizes are equal.
        if (o != null && o instanceof HttpImage && mUrl != null) {
            result = mUrl.equals(((HttpImage) o).getUrl());
        }
        return result;
    }

}
