/*
 * Identifies a file on the device plus a requested size. Its memory key is built from the full
 * path, while its disk key is built from the file name alone. Equality compares only paths.
 */
package me.imid.common.utils.image.cache.imageType;

import java.io.File;

public class LocalImage implements BaseImage {

    private int mWidth = 0;
    private int mHeight = 0;
    private File mFile;

    public LocalImage(File file, int width, int height) {
        this.mFile = file;
        this.mWidth = width;
        this.mHeight = height;

    }

    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public String getMemCacheKey() {
        // Unlike the disk key, this uses the full path, so same-named files in different folders
        // get distinct entries.
        return mFile.getPath() + "#" + "width" + mWidth
                + "height" + mHeight;
    }

    @Override
    public String getDiskCacheKey() {
        // Each of . : / , % ? & = becomes "+" and runs of "+" collapse into one. For "a..b.jpg" at
        // 100 by 50 this gives "a+b+jpg#width100height50".
        return mFile.getName().replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+") + "#"
                + "width" + mWidth
                + "height" + mHeight;
    }

    public String getPath() {
        return mFile.getPath();
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        if (o != null && o instanceof LocalImage) {
            // Width and height are ignored, so two sizes of one file are equal.
            flag = mFile.getPath().equals(((LocalImage) o).getPath());
        }
        return flag;
    }

}
