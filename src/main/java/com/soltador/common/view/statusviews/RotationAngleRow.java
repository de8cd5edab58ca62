/*
 * Shows a status row with the roll of the S unit and the M unit as formatted degree text. The
 * setters store roll values in radians and redraw only their own half when the value changes.
 * setSensorState redraws both halves. Any redraw touches the TextViews, so these calls must come
 * after onViewCreated. Row clicks are passed to the listener.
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
import com.soltador.common.service.SensorState;
import com.soltador.utilities.ValueFormatter;

public class RotationAngleRow extends FontHandlingFragment {

	public static final String TAG = RotationAngleRow.class.getSimpleName();
	
	private TextView mRotationViewS;
	private TextView mRotationViewM;


	/**
	 * Roll angles in radians, since updateS and updateM pass them through Math.toDegrees. Both
	 * start at 0, so a first call with 0 does not redraw.
	 */
	private float mRollS;
	private float mRollM;
	private SensorState mSensorState;
	private ValueFormatter mValueFormatter;

	public interface OnRotationAngleRowChangedListener {
		void onRowClicked(RotationAngleRow row);
	}

	private OnRotationAngleRowChangedListener mOnRotationAngleRowChangedListener;

	public void setListener(OnRotationAngleRowChangedListener listener) {
		mOnRotationAngleRowChangedListener = listener;
	}

	public RotationAngleRow() {}

	public static RotationAngleRow newInstance() {
		Bundle args = new Bundle();

		RotationAngleRow tmp = new RotationAngleRow();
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
		return inflater.inflate(R.layout.rotation_angle_row, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// forward row clicks to the listener
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mOnRotationAngleRowChangedListener!=null)
					mOnRotationAngleRowChangedListener.onRowClicked(RotationAngleRow.this);
			}
		});

		setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
		mRotationViewS = (TextView)setFont(view.findViewById(R.id.rotation_unit_s), FontHelper.FontStyle.LIGHT);
		mRotationViewM = (TextView)setFont(view.findViewById(R.id.rotation_unit_m), FontHelper.FontStyle.LIGHT);
	}

	/**
	 * Converts the stored radians to degrees before formatting: 0.5 becomes about 28.65 degrees.
	 */
	private void updateS() {
		float degrees = (float)Math.toDegrees(mRollS);
		mRotationViewS.setText(mValueFormatter.fromRollValue(degrees, true));
	}
	
	private void updateM() {
		float degrees = (float)Math.toDegrees(mRollM);
		mRotationViewM.setText(mValueFormatter.fromRollValue(degrees, true));

	}

	/**
	 * The state is only remembered. A change redraws both halves from the stored rolls.
	 */
	public void setSensorState(SensorState state) {
		if(state!=mSensorState) {
			mSensorState = state;
			updateS();
			updateM();
		}
	}

	public void setRollS(float roll) {
		// Exact float comparison, so any tiny change causes a redraw. NaN always does, because it
		// never equals itself.
		if(roll!=mRollS) {
			mRollS = roll;
			updateS();
		}
	}

	public void setRollM(float roll) {
		if(roll!=mRollM) {
			mRollM = roll;
			updateM();
		}
	}
}
