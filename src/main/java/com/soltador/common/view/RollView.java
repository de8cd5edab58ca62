package com.soltador.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

/**
 * Round dial showing a roll angle as a rotating triangular arrow around the rim, with the
 * formatted angle drawn in the middle.
 */
public class RollView extends SkfCommonView {

  private static final String TAG = DetectorDialView.class.getSimpleName();

  /**
   * These settings should not be altered during runtime; they are used to dimension the view
   * during Measure and Layout.
   */
  private static class Setting {
    static final int ROTATION_TEXT_SIZE = 18;
    static final int RELATIVE_ARROW_LENGTH = 30;
    static final int ARROW_TIP_RADIUS = 3;
    static final float MINIMUM_ROTATION_INVALIDATION = 0.01f;
  }

  /* Paints used for drawing */
  private Paint indicatorPaint;
  private Paint rollTextPaint;


  private float mCurrentRotation = 0;
  private ValueFormatter mVf;
  private int mDialRadius;
  private int mArrowLength;

  /** This path will be used for drawing the roll indicator. */
  private Path mIndicatorPath;

  private int verticalTextOffset;

  public RollView(Context context) {
    super(context);
    initView(context, null, 0);
  }

  public RollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs, 0);
  }

  public RollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context, attrs, defStyle);
  }

  private void initView(Context context, AttributeSet attrs, int defStyle) {
    mVf = ValueFormatter.getInstance(context);
    final Resources res = context.getResources();
    setupConstants(res);

    /* Set information about the view to help main activity performing layout */
    mType = ViewType.CIRCULAR;

    /* Load attributes */
    final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DetectorDialView, defStyle, 0);
    a.recycle();

    // Configure indicator
    indicatorPaint = new Paint();
    indicatorPaint.setAntiAlias(true);
    indicatorPaint.setDither(true);
    indicatorPaint.setStyle(Paint.Style.FILL);
    indicatorPaint.setStrokeJoin(Paint.Join.ROUND);
    indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
    indicatorPaint.setPathEffect(new CornerPathEffect(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, Setting.ARROW_TIP_RADIUS, getResources().getDisplayMetrics())));
    indicatorPaint.setAntiAlias(true);

    if (!isInEditMode()) {
      indicatorPaint.setColor(res.getColor(R.color.skf_blue));
    } else {
      indicatorPaint.setColor(Color.BLUE);
    }
    indicatorPaint.setStrokeWidth(3);

    // Configure roll text
    rollTextPaint = new Paint();
    rollTextPaint.setAntiAlias(true);

    if (!isInEditMode()) {
      rollTextPaint.setColor(res.getColor(R.color.skf_blue));
      rollTextPaint.setTypeface(Typeface.create(
          FontLoader.getTypeface(context, 2), Typeface.NORMAL));
    } else {
      rollTextPaint.setColor(Color.BLUE);
    }

    float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Setting.ROTATION_TEXT_SIZE,
        res.getDisplayMetrics());
    rollTextPaint.setTextSize(textSize);
    rollTextPaint.setTextAlign(Paint.Align.CENTER);
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Try for a width based on our minimum
    final int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
    final int w = resolveSizeAndState(minw, widthMeasureSpec, 0);
    // Ask for a height that would let the view get as big as possible.
    final int minh = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
    final int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

    // Locking at square aspect ratio.
    int size = Math.min(w, h);
    size = (size == 0) ? Math.max(w, h) : size;
    setMeasuredDimension(size, size);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    final int paddingHorizontal = getPaddingStart() + getPaddingEnd();
    final int paddingVertical = getPaddingTop() + getPaddingBottom();

    final int contentWidth = w - paddingHorizontal;
    final int contentHeight = h - paddingVertical;
    int width = Math.min(contentWidth, contentHeight);
    width = (width == 0) ? Math.max(contentWidth, contentHeight) : width;

    // Arrow length is RELATIVE_ARROW_LENGTH percent of half the content width, e.g. width 400
    // gives 200 * 0.30 = 60.
    mArrowLength = (int) ((width * 0.5f) * (Setting.RELATIVE_ARROW_LENGTH * 0.01));

    // Radius of the dial. Used for the indicator
    int diameter = width - mArrowLength * 2;
    mDialRadius = (int) (diameter * 0.5f);

    // The view will be square
    mSize.set(diameter, diameter);

    // Same offset on both axes, leaving room for the arrow around the dial
    int pad = (int) ((width - diameter) * 0.5f);

    // Center is the padded start plus the arrow margin plus half the dial, e.g. 0 + 60 + 140 = 200
    // on both axes when there is no padding.
    mCenter.set(pad + getPaddingStart() + mSize.x / 2f, pad + getPaddingTop() + mSize.y / 2f);

    /* Find the maximum text size. */
    final int testSize = findMaximumTextSize();
    rollTextPaint.setTextSize(testSize);

    /* Find the size of the text to account for height adjustments when drawing */
    String text = mVf.fromRollValue(180.0, true);
    Rect bounds = new Rect();

    // The end index excludes the last character of the sample text from the bounds.
    rollTextPaint.getTextBounds(text, 0, text.length() - 1, bounds);
    // Bounds are measured at the fitted text size set above, so this offset matches the drawn text.
    verticalTextOffset = bounds.centerY();

    /* Prepare the indicator path */
    createIndicatorPath();
  }


  /**
   * Returns the maximum text size for the widest roll text on
   * {@link #rollTextPaint} paint, given the current view
   * restrictions.
   *
   * @return The maximum possible text size.
   */
  private int findMaximumTextSize() {
    /* Here we calculate the maximum text size possible for this view. We use a secondary paint
     * to test text and find maximum size. */

    String text = mVf.fromRollValue(-360.0, true);

    Paint testPaint = new Paint(rollTextPaint);

    final int maxTextSize = 500;
    testPaint.setTextSize(maxTextSize);

    float textSize = testPaint.measureText(text);
    // Padding is subtracted again from the dial diameter, so the text fits inside the dial minus
    // the view padding.
    float maxSize = mSize.x - getPaddingStart() - getPaddingEnd();

    int testSize = maxTextSize;
    // Counts down one pixel size at a time from 500; if even size 1 is too wide the loop stops
    // at size 1.
    while (textSize > maxSize && testSize > 1) {
      testPaint.setTextSize(--testSize);
      textSize = testPaint.measureText(text);
    }

    // At this point, testSize holds the maximum text size that fits this view.
    return testSize;
  }


  /**
   * Creates the indicator path that will later be used to draw the indicator.
   */
  private void createIndicatorPath() {
    // Calculate the base needed to create a regular triangle
    int triangleHeight = mArrowLength;
    // Base of an equilateral triangle of height h is 2h / sqrt(3); for h = 60 the base is about
    // 69.3.
    float triangleBase = (float) ((triangleHeight * 2) * (Math.sqrt(3) / 3));
    float halfBase = triangleBase * 0.5f;

    // Creates vertices used to draw the indicator
    mIndicatorPath = new Path();
    // The tip is at the origin and the base lies above it, so the arrow points down toward the
    // dial rim once translated.
    mIndicatorPath.moveTo(0f, 0f);
    mIndicatorPath.lineTo(-halfBase, -triangleHeight);
    mIndicatorPath.lineTo(halfBase, -triangleHeight);
    mIndicatorPath.close();
  }

  /**
   * Draws the roll indicator, stored on {@link #mIndicatorPath}. The path has its tip at
   * (0,0), so it is necessary to move to the center of the view, rotate the canvas, then
   * move up until it touches the dial.
   */
  private void drawRollIndicator(final Canvas canvas) {
    canvas.save();

    canvas.translate(mCenter.x, mCenter.y);
    // Negated so a positive roll turns the arrow counterclockwise on screen.
    canvas.rotate(-mCurrentRotation);
    // After rotating, moving up by the radius places the tip on the dial edge in the rotated
    // direction.
    canvas.translate(0, -mDialRadius);

    canvas.drawPath(mIndicatorPath, indicatorPaint);

    canvas.restore();
  }


  private void drawRollText(final Canvas canvas) {
    Log.d(TAG, "drawRollText: ");
    canvas.save();

    // Prepare roll string
    String text = mVf.fromRollValue(mCurrentRotation, true);
    Log.d(TAG, "drawRollText: text " + text);
    //Get orientation check
    Configuration config = getContext().getResources().getConfiguration();
    if (getResources().getBoolean(R.bool.isMobile)) {
      Log.d(TAG, "drawRollText: isMObile");
      if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        // This branch permanently changes the paint's text size, overriding the fitted size until
        // the next onSizeChanged.
        rollTextPaint.setTextSize(30f);
        canvas.drawText(text, 100, 100, rollTextPaint);

      } else {
        Log.d(TAG, "drawRollText: ismobile portrait");
        // Subtracting the bounds center moves the baseline so the text is centered vertically on
        // the dial center.
        canvas.translate(mCenter.x, mCenter.y - verticalTextOffset);
        canvas.drawText(text, 0, 0, rollTextPaint);

      }
    } else {
      Log.d(TAG, "drawRollText: is tablet");
      canvas.translate(mCenter.x, mCenter.y - verticalTextOffset);
      canvas.drawText(text, 0, 0, rollTextPaint);

    }
    canvas.restore();
  }


  @Override
  public void draw(Canvas canvas) {
    // Indicator and text are drawn over everything the superclass draws, including children.
    super.draw(canvas);
    drawRollIndicator(canvas);
    drawRollText(canvas);
  }

  @Override
  public void setRotation(float rawRotation) {
    // The threshold check below returns for any change under 0.01 degrees, so tiny sensor jitter
    // never triggers a redraw.
    if (rawRotation == mCurrentRotation) return;

    final float diff = Math.abs(rawRotation - mCurrentRotation);
    if (diff < Setting.MINIMUM_ROTATION_INVALIDATION) return;

    // The view's own rotation property is overridden here and never passed on to the superclass,
    // so the view itself does not rotate.
    mCurrentRotation = rawRotation;
    invalidate();
  }

  /**
   * Hook for configuring constants from resources; currently there are none.
   */
  private void setupConstants(Resources res) {
  }


}
