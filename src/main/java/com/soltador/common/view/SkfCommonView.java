/*
 * Base view that fills a background inside its padding, as a rounded rectangle or a circle
 * depending on mType. onSizeChanged recomputes the protected mSize, mCenter and bgRect from the
 * new size and padding, and onDraw paints with them, so subclasses can reuse these fields for
 * their own drawing. Color and corner radius come from the SkfCommonView XML attributes.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.soltador.common.R;

public class SkfCommonView extends View {

    protected PointF mSize; //The size (width and height) of the view
    protected PointF mCenter; //The coordinates for the center of the view
    protected RectF bgRect; //The rect where the background will lie

    private int bgColor; //Value for the background color of the view
    private int bgRadius = 0; //radius for rounded rects

    private Paint bgPaint; //paint object for custom drawing

    // define rectangular or circular shape
    protected enum ViewType {RECTANGULAR, CIRCULAR};
    /**
     * Subclasses change this. Geometry for a new type is computed only at the next onSizeChanged.
     */
    protected ViewType mType = ViewType.RECTANGULAR;


    public SkfCommonView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public SkfCommonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SkfCommonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Defaults are white and no rounding when the attributes are absent. The paint takes the color
     * once here, so setBgColor alone does not change the paint.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {

        mSize = new PointF();
        mCenter = new PointF();

        //read attributes for background parameters;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SkfCommonView, defStyle, 0);

        try {
            bgColor = a.getColor(R.styleable.SkfCommonView_bgColor, Color.WHITE);
            bgRadius = a.getDimensionPixelSize(R.styleable.SkfCommonView_bgRadius, 0);
        }
        finally {
            a.recycle();
        }

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //get new width and height from supplied params
        int myWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int myHeight = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();

        // Resolves padding plus the suggested minimum against the parent's spec. For example,
        // wrap_content with no background or minimum size and 8 px padding per side gives 16 by
        // 16, while an exact spec wins.
        int width = resolveSizeAndState(myWidth, widthMeasureSpec, 0);
        int height = resolveSizeAndState(myHeight, heightMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rectangular: mSize is the padded inner box and mCenter its middle.
        switch (mType) {

            case RECTANGULAR:

                mSize.set(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
                mCenter.set(getPaddingLeft() + (mSize.x/2), getPaddingTop() + (mSize.y/2));

                bgRect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

                break;

            case CIRCULAR:

                // Circular example: 300 by 200 with 10 px padding on every side gives min 200,
                // mSize 180 by 180 and center (100, 100). bgRect still spans the full padded box.
                int min = Math.min(w, h); // diameter

                if (min == 0) {min = Math.max(w, h);} //one side is 0 -> use the other one

                mSize.set(min - getPaddingLeft() - getPaddingRight(), min - getPaddingTop() - getPaddingBottom());
                mCenter.set(getPaddingLeft() + (mSize.x/2), getPaddingTop() + (mSize.y/2));

                bgRect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (mType) {

            case RECTANGULAR:

                canvas.drawRoundRect(bgRect, bgRadius, bgRadius, bgPaint);

                break;

            case CIRCULAR:

                // Radius is half of mSize.x, so 90 for a 300 by 200 view with 10 px padding.
                canvas.drawCircle(mCenter.x, mCenter.y, mSize.x/2, bgPaint);

                break;
        }
    }

    /**
     * bgRect is replaced on every size change, so a rect set through setBgRect lasts only until
     * the next one.
     */
    public Paint getBgPaint() {return bgPaint;}
    public void setBgPaint(Paint bgPaint) {this.bgPaint = bgPaint;}
    public int getBgColor() {return bgColor;}
    public void setBgColor(int bgColor) {this.bgColor = bgColor;}
    public int getBgRadius() {return bgRadius;}
    public void setBgRadius(int bgRadius) {this.bgRadius = bgRadius;}
    public RectF getBgRect() {return bgRect;}
    public void setBgRect(RectF bgRect) {this.bgRect = bgRect;}
}
