package com.soltador.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad that records the strokes drawn with a finger and can hand them out as a bitmap.
 */
public class SignatureView extends View {

	private final Path mPath = new Path();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mHasUserSigned;
	private float mLastX;
	private float mLastY;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics()));
	}

	/**
	 * @return true once at least one stroke has been drawn
	 */
	public boolean hasUserSigned() {
		return mHasUserSigned;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a parent such as a scroll view from taking over the gesture, so strokes
				// are not read as scrolls.
				getParent().requestDisallowInterceptTouchEvent(true);
				mPath.moveTo(x, y);
				mLastX = x;
				mLastY = y;
				// Returning true on down is what brings the rest of the gesture to this view.
				return true;
			case MotionEvent.ACTION_MOVE:
				// Batched intermediate points are drawn too, which keeps fast strokes smooth.
				for (int i = 0; i < event.getHistorySize(); i++) {
					lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				// A tap without moving still leaves a dot.
				lineTo(x, y);
				break;
			default:
				// Other actions, including cancel, are not consumed.
				return false;
		}
		invalidate();
		return true;
	}

	private void lineTo(float x, float y) {
		// Curves through the last point to the midpoint: from last (0,0) to new (10,4), the curve
		// ends at (5,2).
		mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
		mLastX = x;
		mLastY = y;
		// Any move or release sets this, so a single tap counts as signed.
		mHasUserSigned = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}

	/**
	 * @return the strokes in black on white, as large as the pad (or as the strokes when the pad
	 * has not been laid out)
	 */
	public Bitmap getBitmap() {
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) {
			RectF bounds = new RectF();
			mPath.computeBounds(bounds, true);
			// The stroke width is added so that strokes at the edge are not clipped. The minimum
			// of 1 is there because a bitmap cannot have a zero size.
			width = Math.max(1, (int) Math.ceil(bounds.right + mPaint.getStrokeWidth()));
			height = Math.max(1, (int) Math.ceil(bounds.bottom + mPaint.getStrokeWidth()));
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new ARGB_8888 bitmap is transparent, so it is filled white first.
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(mPath, mPaint);
		return bitmap;
	}
}
