package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Services Vision's BarcodeDetector. The decoding is done by ZXing
 * (com.google.zxing:core) on the frame's luminance plane.
 */
public class BarcodeDetector {

    private final MultiFormatReader mReader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        // Only the QR and Data Matrix flags count here; Play Services decodes further formats.
        List<BarcodeFormat> possibleFormats = new ArrayList<>();
        if ((formats & Barcode.QR_CODE) != 0) {
            possibleFormats.add(BarcodeFormat.QR_CODE);
        }
        if ((formats & Barcode.DATA_MATRIX) != 0) {
            possibleFormats.add(BarcodeFormat.DATA_MATRIX);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    /**
     * The decoder is part of the app, so it is always ready.
     */
    public boolean isOperational() {
        return true;
    }

    /**
     * Looks for a code in the frame.
     *
     * @return the codes found (at most one), keyed from 0; empty when there is none.
     */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        int width = frame.getWidth();
        int height = frame.getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        if (buffer == null || width <= 0 || height <= 0 || buffer.remaining() < width * height) {
            return barcodes;
        }
        byte[] luminance = new byte[width * height];
        buffer.duplicate().get(luminance);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcodes.append(0, barcode);
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            mReader.reset();
        }
        return barcodes;
    }

    public static class Builder {

        private int mFormats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
