package com.soltador.common.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes an image file at a reduced size, so a picked photo can be kept in memory as a preview.
 */
public class ReduceBitmapSize {

    /**
     * Largest side, in pixels, that a decoded preview keeps at most once sub-sampled.
     */
    private static final int REQUIRED_SIZE = 512;

    /**
     * Decodes the file, sub-sampled by a power of two until its larger side fits REQUIRED_SIZE.
     *
     * @param file the image file
     * @return the decoded bitmap, or null when the file is missing or no image
     */
    public static Bitmap decodeFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the image size is read here; no pixel memory is allocated for this pass.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        int scale = 1;
        // Integer division against the larger side. For example, 3000x2000 gives 3000, 1500, 750,
        // then 375, so scale is 8 and the preview is about 375x250.
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > REQUIRED_SIZE) {
            scale *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The same absolute path is decoded again, now for pixels at 1/scale of each side.
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
