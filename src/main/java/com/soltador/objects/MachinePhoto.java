package com.soltador.objects;

import android.graphics.Bitmap;

/**
 * A helper class to keep track of the photo that was taken, independent of
 * the lifecycle of any Activity.
 */

public class MachinePhoto {

    /**
     * Holds the bitmap of the device photo
     */
    private static Bitmap machineBitmap;

    /**
     * Holds the path to the photo data
     */
    private static String photoPath;

    /**
     * The path for the photo data.
     */
    public static String getPhotoPath() {
        // Static state is shared process-wide and outlives activity recreation; it holds one photo
        // at a time.
        return photoPath;
    }

    /**
     * Sets the path for the photo data.
     * @param photoPath - the path for the photo data.
     */
    public static void setPhotoPath(String photoPath) {
        MachinePhoto.photoPath = photoPath;
    }

    /**
     * The bitmap for the photo data.
     */
    public static Bitmap getMachineBitmap() {
        return machineBitmap;
    }

    /**
     * Sets the bitmap for the photo data.
     * @param machineBitmap - the bitmap for the photo data.
     */
    public static void setMachineBitmap(Bitmap machineBitmap) {
        // Replaces any earlier bitmap for the whole process.
        MachinePhoto.machineBitmap = machineBitmap;
    }
}
