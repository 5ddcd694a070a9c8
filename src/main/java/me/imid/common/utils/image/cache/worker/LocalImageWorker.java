/*
 * Turns a local-file image into a bitmap by decoding the file, sampled toward the image's
 * requested width and height.
 */
package me.imid.common.utils.image.cache.worker;

import android.graphics.Bitmap;

import me.imid.common.utils.image.ImageUtils;
import me.imid.common.utils.image.cache.imageType.BaseImage;
import me.imid.common.utils.image.cache.imageType.LocalImage;

public class LocalImageWorker extends ImageWorker {

    @Override
    protected Bitmap processBitmap(BaseImage image) {
        Bitmap bitmap = null;
        if (image instanceof LocalImage) {
            LocalImage localImage = (LocalImage) image;
            // A file that does not exist, or an image of another type, yields null without any
            // decoding.
            if (localImage.exists()) {
                bitmap = ImageUtils.decodeSampledBitmapFromFile(
                        localImage.getPath(), localImage.getWidth(),
                        localImage.getHeight());
            }
        }
        return bitmap;
    }

}
