/*
 * Shows a status row with two detector readings, one for the S unit and one for the M unit, each
 * as a formatted text value and as a DetectorLevelView gauge. When the view is created, it reads a
 * precision preference, scales it for non-metric units, labels the title with the active length
 * unit, and sets up both gauges with no reading (NaN). After that, callers push distances through
 * setDistanceS and setDistanceM, and each setter redraws only its own half. Both setters and
 * setSensorState touch the views, so they must only be called after onViewCreated. A click
 * anywhere on the row is passed to the registered listener.
 */
package com.soltador.common.view.statusviews;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorState;
import com.soltador.common.view.DetectorLevelView;
import com.soltador.utilities.ValueFormatter;

public class DetectorLevelRow extends FontHandlingFragment {

	public static final String TAG = DetectorLevelRow.class.getSimpleName();
	/**
	 * Limit on the absolute distance: at or above it, updateS and updateM show a warning icon. The
	 * same value is also handed to both gauges.
	 */
	private static final double WARNING_THRESHOLD = 0.002;
	
	private DetectorLevelView mDetectorLevelS;
	private DetectorLevelView mDetectorLevelM;
	private TextView mDetectorViewS;
	private TextView mDetectorViewM;
	
	/**
	 * Both distances start at 0.0. A first call to a setter with 0.0 is therefore skipped, and the
	 * gauges keep the NaN they were given at setup.
	 */
	private double mDistanceS;
	private double mDistanceM;
	private SensorState mSensorState;
	private ValueFormatter mValueFormatter;
	private OnDetectorLevelRowChangedListener mListener;
	
	public interface OnDetectorLevelRowChangedListener {
		void onRowClicked(DetectorLevelRow row);
	}
	
	public void setListener(final OnDetectorLevelRowChangedListener listener) {
		mListener = listener;
	}
	
    public DetectorLevelRow() {}

    public static DetectorLevelRow newInstance() {
        Bundle args = new Bundle();

        DetectorLevelRow tmp = new DetectorLevelRow();
        tmp.setArguments(args);
        return tmp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mValueFormatter = ValueFormatter.getInstance(getActivity());
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.detector_level_row, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final float PRECISION = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("precision", 1e-05F);
		// Turns SYSTEM_DEFAULT into a concrete unit, so the precision and the gauge multiplication
		// factor depend on the unit actually shown.
		ValueFormatter.DisplayUnit curDisplayUnit = mValueFormatter.resolveSystemDefaultUnit(mValueFormatter.getDisplayUnit());
		
		final float PRECISION_LOCAL;
		// Only the resolved METRIC unit keeps the stored precision. Every other unit divides it by
		// 4, so the default 1e-05 becomes 2.5e-06.
		if(curDisplayUnit==ValueFormatter.DisplayUnit.METRIC) {
			PRECISION_LOCAL = PRECISION;
		}
		else {
			/*
			 * Here PRECISION is  x [defined in SI] 
			 * --> PRECISION * 1000 [mm = 1%%] 
			 * --> PRECISION * 4000 [mils = 1%%]
			 * --> (PRECISION / 4) * 1000 * 4 [mils = 1%%]
			 */
			PRECISION_LOCAL = PRECISION / 4.0f;
		}
		
		// forward row clicks to the listener
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null) {
					mListener.onRowClicked(DetectorLevelRow.this);
				}
			}
		});
	
		TextView titleView = (TextView)setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
		
		// Picks the unit name for the title from the unresolved display unit. It is mm by default,
		// mils for IMPERIAL_MILS or for SYSTEM_DEFAULT in a locale that is not metric by default,
		// and thou for IMPERIAL_THOU.
		int unit_res = R.string.MmKey;
		final ValueFormatter.DisplayUnit displayUnit = this.mValueFormatter.getDisplayUnit();
		if(displayUnit==ValueFormatter.DisplayUnit.SYSTEM_DEFAULT && !ValueFormatter.isMetricDefaultForThisLocale()) {
			unit_res = R.string.MilsKey;
		}
		else if(displayUnit==ValueFormatter.DisplayUnit.IMPERIAL_MILS) {
			unit_res = R.string.MilsKey;
		}
		else if(displayUnit==ValueFormatter.DisplayUnit.IMPERIAL_THOU) {
			unit_res = R.string.ThouKey;
		}
		titleView.setText(getString(R.string.VerifySetupDetectorKey, getString(unit_res)));

		mDetectorViewS = (TextView)setFont(view.findViewById(R.id.detector_unit_s), FontHelper.FontStyle.LIGHT);
		mDetectorLevelS = (DetectorLevelView)view.findViewById(R.id.detector_s);
		mDetectorLevelS.setDeviceType(DeviceType.STATIONARY);		
		mDetectorLevelS.setPrecision(PRECISION_LOCAL);
		mDetectorLevelS.setThreshhold(WARNING_THRESHOLD);
		// Starts the gauge at NaN so it shows no reading until a distance arrives. The unit factor
		// comes from the resolved unit computed above.
		mDetectorLevelS.setDetectorValue(Double.NaN);
		mDetectorLevelS.setUnitMultiplicationFactor(mValueFormatter.getOffsetMultiplicationFactor(curDisplayUnit));
		mDetectorLevelS.setOffsetDetector(0.0);

		mDetectorViewM = (TextView)setFont(view.findViewById(R.id.detector_unit_m), FontHelper.FontStyle.LIGHT);
		mDetectorLevelM = (DetectorLevelView)view.findViewById(R.id.detector_m);
		mDetectorLevelM.setDeviceType(DeviceType.MOVABLE);
		mDetectorLevelM.setPrecision(PRECISION_LOCAL);
		mDetectorLevelM.setThreshhold(WARNING_THRESHOLD);
		mDetectorLevelM.setDetectorValue(Double.NaN);
		mDetectorLevelM.setUnitMultiplicationFactor(mValueFormatter.getOffsetMultiplicationFactor(curDisplayUnit));
		mDetectorLevelM.setOffsetDetector(0.0);
	}
	
	/**
	 * Redraws the S half from mDistanceS. The gauge gets the negated distance, while the M gauge
	 * gets its value as is. The icon is a stop sign for NaN and a warning when the magnitude
	 * reaches the threshold: 0.0025 gets a warning, -0.002 also gets one, and 0.001 gets no icon.
	 */
	private void updateS() {
		mDetectorViewS.setText(mValueFormatter.fromOffsetValue(mDistanceS, false));
		mDetectorLevelS.setDetectorValue(-mDistanceS);
		if(Double.isNaN(mDistanceS)){
			Drawable img = getActivity().getResources().getDrawable( R.drawable.stopsign_mini);
			mDetectorViewS.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
		}
		else if(Math.abs(mDistanceS)>=WARNING_THRESHOLD) {
			Drawable img = getActivity().getResources().getDrawable( R.drawable.warningsign_mini);
			mDetectorViewS.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
		}
		else
			mDetectorViewS.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
	}
	
	/**
	 * Same as updateS for the M half, except that the gauge receives the distance without
	 * negation.
	 */
	private void updateM() {
		mDetectorViewM.setText(mValueFormatter.fromOffsetValue(mDistanceM, false));
		mDetectorLevelM.setDetectorValue(mDistanceM);
		if(Double.isNaN(mDistanceM)) {
			Drawable img = getActivity().getResources().getDrawable( R.drawable.stopsign_mini);
			mDetectorViewM.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
		}
		else if(Math.abs(mDistanceM)>=WARNING_THRESHOLD){
			Drawable img = getActivity().getResources().getDrawable( R.drawable.warningsign_mini);
			mDetectorViewM.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
		}
		else 
			mDetectorViewM.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
	}
	
	/**
	 * The stored state is not read anywhere else in this class. A change of state only redraws
	 * both halves from the distances already stored.
	 */
	public void setSensorState(SensorState state) {
		if(state!=mSensorState) {
			mSensorState = state;
			updateS();
			updateM();
		}
	}
	
	public void setDistanceS(double distance) {
		// NaN never equals itself, so passing NaN always triggers a redraw, even when the stored
		// value is already NaN.
		if(distance!=mDistanceS) {
			mDistanceS = distance;
			updateS();
		}
	}
	
	public void setDistanceM(double distance) {
		if(distance!=mDistanceM) {
			mDistanceM = distance;
			updateM();
		}
	}

}
