/*
 * Turns a resource image into a bitmap by decoding its resource id from the app resources.
 */
package me.imid.common.utils.image.cache.worker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import me.imid.common.data.AppData;
import me.imid.common.utils.image.cache.imageType.BaseImage;
import me.imid.common.utils.image.cache.imageType.ResourceImage;

public class ResImageWorker extends ImageWorker {

    @Override
    protected Bitmap processBitmap(BaseImage image) {
        Bitmap bitmap = null;
        if (image instanceof ResourceImage) {
            ResourceImage resourceImage = (ResourceImage) image;
            // Decoded at full size. The image's width and height are not used here, and any other
            // image type yields null.
            bitmap = BitmapFactory.decodeResource(AppData.getResources(),
                    resourceImage.getResId());
        }
        return bitmap;
    }

}
