package com.soltador.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.soltador.common.R;

/**
 * Horizontal scale of twelve ticks with a center line and a filled bar that grows left or right
 * from the center by the angular difference.
 */
public class RotationAngleDifferenceView extends SkfCommonView {


  public enum Direction {
    RIGHT,
    LEFT
  }

  private Paint thinLinePaint;
  private Paint thickLinePaint;
  private Paint warningPaint;
  private Paint sensorPaint;

  private int lineColor;
  private int sensorColor;
  private int sensorWarningColor;
  private int thinLineThickness;
  private int thickLineThickness;
  private int mUnitWidth;
  private int mLineHeightUnit;

  private static final int MINIMUM_SENSOR_WIDTH_FRACTION = 3;
  /**
   * Overwritten with getBgRadius() whenever the warning paths are rebuilt.
   */
  private int WARNING_RADIUS = 10;

  /**
   * Differences at or above this value show the warning shape on the current side.
   */
  private double mWarningThresshold = 2;
  private float mPreviousDifference = 0;
  private float mCurrentDifference = 0;
  private float HORIZONTAL_PADDING;
  private float VERTICAL_PADDING;

  private RectF sensorRect;
  private Path leftWarning;
  private Path rightWarning;

  private Direction mPreviousDirection;
  private Direction mCurrentDirection;

  public RotationAngleDifferenceView(Context context) {
    super(context);
    initView(context, null, 0);
  }

  public RotationAngleDifferenceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs, 0);
  }

  public RotationAngleDifferenceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context, attrs, defStyle);
  }


  private void initView(Context context, AttributeSet attrs, int defStyle) {
    /* Calculate padding */
    VERTICAL_PADDING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
        context.getResources().getDisplayMetrics());
    HORIZONTAL_PADDING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
        context.getResources().getDisplayMetrics());

    /* Load attributes */
    final TypedArray a = context.getTheme().obtainStyledAttributes(
        attrs,
        R.styleable.RotationAngleDifferenceView,
        defStyle, 0);

    try {
      lineColor = a.getColor(R.styleable.RotationAngleDifferenceView_lineColor, Color.BLACK);
      thinLineThickness = a.getDimensionPixelSize(R.styleable.RotationAngleDifferenceView_thinLine, 1);
      thickLineThickness = a.getDimensionPixelSize(R.styleable.RotationAngleDifferenceView_thickLine, 2);
      sensorColor = a.getColor(R.styleable.RotationAngleDifferenceView_sensorColor, Color.BLUE);
      sensorWarningColor = a.getColor(R.styleable.RotationAngleDifferenceView_sensorWarningColor, Color.YELLOW);

    } finally {
      a.recycle();
    }

    // Configure paints based on the values read
    thinLinePaint = new Paint();
    thinLinePaint.setStyle(Style.STROKE);
    thinLinePaint.setColor(lineColor);
    thinLinePaint.setStrokeWidth(thinLineThickness);

    thickLinePaint = new Paint();
    thickLinePaint.setStyle(Style.STROKE);
    thickLinePaint.setColor(lineColor);
    thickLinePaint.setStrokeWidth(thickLineThickness);

    sensorPaint = new Paint();
    sensorPaint.setStyle(Style.FILL);
    sensorPaint.setColor(sensorColor);

    warningPaint = new Paint();
    warningPaint.setStyle(Style.FILL);
    warningPaint.setColor(sensorWarningColor);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Try for a width based on our minimum
    final int minw = getPaddingLeft() + getPaddingRight()
        + getSuggestedMinimumWidth();
    final int w = resolveSizeAndState(minw, widthMeasureSpec, 0);
    // Ask for a height that would let the view get as big as possible.
    final int minh = getPaddingTop() + getPaddingBottom()
        + getSuggestedMinimumHeight();
    final int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

    setMeasuredDimension(w, h);
  }


  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // The usable width is split into 12 tick units, six on each side of the center; integer
    // truncation can leave a few pixels unused.
    mUnitWidth = (int) ((getWidth() - (getPaddingLeft() + getPaddingRight()) - (HORIZONTAL_PADDING * 2.0f)) / 12f);
    // Height is split into 6 units; the tick lengths and the sensor bar height are whole multiples
    // of this unit.
    mLineHeightUnit = (int) ((getHeight() - (getPaddingTop() + getPaddingBottom()) - (VERTICAL_PADDING * 2.0f)) / 6f);

    // Paths depend on the current size and unit width, so they are rebuilt on every size change.
    createWarningPaths();
  }

  /**
   * Pre-creates the {@link Path} objects used to draw the warning shapes on the
   * left and right side of the view.
   */
  private void createWarningPaths() {
    WARNING_RADIUS = getBgRadius();

    leftWarning = new Path();

    // Start to the right in order to create a inner hole
    // wide enough to allow the sensor rectangle to appear without clipping
    leftWarning.moveTo(getWidth() / 2 - 4 * mUnitWidth, VERTICAL_PADDING);

    // Inner vertical stroke down to the bottom edge
    leftWarning.lineTo(getWidth() / 2 - 4 * mUnitWidth, getHeight() - VERTICAL_PADDING);

    // Left side horizontal stroke
    leftWarning.lineTo(HORIZONTAL_PADDING / 2f + WARNING_RADIUS, getHeight() - VERTICAL_PADDING);

    // Bottom left bumper
    leftWarning.cubicTo(HORIZONTAL_PADDING / 2f, getHeight() - VERTICAL_PADDING, HORIZONTAL_PADDING / 2f,
        getHeight() - VERTICAL_PADDING, HORIZONTAL_PADDING / 2f,
        getHeight() - VERTICAL_PADDING - WARNING_RADIUS);

    // Left side vertical stroke
    leftWarning.lineTo(HORIZONTAL_PADDING / 2f, VERTICAL_PADDING + WARNING_RADIUS);

    // Top left bumper
    leftWarning.cubicTo(HORIZONTAL_PADDING / 2f, VERTICAL_PADDING, HORIZONTAL_PADDING / 2f, VERTICAL_PADDING,
        HORIZONTAL_PADDING / 2f + WARNING_RADIUS, VERTICAL_PADDING);

    leftWarning.close();

    rightWarning = new Path();

    // Start to the left in order to create a inner hole
    // wide enough to allow the sensor rectangle to appear without clipping
    rightWarning.moveTo(getWidth() / 2 + 4 * mUnitWidth, VERTICAL_PADDING);

    // Inner vertical stroke down to the bottom edge
    rightWarning.lineTo(getWidth() / 2 + 4 * mUnitWidth, getHeight() - VERTICAL_PADDING);

    // Right side horizontal stroke
    rightWarning.lineTo(getWidth() - HORIZONTAL_PADDING / 2f - WARNING_RADIUS, getHeight() - VERTICAL_PADDING);

    // Bottom right bumper
    rightWarning.cubicTo(getWidth() - HORIZONTAL_PADDING / 2f, getHeight() - VERTICAL_PADDING,
        getWidth() - HORIZONTAL_PADDING / 2f, getHeight() - VERTICAL_PADDING, getWidth() - HORIZONTAL_PADDING / 2f,
        getHeight() - VERTICAL_PADDING - WARNING_RADIUS);

    // Right side vertical stroke
    rightWarning.lineTo(getWidth() - HORIZONTAL_PADDING / 2f, VERTICAL_PADDING + WARNING_RADIUS);

    // Top right bumper
    rightWarning.cubicTo(getWidth() - HORIZONTAL_PADDING / 2f, VERTICAL_PADDING, getWidth() - HORIZONTAL_PADDING / 2f,
        VERTICAL_PADDING, getWidth() - HORIZONTAL_PADDING / 2f - WARNING_RADIUS, VERTICAL_PADDING);

    rightWarning.close();
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Draw horizontal line
    canvas.drawLine(HORIZONTAL_PADDING / 2f, getHeight() / 2, getWidth() - HORIZONTAL_PADDING / 2f, getHeight() / 2,
        thinLinePaint);

    // Draw left side indicators
    float xPos, startY, stopY;

    // Odd ticks are shorter than even ones, and tick 4 is thick, marking the threshold position on
    // the default scale.
    for (int i = 1; i <= 6; i++) {

      // Preliminary calculations
      xPos = getWidth() / 2 - i * mUnitWidth;
      startY = VERTICAL_PADDING + ((i % 2) == 0 ? mLineHeightUnit : mLineHeightUnit * 2);
      stopY =
          getHeight() - VERTICAL_PADDING - ((i % 2) == 0 ? mLineHeightUnit : mLineHeightUnit * 2);

      // Draw line
      canvas.drawLine(xPos, startY, xPos, stopY, (i == 4) ? thickLinePaint : thinLinePaint);
    }

    // Middle divisor line
    canvas.drawLine(getWidth() / 2, VERTICAL_PADDING, getWidth() / 2, getHeight() - VERTICAL_PADDING,
        thickLinePaint);

    // Draw right side indicators
    for (int i = 1; i <= 6; i++) {

      // Preliminary calculations
      xPos = getWidth() / 2 + i * mUnitWidth;
      startY = VERTICAL_PADDING + ((i % 2) == 0 ? mLineHeightUnit : mLineHeightUnit * 2);
      stopY =
          getHeight() - VERTICAL_PADDING - ((i % 2) == 0 ? mLineHeightUnit : mLineHeightUnit * 2);

      // Draw line
      canvas.drawLine(xPos, startY, xPos, stopY, (i == 4) ? thickLinePaint : thinLinePaint);
    }

    /*
     * Draw the "sensor" indicator as a rectangle around the center, stretched towards the
     * current direction by the mapped difference.
     */
    int left =
        (int) (HORIZONTAL_PADDING
            + ((getWidth() - HORIZONTAL_PADDING - HORIZONTAL_PADDING) / 2f) - MINIMUM_SENSOR_WIDTH_FRACTION);
    if (mCurrentDirection == Direction.LEFT && !Float.isNaN(mCurrentDifference)) {
      // A NaN difference leaves the bar at its minimum width around the center.
      left -= getMappedDifference(mCurrentDifference);
    }

    int top = (int) (VERTICAL_PADDING + mLineHeightUnit);

    int right =
        (int) (HORIZONTAL_PADDING
            + ((getWidth() - HORIZONTAL_PADDING - HORIZONTAL_PADDING) / 2f) + MINIMUM_SENSOR_WIDTH_FRACTION);
    if (mCurrentDirection == Direction.RIGHT && !Float.isNaN(mCurrentDifference)) {
      right += getMappedDifference(mCurrentDifference);
    }

    int bottom = (int) (getHeight() - VERTICAL_PADDING - mLineHeightUnit);

    // The rectangle is reused across draws to avoid allocating in onDraw.
    if (sensorRect == null) {
      sensorRect = new RectF(left, top, right, bottom);
    } else {
      sensorRect.set(left, top, right, bottom);
    }

    // Draw warning if over the current thresshold
    if (!Float.isNaN(mCurrentDifference) && mCurrentDifference >= mWarningThresshold) {
      if (mCurrentDirection == Direction.LEFT) {
        canvas.drawPath(leftWarning, warningPaint);
      } else if (mCurrentDirection == Direction.RIGHT) {
        canvas.drawPath(rightWarning, warningPaint);
      }
    }

    // Drawn after the warning so the bar stays visible on top of it.
    canvas.drawRect(sensorRect, sensorPaint);
  }

  /**
   * Maps a difference from the domain [0, 4] to the horizontal domain
   * [0, {@link #mUnitWidth} * 8].
   *
   * @return Mapped value of the difference in the new domain.
   */
  private float getMappedDifference(float difference) {
    // Mapping old to new value
    final float oldMaximum = 4.0f;
    final float oldMinimum = 0f;

    final float newMaximum = mUnitWidth * 8;
    final float newMinimum = 0f;

    final float oldRange = oldMaximum - oldMinimum;

    final float newRange = newMaximum - newMinimum;

    // With mUnitWidth 20, a difference of 2 maps to 2 * 160 / 4 = 80 pixels.
    final float newValue = (((difference - oldMinimum) * newRange) / oldRange) + newMinimum;
    return newValue;
  }

  /**
   * Sets the angular difference and its direction, redrawing only when something changed.
   * A NaN difference leaves the direction untouched.
   */
  public void setAngularDifference(float difference, Direction direction) {

    boolean changedDifference = false;
    boolean changedDirection = false;

    if (Float.isNaN(difference)) {
      // Update only the NaN variable
      if (!Float.isNaN(mCurrentDifference)) {
        mPreviousDifference = mCurrentDifference;
        mCurrentDifference = difference;
        changedDifference = true;
      }
    } else if (!Float.isNaN(difference)) {
      if (mCurrentDifference != difference) {
        mPreviousDifference = mCurrentDifference;
        mCurrentDifference = difference;
        changedDifference = true;
      }

      if (mCurrentDirection != direction) {
        mPreviousDirection = mCurrentDirection;
        mCurrentDirection = direction;
        changedDirection = true;
      }

    }

    if (changedDifference || changedDirection) {
      invalidate();
    }
  }

  /**
   * @return the mWarningThresshold
   */
  public double getWarningThresshold() {
    return mWarningThresshold;
  }

  /**
   * Warning thresshold.
   *
   * @param mWarningThresshold the mWarningThresshold to set
   */
  public void setWarningThresshold(double mWarningThresshold) {
    this.mWarningThresshold = mWarningThresshold;
  }
}
