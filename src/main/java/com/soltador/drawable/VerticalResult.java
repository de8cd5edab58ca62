/*
 * Draws the vertical alignment result: a header band with the offset and angle readings plus
 * OK/NOK marks, and the coupling and engine bitmaps placed by the inherited matrices. The
 * constructors set the rotation pivot height, then call calculateOffsets, which builds the two
 * cold matrices from the positions and scale read after the base computation. setOffset updates
 * the base state and, when the machine reports nonzero vertical thermal growth, rebuilds both cold
 * matrices in a fixed order: position, rotate about a pivot below the part, shift vertically,
 * mirror, scale, then move by the view offset.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

public class VerticalResult extends AlignmentResult {
    private static final String TAG = "VerticalResult";

    /**
     * Cold-state transforms for the engine and coupling, rebuilt by calculateOffsets and, when
     * thermal growth exists, by setOffset.
     */
    protected Matrix mMatrixColdEngine;
    protected Matrix mMatrixColdCoupling;

    /**
     * The matrices are created before calculateOffsets because the override writes into them.
     */
    public VerticalResult(Bitmap coupling, Bitmap engine, boolean segmented, boolean mirror,final float engine_coupling_scalar) {
        super(coupling, engine,mirror);
        // Vertical distance from a part's position to its rotation pivot; passing the bitmap's own
        // density gives its pixel height, so a 200 px engine with scalar 0.45 yields 90.
        mEngineCouplingHeight = (int) (engine_coupling_scalar * mEngine.getScaledHeight(engine.getDensity()));
        mMatrixColdEngine = new Matrix();
        mMatrixColdCoupling = new Matrix();

        calculateOffsets(segmented);
    }

    /**
     * Uses 0.45 as the pivot-height scalar.
     */
    public VerticalResult(Bitmap coupling, Bitmap engine, boolean segmented, boolean mirror) {
        this(coupling, engine, segmented, mirror, 0.45f);
    }


    /**
     * Not mirrored.
     */
    public VerticalResult(Bitmap coupling, Bitmap engine, boolean segmented) {
        this(coupling, engine, segmented, false);
    }

    /**
     * Base offsets are computed first; the engine and coupling positions and scale factor are read
     * only after that call.
     */
    @Override
    protected void calculateOffsets(boolean segmented) {
        super.calculateOffsets(segmented);

        // Composed as scale·mirror·translate, so a point is translated first, then mirrored, then
        // scaled; mirroring after translation negates the x position.
        if (mFlipEngine) {
            mMatrixColdEngine.preScale(-1, 1);
            mMatrixColdCoupling.preScale(-1, 1);
        }

        mMatrixColdEngine.postScale(mScaleFactor, mScaleFactor);
        mMatrixColdEngine.preTranslate(mEngineX, mEngineY);

        Log.d(TAG, "mEngineX "+ mEngineX + " mEngineY " + mEngineY);
        Log.d(TAG, "mCouplingX "+ mCouplingX + " mCouplingY " + mCouplingY);

        mMatrixColdCoupling.postTranslate(mScaleFactor, mScaleFactor);
        mMatrixColdCoupling.preTranslate(mCouplingX, mCouplingY);
    }

    /**
     * Rebuilds the cold matrices only when hasThermalGrowth is true; otherwise they keep what
     * calculateOffsets built.
     */
    @Override
    public void setOffset(double angle, double offset, float viewOffsetX, float viewOffsetY) {
        super.setOffset(angle, offset, viewOffsetX, viewOffsetY);

        Log.d(TAG, "setOFfset angle " + angle + " offset " + offset + " x " + viewOffsetX + " y " + viewOffsetY);

        if (hasThermalGrowth()) {

            double vo = getMachine().getThermalGrowthVerticalOffset();
            double va =  getMachine().getThermalGrowthVerticalAngle();

            Log.d(TAG, "setOffset vo " + vo + " va " + va + " mFlipEngine " + mFlipEngine);


            // A mirrored view reverses the visual rotation direction, so the thermal angle sign is
            // flipped to keep it turning the same way on screen.
            if (mFlipEngine) {
                va *= -1.0f;
            }

            Log.d(TAG, "setOffset mEngineX " + mEngineX + " mEngineY " + mEngineY);
            Log.d(TAG, "setOffset mCouplingX " + mCouplingX + " mCouplingY " + mCouplingY);

            // Starting from identity keeps repeated setOffset calls from stacking transforms; the
            // x position is negated when flipping because the mirror is pre-applied later.
            mMatrixColdEngine.reset();
            // Set Engine Starting point for offset.
            mMatrixColdEngine.preTranslate(mFlipEngine ? -mEngineX : mEngineX, mEngineY);

            mMatrixColdCoupling.reset();
            mMatrixColdCoupling.preTranslate(mFlipEngine ? -mCouplingX : mCouplingX, mCouplingY);



            // Averaging splits both angles in half between the parts: with va 0.2 and angle 0.6,
            // the engine turns by −0.1 then 0.3 and the coupling by 0.1 then 0.3, before visual
            // conversion.
            if (mAverageAngle) {
                Log.d(TAG, " mAverageAngle true "+ mAverageAngle);

                mMatrixColdEngine.postRotate((float)convertAngleToVisualAngle(-0.5*va), mFlipEngine ? -mEngineX : mEngineX, (float)mEngineY + mEngineCouplingHeight);
                mMatrixColdEngine.postRotate((float)convertAngleToVisualAngle(0.5*angle), mFlipEngine ? -mEngineX : mEngineX, (float)mEngineY + mEngineCouplingHeight);

                mMatrixColdCoupling.postRotate((float)convertAngleToVisualAngle(0.5*va), mCouplingX, (float)mCouplingY + mEngineCouplingHeight);
                mMatrixColdCoupling.postRotate((float)convertAngleToVisualAngle(0.5*angle), mCouplingX, (float)mCouplingY + mEngineCouplingHeight);
            } else {
                Log.d(TAG, " mAverageAngle false "+ mAverageAngle);

                // Full angles: the engine takes −va then the measured angle, each about the pivot
                // mEngineCouplingHeight below its position.
                mMatrixColdEngine.postRotate((float)convertAngleToVisualAngle(-va), mFlipEngine ? -mEngineX : mEngineX, (float)mEngineY +  mEngineCouplingHeight);
                mMatrixColdEngine.postRotate((float)convertAngleToVisualAngle(angle), mFlipEngine ? -mEngineX : mEngineX, (float)mEngineY +  mEngineCouplingHeight);

                Log.d(TAG, "(float) convertAngleToVisualAngle(va) " + (float)convertAngleToVisualAngle(-va));
                Log.d(TAG, " mCouplingX " + mCouplingX);
                Log.d(TAG, "(float) mCouplingY + mEngineCouplingHeight " + (float) mCouplingY + mEngineCouplingHeight);

                if (va < 0) {
                    Log.d(TAG, "VA Less than Zero " + va);
                    mMatrixColdCoupling.postRotate((float)convertAngleToVisualAngle(va), mFlipEngine ? -mCouplingX : mCouplingX, (float)mCouplingY + mEngineCouplingHeight);
                    mMatrixColdCoupling.postRotate((float)convertAngleToVisualAngle(angle), mFlipEngine ? -mCouplingX : mCouplingX, (float)mCouplingY + mEngineCouplingHeight);
                } else {
                    Log.d(TAG, "VA greater than Zero " + va);
                    mMatrixColdCoupling.postRotate((float)convertAngleToVisualAngle(va), mCouplingX, (float)mCouplingY + mEngineCouplingHeight);
                    mMatrixColdCoupling.postRotate((float)convertAngleToVisualAngle(angle), mCouplingX, (float)mCouplingY + mEngineCouplingHeight);
                }
            }
            // Vertical shifts use four times the visual offset; the engine moves by offset minus
            // vo, the coupling by offset plus vo, positive values moving down the canvas.
            float multiplier = (float) 4.0;
            mMatrixColdEngine.postTranslate(0, -multiplier*(float)convertOffsetToVisualOffset(vo));

            multiplier = (float) 4.0;
            mMatrixColdEngine.postTranslate(0, multiplier*(float)convertOffsetToVisualOffset(offset));

            multiplier = (float) 4.0;
            mMatrixColdCoupling.postTranslate(0, multiplier*(float)convertOffsetToVisualOffset(vo));

            multiplier = (float) 4.0;
            mMatrixColdCoupling.postTranslate(0, multiplier*(float)convertOffsetToVisualOffset(offset));

            Log.d(TAG, "mFlipEngine " + mFlipEngine);
            // preScale puts the mirror first in the chain, so the bitmap is mirrored before being
            // placed at the negated x set above.
            if (mFlipEngine) {
                mMatrixColdEngine.preScale(-1, 1);
                mMatrixColdCoupling.preScale(-1, 1);
            }

            Log.d(TAG, "Cold Engine viewOffsetX " + viewOffsetX + " viewOffsetY " + viewOffsetY);
            Log.d(TAG, "Cold Engine mScaleFactor " + mScaleFactor + " mScaleFactor " + mScaleFactor);

            // Scaling and the view offset come last, so rotation pivots and shifts above are in
            // unscaled bitmap units.
            mMatrixColdEngine.postScale(mScaleFactor, mScaleFactor);
            mMatrixColdEngine.postTranslate(viewOffsetX, viewOffsetY);

            Log.d(TAG, "Cold Coupling viewOffsetX " + viewOffsetX + " viewOffsetY " + viewOffsetY);
            Log.d(TAG, "Cold Coupling mScaleFactor " + mScaleFactor + " mScaleFactor " + mScaleFactor);

            mMatrixColdCoupling.postScale(mScaleFactor, mScaleFactor);
            mMatrixColdCoupling.postTranslate(viewOffsetX, viewOffsetY);
        }
    }

    /**
     * False when no machine is set, true when either vertical thermal offset or angle is nonzero.
     */
    @Override
    public boolean hasThermalGrowth() {
        Machine machine = getMachine();
        if(machine == null) {
            return false;
        }
        double vo = getMachine().getThermalGrowthVerticalOffset();
        double va = getMachine().getThermalGrowthVerticalAngle();

        Log.d(TAG, "hasThermalGrowth() V0 " + vo + " va "+ va);
        return (vo != 0.0 || va != 0.0);
    }

    @Override
    public void draw(Canvas canvas) {

        // Optional fill behind the 110 px header band holding the two text rows.
        if (mFilledBackground) {
            canvas.drawRect(0, 0, canvas.getWidth() -1, 110.0f, mFilledPaint);
        }

        // Offset row uses baseline 44, angle row baseline 96, split by the line at y=55.
        canvas.drawText(mOffsetString, 40, 44,  mTextPaint);
        canvas.drawText(mAngleString, 40, 96,  mTextPaint);

        // Draw scaled icons with correct offset, skipping matrices that contain NaN.
        if(!MatrixContainsNaN(mMatrixCoupling)) {
            // A matrix containing NaN is skipped, so that bitmap is not drawn at all this frame.
            canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
        }

        if(!MatrixContainsNaN(mMatrixEngine)) {
            canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
        }

        canvas.drawRect(0, 55, canvas.getWidth() - 1, 110, mRectPaint);

        // The mark appears only once a reading string exists; its colour and symbol follow the
        // threshold flag.
        if(!mOffsetString.isEmpty()) {

            if(mOffsetWithinThreshold) {
                mMarkPaint.setColor(mOKColor);
                canvas.drawText(mOKMark, canvas.getWidth() - 50, 44, mMarkPaint);
            }
            else {
                mMarkPaint.setColor(mNOKColor);
                canvas.drawText(mNOKMark, canvas.getWidth() - 50, 44, mMarkPaint);
            }
        }

        // Border line
        canvas.drawRect(0, 0, canvas.getWidth() - 1, 55, mRectPaint);
        // Outer border around the whole canvas.
        canvas.drawRect(1, 0, canvas.getWidth()-1, canvas.getHeight()-1, mRectPaint);

        //this puts the OK NOK icon on the screen once angle reading occurs
        if(!mAngleString.isEmpty()){
            // Same mark logic for the angle row, 50 px from the right edge.
            if(mAngleWithinThreshold) {
                mMarkPaint.setColor(mOKColor);
                canvas.drawText(mOKMark, canvas.getWidth() - 50, 96, mMarkPaint);
            }
            else {
                mMarkPaint.setColor(mNOKColor);
                canvas.drawText(mNOKMark, canvas.getWidth() - 50, 96, mMarkPaint);
            }
        }
    }
}
