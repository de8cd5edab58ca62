/*
 * Draws the horizontal alignment result: two outlined text rows with OK/NOK marks above the
 * coupling and engine icons that the base class places. It also keeps a cold-engine matrix. In
 * setOffset that matrix is placed from the measured angle and offset minus the machine's
 * horizontal thermal growth, whenever such growth is set.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.soltador.objects.Machine;

/**
 * Draws the horizontal alignment view; with thermal growth the engine's cold position (measured
 * minus the machine's horizontal thermal growth) gets its own matrix.
 */
public class HorizontalResult extends AlignmentResult {

    protected Matrix mMatrixColdEngine;

    public HorizontalResult(Bitmap coupling, Bitmap engine, boolean segmented, boolean mirror) {
        super(coupling, engine, mirror);
        // This must exist before calculateOffsets runs, because the override below copies into it,
        // and the base constructor leaves that call to this class.
        mMatrixColdEngine = new Matrix();
        calculateOffsets(segmented);
    }

    @Override
    protected void calculateOffsets(boolean segmented) {
        super.calculateOffsets(segmented);
        // The cold engine starts at the measured engine's unturned place, so the matrix is valid
        // before the first setOffset.
        mMatrixColdEngine.set(mMatrixEngine);
    }

    @Override
    public void setOffset(double angle, double offset, float viewOffsetX, float viewOffsetY) {
        super.setOffset(angle, offset, viewOffsetX, viewOffsetY);
        // hasThermalGrowth also checks that a machine is set, so machine below is not null.
        // Example: an offset of 0.0003 m with a growth of 0.0001 m places the cold engine at
        // 0.0002 m.
        if (hasThermalGrowth()) {
            Machine machine = getMachine();
            placeEngine(mMatrixColdEngine, angle - machine.getThermalGrowthHorizontalAngle(),
                    offset - machine.getThermalGrowthHorizontalOffset(), viewOffsetX, viewOffsetY);
        }
    }

    @Override
    public boolean hasThermalGrowth() {
        Machine machine = getMachine();
        if (machine == null) {
            return false;
        }
        // Either value being exactly nonzero counts; with both at 0.0 the cold matrix stays where
        // calculateOffsets put it.
        return machine.getThermalGrowthHorizontalOffset() != 0.0 || machine.getThermalGrowthHorizontalAngle() != 0.0;
    }

    @Override
    public void draw(Canvas canvas) {
        int width = canvas.getWidth();
        if (mFilledBackground) {
            canvas.drawRect(0, 0, width - 1, TEXT_ROWS_HEIGHT, mFilledPaint);
        }
        // The baselines 44 and 96 fall inside the 0 to 55 and 55 to 110 rows outlined at the end
        // of draw.
        canvas.drawText(mOffsetString, 40, 44, mTextPaint);
        canvas.drawText(mAngleString, 40, 96, mTextPaint);

        if (!MatrixContainsNaN(mMatrixCoupling)) {
            canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
        }
        if (!MatrixContainsNaN(mMatrixEngine)) {
            canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
        }

        // A row's mark shows once the row has text.
        if (!mOffsetString.isEmpty()) {
            mMarkPaint.setColor(mOffsetWithinThreshold ? mOKColor : mNOKColor);
            canvas.drawText(mOffsetWithinThreshold ? mOKMark : mNOKMark, width - 50, 44, mMarkPaint);
        }
        if (!mAngleString.isEmpty()) {
            mMarkPaint.setColor(mAngleWithinThreshold ? mOKColor : mNOKColor);
            canvas.drawText(mAngleWithinThreshold ? mOKMark : mNOKMark, width - 50, 96, mMarkPaint);
        }

        // The outlines are drawn last so they lie over the background, icons and text.
        canvas.drawRect(0, 0, width - 1, 55, mRectPaint);
        canvas.drawRect(0, 55, width - 1, TEXT_ROWS_HEIGHT, mRectPaint);
        canvas.drawRect(1, 0, width - 1, canvas.getHeight() - 1, mRectPaint);
    }
}
