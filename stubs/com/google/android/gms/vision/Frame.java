package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Stand-in for Google Play Services Vision's Frame: one camera image (raw bytes with their size
 * and android.graphics.ImageFormat) handed to a detector.
 */
public class Frame {

    private ByteBuffer mImageData;
    private int mWidth;
    private int mHeight;
    private int mFormat;

    private Frame() {
    }

    public ByteBuffer getGrayscaleImageData() {
        return mImageData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFormat() {
        return mFormat;
    }

    public static class Builder {

        private final Frame mFrame = new Frame();

        /**
         * @param data   the image bytes; for the camera's YUV formats (NV21, YV12) the luminance
         *               plane comes first.
         * @param format an android.graphics.ImageFormat constant.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mImageData = data;
            mFrame.mWidth = width;
            mFrame.mHeight = height;
            mFrame.mFormat = format;
            return this;
        }

        /**
         * Unlike Play Services, which throws here, this builds a frame without image data.
         */
        public Frame build() {
            return mFrame;
        }
    }
}
