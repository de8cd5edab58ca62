package com.soltador.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.soltador.common.R;
import com.soltador.common.service.DeviceType;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

/**
 * View to display detector readings on a circular gauge.
 */
public class DetectorDialView extends SkfCommonView {

    private static final String TAG = DetectorDialView.class.getSimpleName();

    /**
     * 360 / 100 = 3.6 degrees per unit, so one unit spans one scale mark, matching
     * NUMBER_OF_SCALE_LINES.
     */
    private float mUnitDegrees = 360f / 100; // How many degrees for each mUnit. The full circle is 360 meaning 3.6 per hundreds of units. Does not change whatever detector is used.
    private float mRotation; // Rotation for the needle and scale numbers etc. according to the angle
    private float mIndicatorRadius; // The radius of the circle in the center of the needle
    private int mMaximumSize; // Size from attribute file if defined
    private String mPrecisionText;
    private double mPrecision = 0.01D;
    private double mUnitMultiplicationFactor;


    private DeviceType mDeviceType = DeviceType.STATIONARY;
    private double mDetector;
    private ValueFormatter mVf;


    private Paint thinLinePaint, thickLinePaint, deviceTypePaint, indicatorPaint, precisionTextPaint;
    private Path mIndicatorPath, arrowLeft, arrowRight;

    private float dialRadius;
    private float longDialLineLength;
    private float shortDialLineLength;
    private float arrowLength;
    private float arrowWidth;

    private float indicatorWidthBase;
    private float indicatorWidthPoint;
    private float indicatorLengthBase;


    private int alpha = 255;

    /**
     * Float.MIN_VALUE marks "not yet computed", so the dp-to-pixel conversion runs only once. This
     * relies on no real padding ever equalling that tiny positive value.
     */
    private float dialPadding = Float.MIN_VALUE;

    private Thread fadeThread;


    /**
     * The settings according to the detector dial. These values could differ from other gauges like
     * the value for the NUMBER_OF_SCALE_LINES.
     */
    private static class Setting{
        static final float LONG_LINE = 10; // Unit dependent which will be set in layout parts
        static final float SHORT_LINE = 5; // Unit dependent which will be set in layout parts
        static final float PADDING = 3f; // Padding in dip (aka dp)
        static final int NUMBER_OF_SCALE_LINES = 100; // How many scale marks we want
        static final int PRECISION_TEXT_SIZE = 10; // Size of Precision text in sp
        static final int UNIT_TYPE_TEXT_SIZE = 60; // Size of device type text in sp
        static final int ARROW_WIDTH = 4; // Unit dependent which will be set in layout parts
        static final int ARROW_LENGTH = 7; // Unit dependent which will be set in layout parts

        static final int INDICATOR_DOT_RADIUS = 4; // Size of the circle in the center
        static final int INDICATOR_WIDTH_BASE = 4; // How widt the needle is at it's widest part
        static final int INDICATOR_WIDTH_POINT = 1; // How wide the needle is at it's point
        static final int INDICATOR_LENGTH_BASE = 10; // How long down from the center the 'wide' part of the needle is
    }

    public DetectorDialView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public DetectorDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public DetectorDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }


    /**
     * Initialize the making of the view and stuff.
     * @param context context
     * @param attrs attrs
     * @param defStyle defStyle
     */
    private void initView(Context context, AttributeSet attrs, int defStyle){
        mVf = ValueFormatter.getInstance(context);
        final Resources res = context.getResources();
        setupConstants(res);
        mType = ViewType.CIRCULAR;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DetectorDialView, defStyle, 0);
        try{
            mMaximumSize = typedArray.getDimensionPixelSize(R.styleable.DetectorDialView_maxSize, 0);
        }finally {
            typedArray.recycle();
        }

        mIndicatorRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Setting.INDICATOR_DOT_RADIUS, res.getDisplayMetrics()); // Indicator radius
        // Various paint
        thinLinePaint = new Paint();
        thinLinePaint.setAntiAlias(true);
        thinLinePaint.setStrokeWidth(1);
        thinLinePaint.setColor(0xff000000);

        thickLinePaint = new Paint();
        thickLinePaint.setAntiAlias(true);
        thickLinePaint.setStrokeWidth(3);
        thickLinePaint.setColor(0xff000000);

        deviceTypePaint = new Paint();
        deviceTypePaint.setAntiAlias(true);
        deviceTypePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                Setting.UNIT_TYPE_TEXT_SIZE, res.getDisplayMetrics())); // Device type (S,M)
        deviceTypePaint.setTextAlign(Paint.Align.CENTER);
        // Get and set the font
        if(!isInEditMode()) {
            deviceTypePaint.setTypeface(Typeface.create(FontLoader.getTypeface(context, 2), Typeface.NORMAL));
        }

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        if(!isInEditMode()){
            indicatorPaint.setColor(res.getColor(R.color.skf_blue));
        }else{
            indicatorPaint.setColor(Color.BLUE);
        }
        indicatorPaint.setStrokeWidth(3);

        precisionTextPaint = new Paint();
        precisionTextPaint.setAntiAlias(true);
        precisionTextPaint.setColor(Color.BLACK);
        // Get and set the font
        if(!isInEditMode()) {
            precisionTextPaint.setTypeface(Typeface.create(FontLoader.getTypeface(context, 2), Typeface.NORMAL));
        }
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                Setting.PRECISION_TEXT_SIZE,
                res.getDisplayMetrics());
        precisionTextPaint.setTextSize(px);
        precisionTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Create the indicator (the needle) from Path
     */
    private void createIndicatorPath(){
        if(dialPadding == Float.MIN_VALUE){
            dialPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.PADDING, getResources().getDisplayMetrics());
        }
        indicatorWidthBase = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.INDICATOR_WIDTH_BASE, getResources().getDisplayMetrics());
        indicatorWidthPoint = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.INDICATOR_WIDTH_POINT, getResources().getDisplayMetrics());
        indicatorLengthBase = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.INDICATOR_LENGTH_BASE, getResources().getDisplayMetrics());
        mIndicatorPath = new Path();
        // The path points upward along negative y from the pivot and stops dialPadding short of
        // the rim, level with the outer end of the scale marks. drawIndicator then rotates it.
        mIndicatorPath.moveTo(-indicatorWidthBase * 0.5f, indicatorLengthBase); // Out there the wide part of the needle
        mIndicatorPath.lineTo(-indicatorWidthPoint * 0.5f, -dialRadius + dialPadding); // The 'line' for the point of the needle
        mIndicatorPath.lineTo(indicatorWidthPoint * 0.5f, -dialRadius + dialPadding); // The 'line' for the point of the needle
        mIndicatorPath.lineTo(indicatorWidthBase * 0.5f, indicatorLengthBase); // Down at the wide part of the needle again
        mIndicatorPath.close();
    }

    /**
     * Various setups to really speed up the onDraw method et al.
     * @param res the resource for the view.
     */
    private void setupConstants(Resources res){
        if(dialPadding == Float.MIN_VALUE){
            dialPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.PADDING, getResources().getDisplayMetrics());
        }
        longDialLineLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.LONG_LINE, res.getDisplayMetrics());
        shortDialLineLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.SHORT_LINE, res.getDisplayMetrics());
        arrowLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.ARROW_LENGTH, res.getDisplayMetrics());
        arrowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Setting.ARROW_WIDTH, res.getDisplayMetrics());
    }

    /**
     * Measure the size of the view. Overriding this method to make the view square, limited by
     * the maximum size if one is set.
     * @param widthMeasureSpec widthMeasureSpec
     * @param heightMeasureSpec heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try for a width based on our minimum
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = resolveSizeAndState(minw, widthMeasureSpec, 0);

        // Whatever the width goes, we try to match the height
        int h = resolveSizeAndState(getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight(), heightMeasureSpec, 0);

        // A zero in one dimension, as with an unspecified spec, falls back to the other, so the
        // view stays square rather than collapsing. The maximum size applies only when it is
        // positive.
        int size = Math.min(w,h);
        if(size == 0){
            size = Math.max(w,h);
        }
        if(mMaximumSize > 0 && size > mMaximumSize){
            size = mMaximumSize;
        }
        setMeasuredDimension(size, size);
    }

    /**
     * Position the children during layout
     * @param changed changed
     * @param l left
     * @param t top
     * @param r right
     * @param b bottom
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }


    /**
     * Handles changes in the size of view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the dial inside the smaller side. This uses the same zero fallback as onMeasure.
        final int size = Math.min(w, h);
        if(size == 0){
            dialRadius = Math.max(w,h)*.5f;
        }else{
            dialRadius = size *.5f;
        }
        // The needle path uses dialRadius, so it must be rebuilt after the radius changes. It is
        // not built before the first size change, and onDraw uses it.
        createIndicatorPath();
        // This overrides the sp-based text sizes set in initView. A 400 px tall view gets 100 px
        // device-type text and 20 px precision text.
        setTextSizes(h);
    }

    /**
     * Sets the sizes for the text. The sizes are handed out as a fraction of the view height.
     * @param viewHeight the height of the view.
     */
    private void setTextSizes(final int viewHeight){
        final float unitTypeTextSizeFraction = 0.25f;
        final float precisionTextSizeFraction = 0.05f;

        deviceTypePaint.setTextSize((int) (viewHeight * unitTypeTextSizeFraction));
        precisionTextPaint.setTextSize((int) (viewHeight * precisionTextSizeFraction));
    }

    /**
     * Converts pixel units to DP units based on the resources in this application
     * @param px The pixel value to convert
     * @param context The context where the view is to calculate device particular density.
     * @return The value of the pixel in DP.
     */
    private static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return dp;

    }


    /**
     * Takes care of drawings
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas);
        drawTypeLetter(canvas);
        drawPrecisionLines(canvas);
        drawPrecisionText(canvas);
        drawIndicator(canvas);
    }

    /**
     * Draws long and short lines around the "dial", a.k.a marks in the side as in a clock.
     * @param canvas Canvas
     */
    private void drawScale(Canvas canvas) {
        canvas.save();
        canvas.translate(mCenter.x, mCenter.y);
        float y1 = -dialRadius + dialPadding;
        for(int i = 0; i < Setting.NUMBER_OF_SCALE_LINES; i++){
            canvas.save();
            canvas.rotate(i * mUnitDegrees);
            // Every 5th mark is long and every 10th is thick, so marks 0, 10, 20 and so on are
            // both long and thick.
            float y2 = (i % 5 == 0 ? longDialLineLength : shortDialLineLength) + y1;
            canvas.drawLine(0, y1, 0, y2, (i % 10 == 0 ? thickLinePaint : thinLinePaint));
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Draw one of the device type letters stored on instance variable.
     * @param canvas Canvas
     */
    private void drawTypeLetter(Canvas canvas) {
        canvas.save();
        canvas.translate(mCenter.x, mCenter.y);
        // Subtracting half of ascent plus descent centres the glyph vertically on the point
        // halfway between the centre and the top of the dial.
        float y = -dialRadius * 0.5f - (deviceTypePaint.ascent() + deviceTypePaint.descent())
                * .5f;
        String s = !isInEditMode()
                ? getResources().getString(R.string.SKey)
                : "S";
        String m = !isInEditMode()
                ? getResources().getString(R.string.MKey)
                : "M";
        final String text = (mDeviceType == DeviceType.STATIONARY)
                ? s
                : m;
        canvas.drawText(text, 0, y, deviceTypePaint);
        canvas.restore();
    }


    /**
     * Draws the needle and a circle in the center where the needle rotation is centered.
     * @param canvas Canvas
     */
    private void drawIndicator(Canvas canvas){
        canvas.save();
        canvas.translate(mCenter.x, mCenter.y);
        // The centre dot is always drawn fully opaque. Only the needle path uses the fading alpha.
        indicatorPaint.setAlpha(255);
        canvas.drawCircle(0, 0, mIndicatorRadius, indicatorPaint);
        canvas.rotate(mRotation);
        indicatorPaint.setAlpha(alpha);
        canvas.drawPath(mIndicatorPath, indicatorPaint);
        canvas.restore();
    }

    /**
     * Draw the lines for the precision according to dial size and unit-degrees.
     * @param canvas Canvas
     */
    private void drawPrecisionLines(Canvas canvas){
        canvas.save();
        canvas.translate(mCenter.x, mCenter.y + dialRadius / 4);
        // Get one degree in pixels
        double textDx = dialRadius * mUnitDegrees;
        textDx = textDx * (Math.PI / 180.0);
        textDx = textDx / 2f;
        // Draw left part
        {
            // The arrow paths are built once, using the dialRadius at the first draw. They are not
            // rebuilt when the size changes later.
            if(arrowLeft == null){
                arrowLeft = new Path();
                // Arrow head triangle
                arrowLeft.moveTo((float) -textDx, 0);
                arrowLeft.lineTo((float) -textDx - arrowLength, -arrowWidth * .5f);
                arrowLeft.quadTo((float) -textDx - arrowLength * .75f, 0, (float) -textDx - arrowLength, arrowWidth * .5f);
                arrowLeft.close();
            }
            // the line
            canvas.drawLine((float) -textDx, -shortDialLineLength, (float) -textDx, shortDialLineLength, thinLinePaint);
            // Arrow
            canvas.drawPath(arrowLeft, thinLinePaint);
            canvas.drawLine((float) -textDx, 0, (float) -textDx - arrowLength*3f, 0, thinLinePaint); // horizontal line at center
        }
        // Draw right part
        {
            if(arrowRight == null){
                arrowRight = new Path();
                // Arrow head triangle
                arrowRight.moveTo((float) textDx, 0);
                arrowRight.lineTo((float) textDx + arrowLength, -arrowWidth * .5f);
                arrowRight.quadTo((float) textDx + 0.75f * arrowLength, 0, (float) textDx + arrowLength, arrowWidth * .5f);
                arrowRight.close();
            }
            // the line
            canvas.drawLine((float) textDx, -shortDialLineLength, (float) textDx, shortDialLineLength, thinLinePaint); // vertical line
            // Arrow
            canvas.drawPath(arrowRight, thinLinePaint);
            canvas.drawLine((float) textDx, 0, (float) textDx + arrowLength*3f, 0, thinLinePaint); // horizontal line at center

        }
        canvas.restore();
    }

    /**
     * Draws the precision text at the bottom.
     * @param canvas Canvas
     */
    private void drawPrecisionText(Canvas canvas) {
        if(mPrecisionText != null && mPrecisionText.length()>0){
            canvas.save();
            canvas.translate(mCenter.x, mCenter.y + dialRadius * 0.5f);
            canvas.drawText(mPrecisionText, 0, 0, precisionTextPaint);
            canvas.restore();
        }
    }

    /**
     * @return the device type of the gauge.
     */
    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Set the device type and redraw if needed.
     * @param deviceType {@link DeviceType}.
     */
    public void setDeviceType(DeviceType deviceType) {
        if(this.mDeviceType != deviceType){
            this.mDeviceType = deviceType;
            invalidate();
        }
    }

    /**
     * Set the precision of the device.
     * @param precision Double representing the preceision of the gauge. i.e 0.1.
     */
    public void setPrecision(double precision){
        // Only stores the value. It neither redraws nor affects the needle angle, which is
        // computed from the precision text.
        if(this.mPrecision == precision){
            return;
        }
        this.mPrecision = precision;
    }

    public void setPrecisionText(String precisionText){
        // A null text is replaced with an empty string before comparing, so passing null
        // afterwards leaves the field null again.
        if(mPrecisionText == null){
            mPrecisionText = new String();
        }
        if(!mPrecisionText.equals(precisionText)){
            mPrecisionText = precisionText;
            invalidate();
        }
    }

    /**
     * This method will set the rotation of the needle to correspond to a new value. It takes care
     * of recalculating and checking if the point of the needle has to be redrawn or not.
     */
    public void setDetectorValue(double value){
        if(value == mDetector){
            return;
        }
        mDetector = value;
        // value is the raw reading scaled by the unit factor, and it is rescaled again below
        // before it becomes an angle. mDetector keeps the unscaled reading, so the equality check
        // above compares raw values.
        value = mDetector * mUnitMultiplicationFactor;

        // For some gauges the scale that's used can't show all readings in the actual unit, then
        // we re-adjust according to the precision text.
        if(mPrecisionText != null && ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit())){
            // "10 " is tested first because "0.1 " and similar texts do not contain "10 ", while
            // any text with "10 " gets divided by 10.
            if(mPrecisionText.contains("10 ")) {
                value = value / 10.0;

            } else if(mPrecisionText.contains("0.1 ") || mPrecisionText.contains("0,1 ")){
                value = value * 10.0;
            }
        }else if(mPrecisionText != null){
            if(mPrecisionText.contains("0.1 ") || mPrecisionText.contains("0,1 ")){
                value = value * 10.0;
            }else if(mPrecisionText.contains("0.01 ") || mPrecisionText.contains("0,01 ")){
                value = value * 100.0;
            }else if(mPrecisionText.contains("0.001 ") || mPrecisionText.contains("0,001 ")){
                value = value * 1000.0;
            }
        }


        // At 3.6 degrees per unit, a value of 100 gives 360 degrees, one full turn. Larger values
        // keep turning past the start.
        float rotation = (float) (mUnitDegrees * value);
        if(rotation != mRotation){
            mRotation = rotation;
            invalidate();
        }
    }

    /**
     * This will set the multiplication value for the value of mDetector. It is done so that the
     * ratio of the the number can be changed per unit without having to actually reload the
     * settings.
     * @param value The units that the actual detector dial will be moved according to, i.e.
     * 1 meter or 10 degrees.
     */
    public void setUnitMultiplicationFactor(double value){
        // Redraws without recomputing mRotation, so the new factor only shows once the next
        // different reading arrives.
        if(mUnitMultiplicationFactor != value){
            mUnitMultiplicationFactor = value;
            invalidate();
        }
    }

    /**
     * The Runnable for the fade out thread.
     */
    private Runnable mFadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Counts alpha down by one every 5 ms from 255 to 55, so a full fade-out takes
                // about 200 steps, roughly one second. Each step posts invalidate() because the
                // redraw must be requested on the UI thread, not this worker thread.
                while(alpha > 55){
                    alpha--;
                    if(alpha == 55){
                        // Setting the interrupt flag on the last step makes the following
                        // Thread.sleep throw at once, so the loop ends through the catch instead
                        // of waiting one more sleep.
                        Thread.currentThread().interrupt();
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    private Runnable mFadeInRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                // Counts alpha up by one every 5 ms back to fully opaque. A fade-in from 55 takes
                // about 200 steps, roughly one second.
                while(alpha < 255){
                    alpha++;
                    if(alpha == 255){
                        Thread.currentThread().interrupt();
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                    Thread.sleep(5);
                }
            }catch (InterruptedException e){
                Thread.currentThread().interrupt();
            }
        }
    };


    /**
     * Fade out the needle.
     */
    public void fadeOutNeedle(){
        // A fade-out only starts from a fully opaque needle, so a repeated call during a fade-out
        // or after one does nothing.
        if(alpha < 255){
            return;
        } else if(fadeThread != null && fadeThread.isAlive()) {
            // Interrupts a running fade, for example a fade-in, and join() then blocks the caller
            // until that thread has stopped. Only then does a new thread take over alpha, so two
            // fades never change it at once.
            fadeThread.interrupt();
        }
        try{
            if(fadeThread != null){
                fadeThread.join();
            }
            fadeThread = new Thread(mFadeOutRunnable);
            fadeThread.start();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    public void fadeInNeedle(){
        // A fade-in starts from any alpha below 255, so it can reverse a fade-out midway,
        // continuing from the current alpha.
        if(alpha == 255){
            return;
        }else if(fadeThread != null && fadeThread.isAlive()){
            fadeThread.interrupt();
        }
        try{
            if(fadeThread != null){
                fadeThread.join();
            }
            fadeThread = new Thread(mFadeInRunnable);
            fadeThread.start();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

}
