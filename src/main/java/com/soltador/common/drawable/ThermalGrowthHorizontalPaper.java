/*
 * Draws a horizontal result on paper in a fixed order: an optional filled background, then the
 * coupling bitmap, then the engine. When thermal growth is present, the engine is drawn twice,
 * once at the cold placement with the cold tint and once at the warm placement with the warm tint.
 * Otherwise it is drawn once, untinted. The matrices, bitmaps and base paints come from the
 * superclass.
 */
package com.soltador.common.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.soltador.drawable.HorizontalResult;
import com.soltador.utilities.Log;

public class ThermalGrowthHorizontalPaper extends HorizontalResult
{

	private Paint mColdTextPaint;
	private Paint mWarmTextPaint;

	public ThermalGrowthHorizontalPaper(Bitmap engine, Bitmap coupling, boolean filledBackground, boolean isCoupling)
	{
		super(engine, coupling, filledBackground, isCoupling);
		// This is assigned after super() returns, so any use inside the superclass constructor
		// still sees the earlier value, not 0.28.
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
		// SRC_IN keeps each bitmap pixel's alpha but replaces its color, so the engine shape is
		// drawn as a solid tint.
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
			// The right edge stops one pixel short of the canvas width, while the bottom uses the
			// full height.
			canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight(), mFilledPaint);
		}
		// A bitmap is skipped whenever MatrixContainsNaN reports its matrix, so an unresolved
		// placement draws nothing.
		if(!MatrixContainsNaN(mMatrixCoupling))
		{
			canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
		}
		Log.d("TGH", "hasThermalGrowth before if " + hasThermalGrowth());
		if(!hasThermalGrowth())
		{
			Log.d("TGH", "hasThermalGrowth inside if " + hasThermalGrowth());
			if(!MatrixContainsNaN(mMatrixEngine))
			{
				Log.d("TGH", "hasThermalGrowth default " + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
			}

		}
		else
		{
			Log.d("TGH", "hasThermalGrowth inside else " + hasThermalGrowth());
			// The cold pose is drawn first, so the warm engine is painted over it wherever the two
			// overlap.
			if(!MatrixContainsNaN(mMatrixColdEngine))
			{
				Log.d("TGH", "hasThermalGrowth cold " + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixColdEngine, mColdTextPaint);
			}
			if(!MatrixContainsNaN(mMatrixEngine))
			{
				Log.d("TGH", "hasThermalGrowth warm " + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixEngine, mWarmTextPaint);
			}
		}
	}
}
