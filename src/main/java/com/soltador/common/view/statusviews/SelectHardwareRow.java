/*
 * Shows a status row with the battery level of the S unit and the M unit. onViewCreated applies
 * fonts, keeps the two TextViews and passes row clicks to the listener. The two setters write the
 * level as text through a string resource. Because they touch the views directly, they must only
 * be called after onViewCreated.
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

public class SelectHardwareRow extends FontHandlingFragment {

	public static final String TAG = SelectHardwareRow.class.getSimpleName();

	private TextView mBatteryViewS;
	private TextView mBatteryViewM;

	/**
	 * Last levels passed to the setters, stored as given with no range check.
	 */
	private int mBatteryLevelS;
	private int mBatteryLevelM;

	public interface OnSetupHardwareRowChangedListener {
		void onRowClicked(SelectHardwareRow row);
	}

	private OnSetupHardwareRowChangedListener mOnSetupHardwareRowChangedListener;

	public void setListener(OnSetupHardwareRowChangedListener listener) {
		mOnSetupHardwareRowChangedListener = listener;
	}

	public SelectHardwareRow() {}

	public static SelectHardwareRow newInstance() {
		Bundle args = new Bundle();

		SelectHardwareRow tmp = new SelectHardwareRow();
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
		return inflater.inflate(R.layout.setup_hardware_row, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// forward row clicks to the listener
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click while no listener is set does nothing.
				if(mOnSetupHardwareRowChangedListener!=null)
					mOnSetupHardwareRowChangedListener.onRowClicked(SelectHardwareRow.this);
			}
		});

		// The title only gets the bold font. Its text comes from the layout.
		setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
		mBatteryViewS = (TextView)setFont(view.findViewById(R.id.battery_s), FontHelper.FontStyle.LIGHT);
		mBatteryViewM = (TextView)setFont(view.findViewById(R.id.battery_m), FontHelper.FontStyle.LIGHT);
	}

	/**
	 * Shows the battery level of the S unit in percent.
	 */
	public void setLevelS(final int level) {
		// Unlike the other rows, this setter has no change check, so every call rewrites the text.
		mBatteryLevelS = level;
		// Uses the level as the format argument of BatteryLevelKey. A value outside 0 to 100 is
		// shown as it is.
		mBatteryViewS.setText(getString(R.string.BatteryLevelKey, level));
	}

	/**
	 * Shows the battery level of the M unit in percent.
	 */
	public void setLevelM(final int level) {
		mBatteryLevelM = level;
		// Same formatting as for S, written to the M view.
		mBatteryViewM.setText(getString(R.string.BatteryLevelKey, level));
	}
}
