/*
 * Decodes image files and resources at reduced size, draws drawable resources into bitmaps, and
 * measures a bitmap's byte size. Both decode methods first read only the bounds. prepareOptions
 * then picks a power-of-two sample size from those bounds through calculateInSampleSize, and the
 * pixels are decoded with the same options object.
 */
package me.imid.common.utils.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import me.imid.common.data.AppData;

public class ImageUtils {

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromFile(path, reqWidth, reqHeight, false);
    }

    /**
     * Decodes the file, sampled down by a power of two while both sides stay at least the
     * requested size. A requested size of 0 decodes the full image.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight,
            boolean mutable) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and returns no bitmap, so its result is
        // dropped.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // prepareOptions must clear inJustDecodeBounds before the second pass, or that pass would
        // also return no pixels.
        prepareOptions(options, reqWidth, reqHeight, mutable);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same two-pass decoding as the file version, reading from a resource id instead.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
            int reqWidth, int reqHeight, boolean mutable) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        prepareOptions(options, reqWidth, reqHeight, mutable);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Draws the drawable resource, stretched, into a new width x height bitmap.
     */
    public static Bitmap decodeBitmapFromDrawableRes(int resId, int width, int height) {
        Drawable drawable = AppData.getResources().getDrawable(resId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds a drawable draws into an empty rectangle, so nothing would appear; width
        // and height must also be positive for createBitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The size of the bitmap in bytes.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        // Row bytes can include padding beyond width times bytes per pixel, so this counts the
        // whole pixel buffer.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    private static void prepareOptions(BitmapFactory.Options options, int reqWidth,
            int reqHeight, boolean mutable) {
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = mutable;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Doubles while the next halving still meets both requests. For 1000x800 with 200x200
        // requested: 500x400 passes (2), 250x200 passes (4), 125x100 fails, so 4 is used and the
        // decode comes out about 250x200.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
