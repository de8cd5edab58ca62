/*
 * Draws a vertical level gauge: a scale of tick marks on both edges, a red line for the current
 * detector value, an optional green tolerance band and an orange warning region once the value
 * passes a threshold. Callers push values through the setters. Each setter turns its value into a
 * pixel offset from the centre (value × unit factor × pixels per tick, divided by 100 when the
 * display unit is not metric). onDraw then paints those offsets as canvas translations. The
 * warning regions are built as Paths in onSizeChanged and whenever device type, threshold or unit
 * factor change. The device type decides which sign sits at the top and which half of the gauge
 * each warning path covers.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.soltador.common.R;
import com.soltador.common.service.DeviceType;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

public class DetectorLevelView extends SkfCommonView {
    private final static String TAG = DetectorLevelView.class.getSimpleName();
    private final static String PLUS_SIGN = "+";
    private final static String MINUS_SIGN = "-";

    /**
     * Gap in pixels between the padded edge and the scale, the warning paths and the tolerance
     * band. It is converted from dp once in setupConstants.
     */
    private float horizontalPadding;
    private float verticalPadding;
    /**
     * Tick lengths in pixels. The long one marks the centre, the mid one every fifth tick and the
     * short one all other ticks.
     */
    private float lineWidthLong;
    private float lineWidthMid;
    private float lineWidthShort;
    /**
     * Ticks per full scale height. It stays 0 until the first onSizeChanged copies
     * Setting.NUMBER_OF_LINES into it, and it is not reassigned afterwards.
     */
    private int mLines;
    /**
     * Pixels between adjacent ticks, set in onSizeChanged. It is 0 before the first size change,
     * so every offset computed before then is 0 as well.
     */
    private float mUnitDistance;
    private float signTextSize;
    private Paint signTextPaint;
    private Paint thickLinePaint;
    private Paint thinLinePaint;
    private Paint warningPaint;
    private Paint tolerancePaint;
    private Paint redLinePaint;
    private Rect measureBounds;
    private Path positiveWarningPath;
    private Path negativeWarningPath;
    private DeviceType mDeviceType = DeviceType.STATIONARY;
    /**
     * Raw detector value. NaN means no value, and onDraw then skips the red line.
     */
    private double mDetector = 0.;
    /**
     * Threshold in raw detector units. It is scaled the same way as the detector value, so the
     * warning edge lines up with the red line at the moment the warning starts.
     */
    private double mThreshhold;
    private double mTolerance;
    /**
     * Translation in pixels applied to the red line (mLineOffsetPixels) and to the right scale and
     * tolerance band (mScaleOffsetPixels). A positive value moves the drawing down.
     */
    private float mLineOffsetPixels;
    private float mScaleOffsetPixels;
    private double mLastOffsetDetector;
    private double mLastUpdatedDistance = 0.;
    /**
     * Multiplier from raw detector units into display units. It defaults to 0, which pins every
     * offset and both threshold edges to the centre until it is set.
     */
    private double mUnitMultiplicationFactor;
    private boolean mUseTolerance = false;
    private ValueFormatter mVf;
    /**
     * Smallest meaningful step of the detector. Changes smaller than a tenth of it are ignored by
     * the value setters.
     */
    private float mPrecision;
    private double mOffsetDetector;

    private enum Side {
        LEFT, RIGHT
    }

    /**
     * Density-independent layout constants, turned into pixels in setupConstants. NUMBER_OF_LINES
     * is static and mutable, so every instance rewrites the one shared value when it is
     * constructed.
     */
    private static class Setting {
        static final float HORIZONTAL_PADDING = 2;
        static final float VERTICAL_PADDING = 2;

        static final float LINE_WIDTH_LONG = 12;
        static final float LINE_WIDTH_MID = 9;
        static final float LINE_WIDTH_SHORT = 6;
        static int NUMBER_OF_LINES = 20;
    }

    public DetectorLevelView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public DetectorLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public DetectorLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Shared setup for all three constructors. The formatter is fetched first because
     * setupConstants reads the display unit through it.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        mVf = ValueFormatter.getInstance(context);
        Resources resources = context.getResources();
        setupConstants(resources);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DetectorLevelView, defStyle, 0);

        try {
            // The sign size is read from the styled attribute and falls back to 20 pixels. The
            // TypedArray is recycled in finally so it is released even if reading throws.
            signTextSize = a.getDimensionPixelSize(R.styleable.DetectorLevelView_signSize, 20);
        } finally {
            a.recycle();
        }

        // Initialize sign text paint object.
        signTextPaint = new Paint();
        signTextPaint.setAntiAlias(true);
        signTextPaint.setColor(Color.BLACK);
        signTextPaint.setTextSize(signTextSize);
        // isInEditMode is true inside the layout editor. There the custom font loader and resource
        // colours are skipped and plain colours are used instead.
        if (!isInEditMode()) {
            signTextPaint.setTypeface(Typeface.create(FontLoader.getTypeface(context, Typeface.NORMAL), Typeface.BOLD));
        }
        signTextPaint.setTextAlign(Paint.Align.CENTER);

        // Initialize thick line paintobject
        thickLinePaint = new Paint();
        thickLinePaint.setAntiAlias(true);
        // The centre tick is 2 dp wide. The other ticks use the 1 pixel thin paint.
        thickLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                resources.getDisplayMetrics()));

        thickLinePaint.setColor(Color.BLACK);

        // Initialize thin line paint object
        thinLinePaint = new Paint();
        thinLinePaint.setAntiAlias(true);
        thinLinePaint.setStrokeWidth(1);

        thinLinePaint.setColor(Color.BLACK);

        // Initialize red line paint object
        redLinePaint = new Paint();
        redLinePaint.setAntiAlias(true);
        // The round cap and 3 dp width make the value line stand out over the ticks it crosses.
        redLinePaint.setStrokeCap(Paint.Cap.ROUND);
        redLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                resources.getDisplayMetrics()));
        if (!isInEditMode()) {
            redLinePaint.setColor(resources.getColor(R.color.red_transparent));
        } else {
            redLinePaint.setColor(Color.RED);
        }

        // Initialize warning paint object
        warningPaint = new Paint();
        warningPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            warningPaint.setColor(resources.getColor(R.color.orange_transparent));
        } else {
            warningPaint.setColor(Color.YELLOW);
        }

        // Initialize tolerance paint object
        tolerancePaint = new Paint();
        tolerancePaint.setAntiAlias(true);
        tolerancePaint.setStrokeWidth(0);
        if (!isInEditMode()) {
            tolerancePaint.setColor(resources.getColor(R.color.green_transparent));
        } else {
            tolerancePaint.setColor(Color.GREEN);
        }
    }


    /**
     * Non-metric display units get 8 ticks per height and metric units get 20. The offset maths
     * divides non-metric values by 100, so one tick there stands for 100 scaled units.
     */
    private void setupConstants(Resources resources) {
        if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit())) {
            Setting.NUMBER_OF_LINES = 8;
        }else {
            Setting.NUMBER_OF_LINES = 20;
        }
        horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.HORIZONTAL_PADDING, resources.getDisplayMetrics());
        verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.VERTICAL_PADDING, resources.getDisplayMetrics());
        lineWidthLong = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.LINE_WIDTH_LONG, resources.getDisplayMetrics());
        lineWidthMid = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.LINE_WIDTH_MID, resources.getDisplayMetrics());
        lineWidthShort = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.LINE_WIDTH_SHORT, resources.getDisplayMetrics());
    }

    /**
     * Asks only for padding plus the suggested minimum. Under wrap_content the view therefore gets
     * that minimum, and under an exact spec it gets the spec size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSizeAndState(getPaddingLeft() + getPaddingRight()
                        + getSuggestedMinimumWidth(),
                widthMeasureSpec, 0);
        int h = resolveSizeAndState(getPaddingTop() + getPaddingBottom()
                        + getSuggestedMinimumHeight(),
                heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mLines == 0) {
            mLines = Setting.NUMBER_OF_LINES;
        }

        // Half the usable height minus the vertical padding, spread over half the ticks, so each
        // side of the centre holds mLines/2 ticks. Example: h = 420, no padding, verticalPadding =
        // 4, mLines = 20 gives (210 − 4) / 10 = 20.6 px per tick.
        mUnitDistance = ((h - getPaddingBottom() - getPaddingTop()) * .5f - verticalPadding) / (mLines * .5f);

        // The warning paths depend on the view size and mUnitDistance, so they must be rebuilt
        // after both change.
        buildPositiveWarningPaths();
        buildNegativeWarningPaths();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (measureBounds == null) {
            measureBounds = new Rect();
        }

        // Order matters: items painted later cover earlier ones, so the red value line always ends
        // up on top of the warning and tolerance fills.
        drawBackground(canvas);
        drawScaleLines(canvas);
        drawThresholdWarning(canvas);

        if (mUseTolerance) {
            drawTolerances(canvas);
        }

        // Don't draw current detector value if detector has not been calculated or the detector is hidden
        if (!Double.isNaN(mDetector) && !hiddenDetector) {
            drawCurrentDetectorLine(canvas);
        }
    }

    /**
     * Get the movement mode
     *
     * @return the device movement mode
     */
    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Set the device movement mode
     *
     * @param mtk the movement mode for the used detector
     */
    public void setDeviceType(DeviceType mtk) {
        if (mtk != mDeviceType) {
            mDeviceType = mtk;
            buildPositiveWarningPaths();
            buildNegativeWarningPaths();
            invalidate();
        }
    }

    /**
     * Get the precision with which the detector can measure steps
     *
     * @return the measurement precision
     */
    public float getPrecision() {
        return mPrecision;
    }

    /**
     * Set the precision with which the detector can measure steps
     *
     * @param precision the measurement precision
     */
    public void setPrecision(float precision) {
        mPrecision = precision;
    }

    /**
     * Draw the background of the detector level
     *
     * @param canvas the canvas on which the background should be drawn
     */
    private void drawBackground(Canvas canvas) {
        // Get bounds for plus sign
        signTextPaint.getTextBounds(PLUS_SIGN, 0, 1, measureBounds);

        // We need half of plus sign height
        float plusOffset = measureBounds.height() / 2;

        // Get bounds for minus sign
        signTextPaint.getTextBounds(MINUS_SIGN, 0, 1, measureBounds);

        // We need half of minus sign height
        float minusOffset = measureBounds.height() / 2;

        // Draw plus and minus signs
        if (mDeviceType == DeviceType.STATIONARY) {
            canvas.drawText(PLUS_SIGN, mCenter.x, mCenter.x - (signTextPaint.descent() + signTextPaint.ascent()) / 2
                    - minusOffset, signTextPaint);
            canvas.drawText(MINUS_SIGN, mCenter.x, getHeight() - mCenter.x - (signTextPaint.descent() + signTextPaint.ascent()) / 2
                    + plusOffset, signTextPaint);
        } else if (mDeviceType == DeviceType.MOVABLE) {
            canvas.drawText(MINUS_SIGN, mCenter.x, mCenter.x - (signTextPaint.descent() + signTextPaint.ascent()) / 2
                    - plusOffset, signTextPaint);
            canvas.drawText(PLUS_SIGN, mCenter.x, getHeight() - mCenter.x - (signTextPaint.descent() + signTextPaint.ascent()) / 2
                    + minusOffset, signTextPaint);
        }
    }

    /**
     * Draw the scale lines for both left and right side
     *
     * @param canvas the canvas on which the background should be drawn
     */
    private void drawScaleLines(Canvas canvas) {
        // Only the right scale is moved by the offset detector value. The left scale stays fixed
        // at the centre, so the two scales can be compared.
        drawScale(Side.LEFT, getPaddingLeft() + horizontalPadding, canvas);
        canvas.save();
        canvas.translate(0, mScaleOffsetPixels);
        drawScale(Side.RIGHT, getWidth() - getPaddingRight() - horizontalPadding, canvas);
        canvas.restore();
    }

    /**
     * Draw the scale on a particular side
     *
     * @param s       the side on which the scale should be drawn
     * @param xDraw   the x coordinate of the currently drawn line
     * @param canvas  the canvas on which the lines are drawn
     */
    private void drawScale(Side s, float xDraw, Canvas canvas) {
        // Ticks stop one pixel short of these limits so none is drawn over the padded edge.
        float topLimit = getPaddingTop() + 0 + verticalPadding;
        float bottomLimit = getHeight() - getPaddingBottom() - verticalPadding;

        float yDraw;
        float lineWidth;

        // The long centre tick points inward from each edge: to the right for the left scale and
        // to the left for the right scale.
        canvas.drawLine(xDraw, mCenter.y, xDraw + (s == Side.LEFT ? lineWidthLong : -lineWidthLong), mCenter.y,
                thickLinePaint);

        // Ticks are laid out from the centre outward, first upward and then downward, l ticks away
        // at l × mUnitDistance. Each loop stops at the first tick that would pass its limit.
        float startYPos = getPaddingTop() + mCenter.y;

        // Draw lines in positive direction; the limit check accounts for the canvas translation of the right scale
        for (int l = 1; l <= mLines; l++) {
            yDraw = startYPos - (l * mUnitDistance);

            if ((s == Side.RIGHT ? mScaleOffsetPixels : 0) + yDraw <= topLimit + 1) {
                break;
            }

            // Every fifth tick (l = 5, 10, 15, 20) gets the mid length and all others the short
            // length.
            lineWidth = (l % 5 == 0) ? lineWidthMid : lineWidthShort;

            if (s == Side.LEFT) {
                // Negating the width makes xDraw − lineWidth extend to the right for the left
                // scale. For the right scale it extends to the left, so ticks always point inward.
                lineWidth = -lineWidth;
            }

            canvas.drawLine(xDraw, yDraw, xDraw - lineWidth, yDraw, thinLinePaint);
        }

        // Draw lines in negative direction
        for (int l = 1; l <= mLines; l++) {
            yDraw = startYPos + (l * mUnitDistance);

            if ((s == Side.RIGHT ? mScaleOffsetPixels : 0) + yDraw >= bottomLimit - 1) {
                break;
            }

            lineWidth = (l % 5 == 0) ? lineWidthMid : lineWidthShort;

            if (s == Side.LEFT) {
                lineWidth = -lineWidth;
            }

            canvas.drawLine(xDraw, yDraw, xDraw - lineWidth, yDraw, thinLinePaint);
        }
    }

    /**
     * Draw threshold warning if the detector exceeds the threshold on either side
     *
     * @param canvas the canvas on which the lines are drawn
     */
    private void drawThresholdWarning(Canvas canvas) {
        // Lights the warning region on the side the red line has moved into. In STATIONARY a
        // negative value counts as positive, matching the swapped signs. Example in STATIONARY
        // with threshold 0.2: a value of −0.3 gives −mDetector = 0.3 ≥ 0.2, so the positive path
        // is filled. A value between −0.2 and 0.2 fills neither path.
        if (mDeviceType == DeviceType.STATIONARY) {
            if (-mDetector >= mThreshhold) {
                canvas.drawPath(positiveWarningPath, warningPaint);
            } else if (-mDetector <= -mThreshhold) {
                canvas.drawPath(negativeWarningPath, warningPaint);
            }
        } else if (mDeviceType == DeviceType.MOVABLE) {
            if (mDetector >= mThreshhold) {
                canvas.drawPath(positiveWarningPath, warningPaint);
            } else if (mDetector <= -mThreshhold) {
                canvas.drawPath(negativeWarningPath, warningPaint);
            }
        }
    }

    /**
     * Draw the red line indicating the current measured value
     *
     * @param canvas the canvas on which the indicator line must be drawn
     */
    private void drawCurrentDetectorLine(Canvas canvas) {
        // The line is drawn at the centre and shifted by the translation, so the offset never
        // needs folding into the coordinates.
        canvas.save();
        canvas.translate(0, mLineOffsetPixels);
        canvas.drawLine(getPaddingLeft(), mCenter.y, getWidth() - getPaddingRight(), mCenter.y, redLinePaint);
        canvas.restore();
    }

    /**
     * Draw the tolerance region of the valid detector range
     *
     * @param canvas the canvas on which the tolerance region needs to be drawn
     */
    private void drawTolerances(Canvas canvas) {
        // The band reaches tolerance × factor ticks above and below the centre, and moves with the
        // right scale's offset. Example, metric: tolerance 0.05, factor 100 and 20.6 px per tick
        // give a half-height of 5 × 20.6 = 103 px.
        float y = getPaddingTop() + mCenter.y;
        float height = (float) (mTolerance * mUnitMultiplicationFactor);
        if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit()) {
            height /= 100;
        }
        float unitDistance = mUnitDistance;

        canvas.save();
        canvas.translate(0, mScaleOffsetPixels);
        canvas.drawRect(getPaddingLeft() + horizontalPadding, y - (height * unitDistance),
                getWidth() - getPaddingRight() - horizontalPadding, y + (height * unitDistance), tolerancePaint);
        canvas.restore();
    }

    /**
     * Set the detector value that can be positive or negative
     *
     * @param detector detector value
     */
    public void setDetectorValue(double detector) {
        // Going from a value to NaN stores it and redraws, which hides the line. The next branches
        // drop repeats and changes below a tenth of mPrecision. Example: precision 0.01 means a
        // step from 1.000 to 1.0005 is ignored.
        if (Double.isNaN(detector) && !Double.isNaN(mDetector)) {
            mDetector = detector;
            invalidate();
            return;
        } else if (detector == mDetector) {
            return;
        } else if (Math.abs(detector - mDetector) * mUnitMultiplicationFactor < mPrecision * mUnitMultiplicationFactor * .1f) {
            return;
        }

        // The stored value is updated before the pixel check. A change that moves the line by
        // under a pixel still becomes the new reference for the next precision comparison.
        mDetector = detector;

        float offsetPixels = toOffsetPixels(mDetector);

        // Skipping invalidate when the pixel offset is unchanged avoids redrawing for changes the
        // eye cannot see.
        if (offsetPixels != Float.MIN_VALUE && offsetPixels != mLineOffsetPixels) {
            mLineOffsetPixels = offsetPixels;
            invalidate();
        }
    }

    /**
     * Set the offset detector value that can be positive or negative
     *
     * @param detector detector value
     */
    public void setOffsetDetector(double detector) {
        if (Double.isNaN(detector) && !Double.isNaN(mOffsetDetector)) {
            mOffsetDetector = detector;
            invalidate();
            return;
        } else if (detector == mOffsetDetector) {
            return;
        } else if (Math.abs(detector - mOffsetDetector) * mUnitMultiplicationFactor < mPrecision * mUnitMultiplicationFactor * .1f) {
            return;
        }

        mOffsetDetector = detector;

        float offsetPixels = toOffsetPixels(mOffsetDetector);

        if (offsetPixels != Float.MIN_VALUE && offsetPixels != mScaleOffsetPixels) {
            mScaleOffsetPixels = offsetPixels;
            invalidate();
        }
    }

    /**
     * Set the unit multiplication factor
     *
     * @param factor the unit multiplication factor that multiplies the measured value to get it in different units
     */
    public void setUnitMultiplicationFactor(double factor) {
        // The factor is reapplied to the stored pixel offsets and the warning paths are rebuilt.
        if (mUnitMultiplicationFactor != factor) {
            mUnitMultiplicationFactor = factor;
            // NaN values keep their old offsets, because a NaN offset would break the translation.
            if (!Double.isNaN(mDetector)) {
                mLineOffsetPixels = toOffsetPixels(mDetector);
            }
            if (!Double.isNaN(mOffsetDetector)) {
                mScaleOffsetPixels = toOffsetPixels(mOffsetDetector);
            }
            buildPositiveWarningPaths();
            buildNegativeWarningPaths();
            invalidate();
        }
    }

    /**
     * Converts a raw value into a vertical pixel offset. Example: value 0.5, factor 1 and 20.6 px
     * per tick give 10.3 px in metric units and 0.103 px otherwise, because of the divide by 100.
     */
    private float toOffsetPixels(double value) {
        float offsetPixels = (float) (value * mUnitMultiplicationFactor);
        if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit())) {
            return offsetPixels * (mUnitDistance / 100);
        }
        return offsetPixels * mUnitDistance;
    }

    /**
     * Set the threshold beyond which a warning must be shown
     *
     * @param threshold the new threshold level
     */
    public void setThreshhold(double threshold) {
        if (mThreshhold != threshold) {
            mThreshhold = threshold;
            buildPositiveWarningPaths();
            buildNegativeWarningPaths();
            invalidate();
        }
    }

    /**
     * Build the paths necessary to draw the positive warning region
     */
    private void buildPositiveWarningPaths() {
        // For STATIONARY the positive region sits above the centre: a horizontal edge at the
        // threshold distance, running up to the top padding with corners rounded by the base
        // view's background radius. For MOVABLE the threshold offset is positive, so the region
        // runs from below the centre down to the bottom.
        if (mDeviceType == DeviceType.STATIONARY){
            float thresholdY = -(float) (mThreshhold * mUnitMultiplicationFactor);

            if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit()) {
                thresholdY /= 100;
            }
            thresholdY *= mUnitDistance;

            positiveWarningPath = new Path();
            positiveWarningPath.moveTo(getPaddingLeft() + horizontalPadding, (float) (getPaddingTop() + .5 * mSize.y
                    + thresholdY));
            positiveWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, (float) (getPaddingTop() + .5 * mSize.y
                    + thresholdY));
            positiveWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding,
                    getPaddingTop() + verticalPadding + getBgRadius());
            positiveWarningPath.quadTo(getWidth() - getPaddingRight() - horizontalPadding,
                    getPaddingTop() + verticalPadding,
                    getWidth() - getPaddingRight() - horizontalPadding - getBgRadius(),
                    getPaddingTop() + verticalPadding);
            positiveWarningPath.lineTo(getPaddingLeft() + horizontalPadding + getBgRadius(),
                    getPaddingTop() + verticalPadding);
            positiveWarningPath.quadTo(getPaddingLeft() + horizontalPadding,
                    getPaddingTop() + verticalPadding,
                    getPaddingLeft() + horizontalPadding,
                    getPaddingTop() + verticalPadding + getBgRadius());
            positiveWarningPath.close();
        }else {
            // The same outline mirrored downward. Its corner quadratics end at the bottom padding
            // minus the background radius.
            float thresholdY = (float) (mThreshhold * mUnitMultiplicationFactor);

            if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit()) {
                thresholdY /= 100;
            }
            thresholdY *= mUnitDistance;

            positiveWarningPath = new Path();
            positiveWarningPath.moveTo(getPaddingLeft() + horizontalPadding, (float) (getPaddingTop() + .5 * mSize.y
                    + thresholdY));
            positiveWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, (float) (getPaddingTop() + .5 * mSize.y
                    + thresholdY));
            positiveWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding,
                    getHeight() - getPaddingBottom() - verticalPadding - getBgRadius());
            positiveWarningPath.quadTo(getWidth() - getPaddingRight() - horizontalPadding,
                    getHeight() - getPaddingBottom() - verticalPadding,
                    getWidth() - getPaddingRight() - horizontalPadding - getBgRadius(),
                    getHeight() - getPaddingBottom() - verticalPadding);
            positiveWarningPath.lineTo(getPaddingLeft() + horizontalPadding + getBgRadius(),
                    getHeight() - getPaddingBottom() - verticalPadding);
            positiveWarningPath.quadTo(getPaddingLeft() + horizontalPadding,
                    getHeight() - getPaddingBottom() - verticalPadding,
                    getPaddingLeft() + horizontalPadding,
                    getHeight() - getPaddingBottom() - verticalPadding - getBgRadius());
            positiveWarningPath.close();
        }

    }

    /**
     * Build the paths necessary to draw the negative warning region
     */
    private void buildNegativeWarningPaths() {
        // Mirror of buildPositiveWarningPaths. MOVABLE puts the negative region above the centre
        // and every other type puts it below. The negative and positive regions therefore always
        // lie on opposite sides for either device type.
        if (mDeviceType == DeviceType.MOVABLE){
            float thresholdY = -(float) (mThreshhold * mUnitMultiplicationFactor);

            if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit()) {
                thresholdY /= 100;
            }
            thresholdY *= mUnitDistance;

            negativeWarningPath = new Path();
            negativeWarningPath.moveTo(getPaddingLeft() + horizontalPadding, (float) (getPaddingTop() + .5 * mSize.y
                    + thresholdY));
            negativeWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, (float) (getPaddingTop() + .5 * mSize.y
                    + thresholdY));
            negativeWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding,
                    getPaddingTop() + verticalPadding + getBgRadius());
            negativeWarningPath.quadTo(getWidth() - getPaddingRight() - horizontalPadding,
                    getPaddingTop() + verticalPadding,
                    getWidth() - getPaddingRight() - horizontalPadding - getBgRadius(),
                    getPaddingTop() + verticalPadding);
            negativeWarningPath.lineTo(getPaddingLeft() + horizontalPadding + getBgRadius(),
                    getPaddingTop() + verticalPadding);
            negativeWarningPath.quadTo(getPaddingLeft() + horizontalPadding,
                    getPaddingTop() + verticalPadding,
                    getPaddingLeft() + horizontalPadding,
                    getPaddingTop() + verticalPadding + getBgRadius());
            negativeWarningPath.close();
        }else {
            float thresholdY = (float) (mThreshhold * mUnitMultiplicationFactor);

            if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit()) {
                thresholdY /= 100;
            }
            thresholdY *= mUnitDistance;

            negativeWarningPath = new Path();
            negativeWarningPath.moveTo(getPaddingLeft() + horizontalPadding, (float) (getPaddingTop() + .5 * mSize.y
                    + thresholdY));
            negativeWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, (float) (getPaddingTop() + .5 * mSize.y
                    + thresholdY));
            negativeWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding,
                    getHeight() - getPaddingBottom() - verticalPadding - getBgRadius());
            negativeWarningPath.quadTo(getWidth() - getPaddingRight() - horizontalPadding,
                    getHeight() - getPaddingBottom() - verticalPadding,
                    getWidth() - getPaddingRight() - horizontalPadding - getBgRadius(),
                    getHeight() - getPaddingBottom() - verticalPadding);
            negativeWarningPath.lineTo(getPaddingLeft() + horizontalPadding + getBgRadius(),
                    getHeight() - getPaddingBottom() - verticalPadding);
            negativeWarningPath.quadTo(getPaddingLeft() + horizontalPadding,
                    getHeight() - getPaddingBottom() - verticalPadding,
                    getPaddingLeft() + horizontalPadding,
                    getHeight() - getPaddingBottom() - verticalPadding - getBgRadius());
            negativeWarningPath.close();
        }

    }

    /**
     * Set the use of tolerance
     *
     * @param use whether or not to use tolerance
     */
    public void useTolerance(boolean use) {
        if (use != mUseTolerance) {
            mUseTolerance = use;
            invalidate();
        }
    }

    /**
     * Set the tolerance
     *
     * @param tolerance the tolerance
     */
    public void setTolerance(double tolerance) {
        if (mTolerance != tolerance) {
            mTolerance = tolerance;
            invalidate();
        }
    }

    /**
     * This is read in onDraw together with the NaN check. Hiding the line leaves the warning and
     * tolerance regions drawn.
     */
    private boolean hiddenDetector = false;
    /**
     * Hide or show the current detector line
     */
    public void setHiddenDetector(boolean hendelDetector) {
        if (hiddenDetector != hendelDetector) {
            hiddenDetector = hendelDetector;
            invalidate();
        }
    }
}
