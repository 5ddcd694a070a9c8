/*
 * Identifies a drawable resource drawn at a fixed size for the image caches; the memory key and
 * the disk key are the same string.
 */
package me.imid.common.utils.image.cache.imageType;

/**
 * An image from a drawable resource. Both keys hold the resource id and the requested size, e.g.
 * res2130837632#width100height50.
 */
public class ResourceImage implements BaseImage {

    private int mResId;
    private int mWidth = 0;
    private int mHeight = 0;

    public ResourceImage(int resId, int width, int height) {
        this.mResId = resId;
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getResId() {
        return mResId;
    }

    @Override
    public String getMemCacheKey() {
        return getDiskCacheKey();
    }

    @Override
    public String getDiskCacheKey() {
        // The size is part of the key, so one resource at two sizes makes two cache entries.
        return "res" + mResId + "#" + "width" + mWidth + "height" + mHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
