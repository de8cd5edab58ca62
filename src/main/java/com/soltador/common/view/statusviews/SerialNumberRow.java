/*
 * Shows a status row with the serial numbers of the S unit and the M unit. The sensor state set
 * through setSensorState decides, together with the unit's own connection state, whether
 * setSerialUnitS and setSerialUnitM store the real serial or the KeyNotSet text. Each of them then
 * redraws its half. setSensorState only redraws the stored strings and does not look at any unit.
 * So after a state change, the serial setters must be called again for the text to follow. All
 * these calls touch the views and must come after onViewCreated.
 */
package com.soltador.common.view.statusviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;

public class SerialNumberRow extends FontHandlingFragment {

	public static final String TAG = SerialNumberRow.class.getSimpleName();

	private TextView mSerialViewS;
	private TextView mSerialViewM;

	/**
	 * Text currently shown for each unit. It is null until a serial setter assigns it, and setText
	 * then shows an empty view.
	 */
	private String mSerialS;
	private String mSerialM;

	/**
	 * Read by both serial setters. With a Demo unit, the switch on this field throws if it is
	 * still null, so setSensorState must be called first.
	 */
	private SensorState mSensorState;

	public interface OnSerialNumberRowChangedListener {
		void onRowClicked(SerialNumberRow row);
	}

	private OnSerialNumberRowChangedListener mOnSerialNumberRowChangedListener;

	public void setListener(OnSerialNumberRowChangedListener listener) {
		mOnSerialNumberRowChangedListener = listener;
	}

	public SerialNumberRow() {}

	public static SerialNumberRow newInstance() {
		Bundle args = new Bundle();

		SerialNumberRow tmp = new SerialNumberRow();
		tmp.setArguments(args);
		return tmp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.serial_number_row, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// forward row clicks to the listener
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mOnSerialNumberRowChangedListener!=null) {
					mOnSerialNumberRowChangedListener.onRowClicked(SerialNumberRow.this);
				}
			}
		});

		setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

		mSerialViewS = (TextView)setFont(view.findViewById(R.id.serial_s), FontHelper.FontStyle.LIGHT);
		mSerialViewM = (TextView)setFont(view.findViewById(R.id.serial_m), FontHelper.FontStyle.LIGHT);
	}

	private void updateS() {
		mSerialViewS.setText(mSerialS);
	}
	private void updateM() {
		mSerialViewM.setText(mSerialM);
	}
	
	/**
	 * Re-renders the stored serial strings. It does not recompute them from any unit.
	 */
	public void setSensorState(final SensorState newState) {
		if(newState != mSensorState) {
			mSensorState = newState;
			updateS();
			updateM();
		}
	}
	
	/**
	 * A Demo unit shows its serial only in the CONNECTED state. IDLE, DISCONNECTING, SCANNING and
	 * CONNECTING show KeyNotSet, and any other state keeps the previous text. Any other non-null
	 * unit is cast to BleMeasuringUnit, so it must be one. Its serial is shown when either the
	 * sensor state or the unit's own state is CONNECTED, and otherwise KeyNotSet is shown. With a
	 * null unit, the text is left unchanged but still redrawn.
	 */
	public void setSerialUnitS(final MeasuringUnit mu) { 

		if(mu instanceof Demo) 
		{
			switch(mSensorState) {
				
				case IDLE:
				case DISCONNECTING:
					mSerialS = getString(R.string.KeyNotSet);
				break;
				case CONNECTED: 
					Demo demo = (Demo)mu;
					mSerialS = demo.getSerialNo();
				break; 
				case SCANNING:
				case CONNECTING:
					mSerialS = getString(R.string.KeyNotSet);
				break;
				default:
				break;
			}			
			
		}
		else { // Real units
			if(mu != null){ // check null before cast
				BleMeasuringUnit tmp = (BleMeasuringUnit)mu;

				// check for real sensor state or state of the unit itself for disconnections
				if(mSensorState == SensorState.CONNECTED || tmp.getState() == BleMeasuringUnit.State.CONNECTED) {
					mSerialS = tmp.getSerialNo();				
				}
				else if(tmp.getState()==BleMeasuringUnit.State.CONNECTING) {
					mSerialS = getString(R.string.KeyNotSet);
				}
				else {
					mSerialS = getString(R.string.KeyNotSet);
				}
			}
		}
		updateS();
	}

	/**
	 * Mirrors setSerialUnitS for the M unit and writes mSerialM with exactly the same rules.
	 */
	public void setSerialUnitM(final MeasuringUnit mu) {
		
		if(mu instanceof Demo){ 
		
			switch(mSensorState) {
				
				case IDLE:
				case DISCONNECTING:
					mSerialM = getString(R.string.KeyNotSet);
				break;
				case CONNECTED: 
					Demo demo = (Demo)mu;
					mSerialM = demo.getSerialNo();
				break;
				case SCANNING:
				case CONNECTING: 
					mSerialM = getString(R.string.KeyNotSet);
				break;
				default:
				break;
			}			
			
		}
		else {// Real units
			if(mu != null){ // check null before cast
				BleMeasuringUnit tmp = (BleMeasuringUnit)mu;

				// check for real sensor state or state of the unit itself for disconnections
				if(mSensorState==SensorState.CONNECTED || tmp.getState()==BleMeasuringUnit.State.CONNECTED) {
					mSerialM = tmp.getSerialNo();
				}
				else if(tmp.getState()==BleMeasuringUnit.State.CONNECTING) {
					mSerialM = getString(R.string.KeyNotSet);
				}
				else {
					mSerialM = getString(R.string.KeyNotSet);
				}
			}
		}
		updateM();
	}
}
