/*
 * Draws a vertical result on paper in a fixed order: an optional filled background, then the
 * coupling bitmap, then the engine. When thermal growth is absent, one untinted engine is drawn at
 * its own matrix. When it is present, the engine is drawn at the cold matrix with a cold tint and
 * then at the warm matrix with a warm tint. The matrices, bitmaps and base paints come from
 * VerticalResult.
 */
package com.soltador.common.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.soltador.drawable.VerticalResult;
import com.soltador.utilities.Log;

public class ThermalGrowthVerticalPaper extends VerticalResult
{

	private static final String TAG = ThermalGrowthVerticalPaper.class.getSimpleName();

	private Paint mColdTextPaint;
	private Paint mWarmTextPaint;

	public ThermalGrowthVerticalPaper(Bitmap engine, Bitmap coupling, boolean filledBackground, boolean isCoupling)
	{
		// The extra 0.5f argument is passed through to VerticalResult as is.
		super(engine, coupling, filledBackground, isCoupling, 0.5f);
		// This is set after super() returns, so code running inside the superclass constructor
		// sees the previous value.
		mScaleFactor = 0.28f;
		initPaints();
	}

	private void initPaints()
	{
		int colorCold = Color.parseColor("#618CDE");
		int colorWarm = Color.parseColor("#BD0000");

		mColdTextPaint = new Paint();
		mColdTextPaint.setTextSize(35f);
		mColdTextPaint.setAntiAlias(true);
		// With a SRC_IN color filter, only the drawn pixels' alpha survives and their color
		// becomes the tint, so the engine bitmap appears as a flat colored silhouette.
		mColdTextPaint.setColorFilter(new PorterDuffColorFilter(colorCold, PorterDuff.Mode.SRC_IN));

		mWarmTextPaint = new Paint();
		mWarmTextPaint.setTextSize(35f);
		mWarmTextPaint.setAntiAlias(true);
		mWarmTextPaint.setColorFilter(new PorterDuffColorFilter(colorWarm, PorterDuff.Mode.SRC_IN));

	}

	@Override
	public void draw(Canvas canvas)
	{
		if(mFilledBackground)
		{
			// The width is reduced by one pixel and the height is not.
			canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight(), mFilledPaint);
		}
		// Any part whose matrix MatrixContainsNaN flags is left undrawn, so one missing placement
		// does not stop the others.
		if(!MatrixContainsNaN(mMatrixCoupling))
		{
			canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
		}
		Log.d(TAG,"hasThermalGrowth before if  "+ hasThermalGrowth());
		if(!hasThermalGrowth())
		{
			Log.d(TAG,"hasThermalGrowth inside if "+ hasThermalGrowth());
			if(!MatrixContainsNaN(mMatrixEngine))
			{
				Log.d(TAG," hasThermalGrowth default "+ hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
			}
		}
		else
		{
			Log.d(TAG," else hasThermalGrowth "+ hasThermalGrowth());
			// The cold engine goes down before the warm one, so the warm tint wins where they
			// overlap.
			if(!MatrixContainsNaN(mMatrixColdEngine))
			{
				Log.d(TAG," hasThermalGrowth Cold Engine" + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixColdEngine, mColdTextPaint);
			}
			if(!MatrixContainsNaN(mMatrixEngine))
			{
				Log.d(TAG," hasThermalGrowth warm" + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixEngine, mWarmTextPaint);
			}
		}
	}

}
