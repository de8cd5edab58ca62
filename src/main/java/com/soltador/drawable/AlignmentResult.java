package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.soltador.calculation.CalculationUtil;
import com.soltador.objects.Machine;

/**
 * Base of the alignment result drawings: a coupling icon and an engine icon, the engine turned and
 * shifted in proportion to the measured angle and offset, with an offset row and an angle row of
 * text and an OK/NOK mark per row.
 * <p>
 * Icon positions are in bitmap pixels; {@link #mScaleFactor} and the view offset given to
 * {@link #setOffset} are applied last. A subclass sets its own members after this constructor and
 * then calls {@link #calculateOffsets(boolean)} itself.
 */
public abstract class AlignmentResult extends Drawable {
    /** Height of the two text rows above the icons, in canvas pixels (two rows of 55 px). */
    protected static final float TEXT_ROWS_HEIGHT = 110f;
    /** Offsets are drawn this many times larger than the visual offset curve gives. */
    protected static final float OFFSET_MULTIPLIER = 4f;

    protected Bitmap mEngine;
    protected Bitmap mCoupling;
    protected Matrix mMatrixEngine;
    protected Matrix mMatrixCoupling;

    protected float mScaleFactor = 1f;
    protected float mEngineX, mEngineY;
    protected float mCouplingX, mCouplingY;
    /** Distance of the engine's turning point below the icon origin. */
    protected int mEngineCouplingHeight;

    /** The engine stands left of the coupling and is drawn mirrored. */
    protected boolean mFlipEngine;
    /** Each icon shows half of the angle. */
    protected boolean mAverageAngle;
    protected boolean mFilledBackground;
    protected boolean mOffsetWithinThreshold;
    protected boolean mAngleWithinThreshold;

    protected Paint mFilledPaint;
    protected Paint mTextPaint;
    protected Paint mRectPaint;
    protected Paint mMarkPaint;

    protected String mOffsetString = "";
    protected String mAngleString = "";
    protected String mOKMark = "\u2713";
    protected String mNOKMark = "\u2717";
    protected int mOKColor = Color.rgb(0, 150, 0);
    protected int mNOKColor = Color.rgb(200, 0, 0);

    private Machine mMachine;

    public AlignmentResult(Bitmap coupling, Bitmap engine, boolean mirror) {
        mCoupling = coupling;
        mEngine = engine;
        mFlipEngine = mirror;
        mMatrixEngine = new Matrix();
        mMatrixCoupling = new Matrix();
        // The engine turns about the middle of its coupling side unless a subclass says otherwise.
        mEngineCouplingHeight = engine.getHeight() / 2;

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(35f);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFilterBitmap(true);

        mMarkPaint = new Paint(mTextPaint);
        mMarkPaint.setFakeBoldText(true);

        mRectPaint = new Paint();
        mRectPaint.setColor(Color.GRAY);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(2f);

        mFilledPaint = new Paint();
        mFilledPaint.setColor(Color.rgb(235, 235, 235));
        mFilledPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Lays the icons out (the coupling at the left edge, the engine right of it, or left of it when
     * mirrored) one icon height down, which leaves room for the engine to rise with its offset, and
     * places both unturned. Not segmented: the icons also stand below the two text rows.
     */
    protected void calculateOffsets(boolean segmented) {
        float top = mCoupling.getHeight() + (segmented ? 0f : TEXT_ROWS_HEIGHT);
        mCouplingX = 0f;
        mCouplingY = top;
        mEngineX = mCoupling.getWidth();
        mEngineY = top;
        placeCoupling(mMatrixCoupling, 0, 0);
        placeEngine(mMatrixEngine, 0, 0, 0, 0);
    }

    /**
     * Turns and shifts the engine by the measured angle and offset (radians, metres), then scales
     * and moves both icons by the view offset; the OK/NOK marks follow the machine's acceptable
     * tolerances.
     */
    public void setOffset(double angle, double offset, float viewOffsetX, float viewOffsetY) {
        placeCoupling(mMatrixCoupling, viewOffsetX, viewOffsetY);
        placeEngine(mMatrixEngine, angle, offset, viewOffsetX, viewOffsetY);
        if (mMachine != null) {
            mOffsetWithinThreshold = Math.abs(offset) <= mMachine.getAcceptableOffsetTolerance();
            mAngleWithinThreshold = Math.abs(angle) <= mMachine.getAcceptableAngleTolerance();
        }
        invalidateSelf();
    }

    /**
     * Sets the matrix to draw the coupling where it stands.
     */
    private void placeCoupling(Matrix matrix, float viewOffsetX, float viewOffsetY) {
        matrix.reset();
        matrix.preTranslate(mFlipEngine ? -mCouplingX : mCouplingX, mCouplingY);
        finish(matrix, viewOffsetX, viewOffsetY);
    }

    /**
     * Sets the matrix to draw the engine turned by the angle about its coupling side and shifted by
     * the offset (half the angle when {@link #mAverageAngle} is set).
     */
    protected void placeEngine(Matrix matrix, double angle, double offset, float viewOffsetX, float viewOffsetY) {
        float x = mFlipEngine ? -mEngineX : mEngineX;
        double shown = (mFlipEngine ? -angle : angle) * (mAverageAngle ? 0.5 : 1.0);
        matrix.reset();
        matrix.preTranslate(x, mEngineY);
        matrix.postRotate((float) convertAngleToVisualAngle(shown), x, mEngineY + mEngineCouplingHeight);
        matrix.postTranslate(0, OFFSET_MULTIPLIER * (float) convertOffsetToVisualOffset(offset));
        finish(matrix, viewOffsetX, viewOffsetY);
    }

    /**
     * Mirrors the bitmap first when flipped, then scales and moves by the view offset.
     */
    private void finish(Matrix matrix, float viewOffsetX, float viewOffsetY) {
        if (mFlipEngine) {
            matrix.preScale(-1, 1);
        }
        matrix.postScale(mScaleFactor, mScaleFactor);
        matrix.postTranslate(viewOffsetX, viewOffsetY);
    }

    /**
     * True when the machine holds thermal growth values for this drawing's plane.
     */
    public boolean hasThermalGrowth() {
        return false;
    }

    public Machine getMachine() {
        return mMachine;
    }

    public void setMachine(Machine machine) {
        mMachine = machine;
    }

    public void setOffsetString(String offsetString) {
        mOffsetString = offsetString;
        invalidateSelf();
    }

    public void setAngleString(String angleString) {
        mAngleString = angleString;
        invalidateSelf();
    }

    /**
     * A matrix built from NaN values places the bitmap nowhere; such layers are not drawn.
     */
    public boolean MatrixContainsNaN(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        for (float v : values) {
            if (Float.isNaN(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Degrees to turn an icon for an angle, saturating at 14 (no dead zone).
     */
    public double convertAngleToVisualAngle(double angle) {
        return CalculationUtil.convertAngleToVisualAngle(angle, 0);
    }

    /**
     * Pixels to shift an icon for an offset, saturating at 20 (no dead zone).
     */
    public double convertOffsetToVisualOffset(double offset) {
        return CalculationUtil.convertOffsetToVisualOffset(offset, 0);
    }

    @Override
    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
