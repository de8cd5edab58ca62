package com.soltador.calculation;

import com.soltador.math.FloatMath;
import com.soltador.utilities.Log;

public class ShaftCalculationAdv extends ShaftCalculation implements ICalculation {
	private static final String TAG = ShaftCalculationAdv.class.getSimpleName();
	
	// Distance of the red laser dot to the outside of the laser module in m
	private static final double SENSORDEPTH = 0.009;
	
	// Distance of the shaft surface to the outside of the laser unit in m.
	// Is used to calculate the vertical and horizontal offsets.
	// Usual value is ~ 0.15 m.
	private double mLDSShaftOffset;
	/**
	 * The default value is 0.15 m, the same as for the LDS side.
	 */
	private double mLDMShaftOffset;
	
	// Thermal growth correction values
	private double mThermalGrowthHorizontalAngle;
	private double mThermalGrowthHorizontalOffset;
	private double mThermalGrowthVerticalAngle;
	private double mThermalGrowthVerticalOffset;
	
	@Override
	public ShaftCalculationAdv init() {
		Log.v(TAG, "init()");
		restartMeasurement();
		
		// we set it to 0.7854 which correspond to 45 degree's
		mRollDiffLimit = 0.7853981852531433;
		
		// Use NaN to focus on errors that maybe not setting values
		mLDSCenterOffset = Double.NaN;
		mLDMCenterOffset = Double.NaN;
		mFrontFootCenterOffset = Double.NaN;
		mBackFootCenterOffset = Double.NaN;
		
		// Use possible default values
		mLDSShaftOffset = 0.15;
		mLDMShaftOffset = 0.15;
		
		mMeasuredData = new DataObject();
		mLiveData = new DataObject();
		
		return this;
	}

	@Override
	public void setLDSOfs(final double ldsOfs, final double ldmOfs, final double fFootOfs, final double bFootOfs) {
		Log.v(TAG, "setLDSOfs() ldsOfs: " +
				ldsOfs + " ldmOfs: " +
				ldmOfs + " fFootOfs: " +
				fFootOfs + " bFootOfs: " +
				bFootOfs);
		
		// INFO: we calculate the ofs because the sensor is not in the middle of the module
		// other distance of the laserline to the mounting plate - edge
		mLDSCenterOffset = ldsOfs + SENSORDEPTH;
		mLDMCenterOffset = ldmOfs + SENSORDEPTH;
		mFrontFootCenterOffset = fFootOfs;
		mBackFootCenterOffset = bFootOfs;
	}

	@Override
	public void setValuesForSC(final double sYPos, final double mYPos, final double rollAngleS, final double rollAngleM) {
		Log.v(TAG, "setValuesForSC() sYPos: " +
				sYPos + " mYPos: " +
				mYPos + " rollAngleS: " +
				rollAngleS + " rollAngleM: " +
				rollAngleM);
		
		// the roll angle is the average from both laser
		super.setValuesForSC(sYPos, mYPos, (rollAngleS + rollAngleM) * 0.5f);
	}

	@Override
	public void setLiveValuesForS(final double sYPos, final double mYPos, final double rollAngleS, final double rollAngleM) {
		
		// DEBUG safe entry values for check the plausibility
		Log.v(TAG, "setLiveValuesForS() sYPos: " +
				sYPos + " mYPos: " +
				mYPos + " rollAngleS: " +
				rollAngleS + " rollAngleM: " +
				rollAngleM);
		
		// the live rollAngle is always the average from both laser
		final double rollAngle = (rollAngleS + rollAngleM) * 0.5f;
		
		// make lds and ldm measured values relative to ADV alignment method zero position
		final double stY = sYPos - mLDSZeroPoint;
		final double mtY = mYPos - mLDMZeroPoint;

		// the spacing between the two coupling halves is the sum of lds and ldm
		final double lSpan = mLDSCenterOffset + mLDMCenterOffset;

		// the inclination is the difference between lds and ldm
		final double lInc = stY - mtY;

		// the horizontal angle calculation method is always the same
		double hangle = Math.atan2((lInc + mLDSShaftOffset + mLDMShaftOffset),lSpan);

		final double p1 = Math.pow( (lInc + mLDSShaftOffset + mLDMShaftOffset), 2f);
		final double p2 = Math.pow(lSpan, 2f);
		final double hmax = Math.sqrt(p1+p2);
		// Law of cosines on the right triangle: hmax is the hypotenuse over (lInc + both shaft
		// offsets) and lSpan, so acos(shaftOffsets / hmax) - HALF_PI is the tilt that remains once
		// the shaft offsets are taken out. With lInc = 0, lSpan = 0.3 and offsets 0.15 + 0.15,
		// atan2 gives PI/4 and acos(0.3/0.424) gives PI/4, so hangle is 0. If hmax is smaller than
		// the summed offsets, acos returns NaN.
		hangle = hangle + Math.acos((mLDSShaftOffset + mLDMShaftOffset) / hmax ) - FloatMath.HALF_PI;

		// The same tilt is split into components by sin and cos of the roll. The vertical branch
		// below repeats the same computation.
		mLiveData.horizontalAngle = Math.sin(rollAngle) * hangle;
		
		// the vertical angle calculation 
		hangle = Math.atan2( (lInc + mLDSShaftOffset + mLDMShaftOffset),lSpan);
		hangle = hangle + Math.acos( (mLDSShaftOffset + mLDMShaftOffset )/ hmax) - FloatMath.HALF_PI;

		
		
		mLiveData.verticalAngle = -Math.cos(rollAngle) * hangle;
		
		// the horizontal offset (axis 2 in calculation sheet)
		double m = mLDMShaftOffset / Math.cos(mLiveData.horizontalAngle) - mLDMShaftOffset;
		double s = mLDSShaftOffset / Math.cos(mLiveData.horizontalAngle) - mLDSShaftOffset;

		// The term is scaled by sin(rollAngle), so the horizontal component shrinks toward 0 when
		// the roll is near 0 or PI.
		mLiveData.horizontalOffset = -( (stY - m) * mLDMCenterOffset + (mtY + s) * mLDSCenterOffset) / lSpan * Math.sin(rollAngle);
		
		// the vertical offset (axis 1 in calculation sheet)
		m = mLDMShaftOffset / Math.cos(mLiveData.verticalAngle) - mLDMShaftOffset;
		s = mLDSShaftOffset / Math.cos(mLiveData.verticalAngle) - mLDSShaftOffset;
		mLiveData.verticalOffset = ( (stY + m) * mLDMCenterOffset + (mtY - s) * mLDSCenterOffset) / lSpan * Math.cos(rollAngle);
		
		// add the thermal growth values
		mLiveData.horizontalAngle += mThermalGrowthHorizontalAngle;
		mLiveData.verticalAngle   += mThermalGrowthVerticalAngle;
		mLiveData.horizontalOffset += mThermalGrowthHorizontalOffset;
		mLiveData.verticalOffset += mThermalGrowthVerticalOffset;

		// does the roll angle is near 90°?, then we can only provide the horizontal values
		if ((rollAngle > FloatMath.HALF_PI - mRollDiffLimit && rollAngle < FloatMath.HALF_PI + mRollDiffLimit) ||
			(rollAngle < -FloatMath.HALF_PI + mRollDiffLimit && rollAngle > -FloatMath.HALF_PI - mRollDiffLimit))
		{
			mLiveData.horizontalRatio = mLiveData.horizontalAngle;
			mLiveData.frontFootMove = mLiveData.horizontalRatio * mFrontFootCenterOffset + mLiveData.horizontalOffset;
			mLiveData.backFootMove = mLiveData.horizontalRatio * mBackFootCenterOffset + mLiveData.horizontalOffset;
			mLiveData.verticalRatio = Float.NaN;
			mLiveData.frontFootShims = Float.NaN;
			mLiveData.backFootShims = Float.NaN;
		}
		// does the roll angle is near 0° or 180°, then we can only provide the vertical values
		else if ((rollAngle > -mRollDiffLimit && rollAngle < mRollDiffLimit) ||
				 (rollAngle < -FloatMath.PI + mRollDiffLimit || rollAngle > FloatMath.PI - mRollDiffLimit))
		{
			mLiveData.verticalRatio = mLiveData.verticalAngle;
			mLiveData.frontFootShims = mLiveData.verticalRatio * mFrontFootCenterOffset + mLiveData.verticalOffset;
			mLiveData.backFootShims = mLiveData.verticalRatio * mBackFootCenterOffset + mLiveData.verticalOffset;
			mLiveData.horizontalRatio = Float.NaN;
			mLiveData.frontFootMove = Float.NaN;
			mLiveData.backFootMove = Float.NaN;
		}
		// otherwise we provide nothing
	}

	/**
	 * Expects mStationaryYPos and mMovableYPos to hold at least three readings, at indices 0, 1
	 * and 2.
	 */
	@Override
	public void calculateOffsetsAndAngles() {
		Log.v(TAG, "calculateOffsetsAndAngles()");

		// the spacing between the two coupling halves is the sum of lds and ldm
		final double lSpan = mLDSCenterOffset + mLDMCenterOffset;
		
		// the horizontal angle calculation
		double hsangle = ( (mStationaryYPos[2] - (mStationaryYPos[0])) - (mMovableYPos[2] - mMovableYPos[0]) ) * 0.5f / lSpan;
		
		mMeasuredData.horizontalAngle = Math.atan(hsangle);
		
		// the horizontal offset (axis 2 in calculation sheet)
		mMeasuredData.horizontalOffset = -((mStationaryYPos[2] - mStationaryYPos[0]) * mLDMCenterOffset +
			  					  		   (mMovableYPos[2] - mMovableYPos[0]) * mLDSCenterOffset) * 0.5f / lSpan;
		
		// zero points corrected by the shaft offsets at the horizontal angle
		double m, s;
		m = mLDMShaftOffset / Math.cos(mMeasuredData.horizontalAngle) - mLDMShaftOffset;
		s = mLDSShaftOffset / Math.cos(mMeasuredData.horizontalAngle) - mLDSShaftOffset;
		
		// The zero point is the mean of readings 0 and 2, corrected by the cosine-growth term of
		// the shaft offset. It is stored and later used by setLiveValuesForS, so live values stay
		// meaningless until this method has run.
		mLDSZeroPoint = (mStationaryYPos[0] + (mStationaryYPos[2])) * 0.5f - m;
		mLDMZeroPoint = (mMovableYPos[0] + (mMovableYPos[2])) * 0.5f + s;
		
		// Stationary and movable readings at index 1 are taken relative to the zero points just
		// computed, so mLDSZeroPoint and mLDMZeroPoint must be set first. The live path also
		// depends on these zero points.
		final double stY = mStationaryYPos[1] - mLDSZeroPoint;
		final double mtY = mMovableYPos[1] - mLDMZeroPoint;
		
		// the inclination is the difference between lds and ldm
		final double lInc = stY - mtY;
		
		// the vertical angle calculation 
		double hangle = Math.atan2( (lInc + mLDSShaftOffset + mLDMShaftOffset),lSpan);

		final double hmax = Math.sqrt(Math.pow( (lInc + mLDSShaftOffset + mLDMShaftOffset), 2f) + Math.pow(lSpan, 2f));
		hangle = hangle + Math.acos( (mLDSShaftOffset + mLDMShaftOffset )/ hmax) - FloatMath.HALF_PI;

		// The measured vertical angle is the negated tilt. The live path applies -cos(roll) to
		// that same tilt.
		mMeasuredData.verticalAngle = -hangle;
		
		// the vertical offset (axis 1 in calculation sheet)
		m = mLDMShaftOffset / Math.cos(mMeasuredData.verticalAngle) - mLDMShaftOffset;
		s = mLDSShaftOffset / Math.cos(mMeasuredData.verticalAngle) - mLDSShaftOffset;
		// The vertical thermal offset is added here, inside the expression. For that reason it is
		// left out of the += block below, and adding it there too would count it twice.
		mMeasuredData.verticalOffset = ((mStationaryYPos[1] - m - mLDSZeroPoint) * mLDMCenterOffset + (mMovableYPos[1] + s - mLDMZeroPoint) * mLDSCenterOffset) / lSpan + mThermalGrowthVerticalOffset;
		
		// add the calculated thermal growth to the calculated offset
		mMeasuredData.horizontalAngle += mThermalGrowthHorizontalAngle;
		mMeasuredData.horizontalOffset += mThermalGrowthHorizontalOffset;
		mMeasuredData.verticalAngle += mThermalGrowthVerticalAngle;
		
		// set end values
		mMeasuredData.horizontalRatio = mMeasuredData.horizontalAngle;
		mMeasuredData.verticalRatio = mMeasuredData.verticalAngle;
		mMeasuredData.frontFootMove = mMeasuredData.horizontalRatio * mFrontFootCenterOffset + mMeasuredData.horizontalOffset;
		mMeasuredData.backFootMove = mMeasuredData.horizontalRatio * mBackFootCenterOffset + mMeasuredData.horizontalOffset;
		mMeasuredData.frontFootShims = mMeasuredData.verticalRatio * mFrontFootCenterOffset + mMeasuredData.verticalOffset;
		mMeasuredData.backFootShims = mMeasuredData.verticalRatio * mBackFootCenterOffset + mMeasuredData.verticalOffset;
			
		// Note: live data is the same as the measurement data
		mLiveData.horizontalOffset = mMeasuredData.horizontalOffset;
		mLiveData.verticalOffset = mMeasuredData.verticalOffset;
		mLiveData.horizontalAngle = mMeasuredData.horizontalAngle;
		mLiveData.verticalAngle = mMeasuredData.verticalAngle;
		mLiveData.frontFootMove = mMeasuredData.frontFootMove;
		mLiveData.backFootMove = mMeasuredData.backFootMove;
		mLiveData.frontFootShims = mMeasuredData.frontFootShims;
		mLiveData.backFootShims = mMeasuredData.backFootShims;
	}
	
	/** Sets the correction values caused by the thermal growth
	 * 
	 * @param targetHorizontalAngle the horizontal angle in rad
	 * @param targetHorizontalOffset the horizontal offset in m
	 * @param targetVerticalAngle the vertical angle in rad
	 * @param targetVerticalOffset the vertical offset in m
	 */
	public void setTargetValues(final double targetHorizontalAngle,
	        								final double targetHorizontalOffset,
	        								final double targetVerticalAngle,
	        								final double targetVerticalOffset)
	        {
	  Log.v(TAG, "setTargetValues() targetHorizontalAngle: " + 
			  targetHorizontalAngle + 
			  " targetHorizontalOffset: " + 
			  targetHorizontalOffset + 
			  " targetVerticalAngle: " + 
			  targetVerticalAngle + 
			  " targetVerticalOffset: " + 
			  targetVerticalOffset );
	  
	  // Target values are stored negated, so the later additions move the results toward the
	  // target. setThermalGrowthValues stores values without negating them, so the two setters use
	  // opposite signs.
	  mThermalGrowthHorizontalAngle = -targetHorizontalAngle;
	  mThermalGrowthHorizontalOffset = -targetHorizontalOffset;
	  mThermalGrowthVerticalAngle = -targetVerticalAngle;
	  mThermalGrowthVerticalOffset = -targetVerticalOffset;
	} 
	
	/**
	 * @return the mLDMShaftOffset
	 */
	public double getLDMShaftOffset() {
		return mLDMShaftOffset;
	}

	/**
	 * @param mLDMShaftOffset the mLDMShaftOffset to set
	 */
	public void setLDMShaftOffset(double mLDMShaftOffset) {
		// The new shaft offset takes effect at the next calculation. Zero points that were already
		// computed are not recalculated.
		this.mLDMShaftOffset = mLDMShaftOffset;
	}

	/**
	 * @return the mLDSShaftOffset
	 */
	public double getLDSShaftOffset() {
		return mLDSShaftOffset;
	}

	/**
	 * @param mLDSShaftOffset the mLDSShaftOffset to set
	 */
	public void setLDSShaftOffset(double mLDSShaftOffset) {
		this.mLDSShaftOffset = mLDSShaftOffset;
	}
	
	/**
	 * Sets all thermal growth values directly.
	 */
	@Deprecated
	public void setThermalGrowthValues(double horizontalAngle, double horizontalOffset, double verticalAngle, double verticalOffset) {
	  // This writes the raw values without negation, unlike setTargetValues.
	  mThermalGrowthHorizontalAngle = horizontalAngle;
	  mThermalGrowthHorizontalOffset = horizontalOffset;
	  mThermalGrowthVerticalAngle = verticalAngle;
	  mThermalGrowthVerticalOffset = verticalOffset;
	}
	
	/**
	 * @return the mThermalGrowthHorizontalAngle
	 */
	@Deprecated
	public double getThermalGrowthHorizontalAngle() {
		return mThermalGrowthHorizontalAngle;
	}

	/**
	 * @param mThermalGrowthHorizontalAngle the mThermalGrowthHorizontalAngle to set
	 */
	@Deprecated
	public void setThermalGrowthHorizontalAngle(double mThermalGrowthHorizontalAngle) {
		this.mThermalGrowthHorizontalAngle = mThermalGrowthHorizontalAngle;
	}

	/**
	 * @return the mThermalGrowthHorizontalOffset
	 */
	@Deprecated
	public double getThermalGrowthHorizontalOffset() {
		return mThermalGrowthHorizontalOffset;
	}

	/**
	 * @param mThermalGrowthHorizontalOffset the mThermalGrowthHorizontalOffset to set
	 */
	@Deprecated
	public void setThermalGrowthHorizontalOffset(double mThermalGrowthHorizontalOffset) {
		this.mThermalGrowthHorizontalOffset = mThermalGrowthHorizontalOffset;
	}

	/**
	 * @return the mThermalGrowthVerticalAngle
	 */
	@Deprecated
	public double getThermalGrowthVerticalAngle() {
		return mThermalGrowthVerticalAngle;
	}

	/**
	 * @param mThermalGrowthVerticalAngle the mThermalGrowthVerticalAngle to set
	 */
	@Deprecated
	public void setThermalGrowthVerticalAngle(double mThermalGrowthVerticalAngle) {
		this.mThermalGrowthVerticalAngle = mThermalGrowthVerticalAngle;
	}

	/**
	 * @return the mThermalGrowthVerticalOffset
	 */
	@Deprecated
	public double getThermalGrowthVerticalOffset() {
		return mThermalGrowthVerticalOffset;
	}

	/**
	 * @param mThermalGrowthVerticalOffset the mThermalGrowthVerticalOffset to set
	 */
	@Deprecated
	public void setThermalGrowthVerticalOffset(double mThermalGrowthVerticalOffset) {
		this.mThermalGrowthVerticalOffset = mThermalGrowthVerticalOffset;
	}
}
