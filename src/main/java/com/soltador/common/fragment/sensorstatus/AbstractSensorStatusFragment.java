package com.soltador.common.fragment.sensorstatus;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soltador.common.R;
import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.SensorState;
import com.soltador.common.view.statusviews.DetectorLevelRow;
import com.soltador.common.view.statusviews.RotationAngleRow;
import com.soltador.common.view.statusviews.SelectHardwareRow;
import com.soltador.common.view.statusviews.SerialNumberRow;
import com.soltador.common.view.statusviews.Tksa71CertificationRow;

/**
 * Dialog with the state of both measuring units: connection, serial numbers, laser positions,
 * rolls, battery levels and the current setup warning. It is a listener of the measurement's
 * helpers, the shaft warning and the service's battery events, which may call it from any thread
 * and before it is shown; it keeps the latest values and shows them on the UI thread while it is
 * added. The host must be a {@link SensorStatusFragmentListener}; it is told when the dialog
 * closes if it is a {@link DialogInterface.OnDismissListener}.
 */
public abstract class AbstractSensorStatusFragment extends DialogFragment implements IDeviceRotationListener, IDeviceDistanceListener,
		ShaftWarning.ShaftWarningListener {

	public static final String TAG = AbstractSensorStatusFragment.class.getSimpleName();

	/**
	 * The listener calls may come from any thread; the views are touched only through this
	 * main-thread handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final BatteryStub mBatteryStub = new BatteryStub();

	/**
	 * The volatile fields are written on the callers' threads and read on the UI thread in
	 * updateViews.
	 */
	private volatile SensorState mSensorState;

	private volatile boolean mServiceConnected;

	/**
	 * NaN marks a roll or position not reported yet; -1 does the same for the battery levels.
	 */
	private volatile float mRollS = Float.NaN;
	private volatile float mRollM = Float.NaN;

	private volatile double mDistanceS = Double.NaN;
	private volatile double mDistanceM = Double.NaN;

	private volatile int mBatteryS = -1;
	private volatile int mBatteryM = -1;

	private volatile boolean mUpdatePosted;

	private TextView mConnectionView;
	private TextView mWarningView;
	private TextView mWarningDescriptionView;

	private SerialNumberRow mSerialNumberRow;
	private DetectorLevelRow mDetectorLevelRow;
	private RotationAngleRow mRotationAngleRow;
	private SelectHardwareRow mSelectHardwareRow;
	private Tksa71CertificationRow mCertificationRow;

	private final Runnable mUpdateTask = new Runnable() {
		@Override
		public void run() {
			// Cleared before the update, so a value arriving during updateViews posts another run
			// instead of being lost.
			mUpdatePosted = false;
			updateViews();
		}
	};

	/**
	 * @return the dialog's layout: it holds the TextViews {@code connection_status},
	 * {@code warning_text}, {@code warning_description}, the row container {@code status_rows} and
	 * the {@code close_button}
	 */
	protected abstract int getLayout();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayout(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getDialog() != null) {
			getDialog().setTitle(R.string.SensorStatusTitleKey);
		}
		mConnectionView = (TextView) view.findViewById(R.id.connection_status);
		mWarningView = (TextView) view.findViewById(R.id.warning_text);
		mWarningDescriptionView = (TextView) view.findViewById(R.id.warning_description);
		view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final FragmentManager fm = getChildFragmentManager();
		// After recreation the child manager already holds the rows, so the existing ones are
		// reused instead of being added twice.
		mSerialNumberRow = (SerialNumberRow) addRow(fm, SerialNumberRow.TAG, SerialNumberRow.newInstance());
		mDetectorLevelRow = (DetectorLevelRow) addRow(fm, DetectorLevelRow.TAG, DetectorLevelRow.newInstance());
		mRotationAngleRow = (RotationAngleRow) addRow(fm, RotationAngleRow.TAG, RotationAngleRow.newInstance());
		mSelectHardwareRow = (SelectHardwareRow) addRow(fm, SelectHardwareRow.TAG, SelectHardwareRow.newInstance());
		mCertificationRow = (Tksa71CertificationRow) addRow(fm, Tksa71CertificationRow.TAG, new Tksa71CertificationRow());

		// The serial numbers lead to the units' information, the battery row to the selection of
		// the units.
		mSerialNumberRow.setListener(new SerialNumberRow.OnSerialNumberRowChangedListener() {
			@Override
			public void onRowClicked(SerialNumberRow row) {
				getStatusListener().requestShowInformation(row.getView());
			}
		});
		mSelectHardwareRow.setListener(new SelectHardwareRow.OnSetupHardwareRowChangedListener() {
			@Override
			public void onRowClicked(SelectHardwareRow row) {
				getStatusListener().requestSelectHardware(row.getView());
			}
		});
	}

	private Fragment addRow(FragmentManager fm, String tag, Fragment row) {
		final Fragment existing = fm.findFragmentByTag(tag);
		if (existing != null) {
			return existing;
		}
		// commit runs later, so the row has no view yet; updateViews checks each row's view for
		// that reason.
		fm.beginTransaction().add(R.id.status_rows, row, tag).commit();
		return row;
	}

	/**
	 * The dialog takes the screen's width, and the height its rows need: they are added after its
	 * first layout.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		postUpdate();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The host hears of the dismiss only after the dialog's own handling.
		if (getActivity() instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
		}
	}

	public void setSensorState(SensorState sensorState) {
		mSensorState = sensorState;
		postUpdate();
	}

	public void onSensorServiceConnected(boolean connected) {
		mServiceConnected = connected;
		postUpdate();
	}

	/**
	 * The host registers this stub with the service; its calls may come on a binder thread.
	 */
	public IBatteryListener.Stub getBatteryStub() {
		return mBatteryStub;
	}

	/**
	 * Only the feedback values are shown; measurement values are ignored.
	 */
	@Override
	public void onRotationMeasurementValue(DeviceType type, float roll, float pitch) {
	}

	@Override
	public void onRotationFeedbackValue(DeviceType type, float roll, float tilt) {
		// Any type other than STATIONARY counts as the movable unit.
		if (type == DeviceType.STATIONARY) {
			mRollS = roll;
		} else {
			mRollM = roll;
		}
		postUpdate();
	}

	@Override
	public void onDistanceMeasurementValue(DeviceType type, double value) {
	}

	@Override
	public void onDistanceFeedbackValue(DeviceType type, double value) {
		if (type == DeviceType.STATIONARY) {
			mDistanceS = value;
		} else {
			mDistanceM = value;
		}
		postUpdate();
	}

	@Override
	public void onMeasurementComplete() {
	}

	@Override
	public void onWarning(ShaftWarning.State currentWarning, ShaftWarning.State stationaryWarning, ShaftWarning.State movableWarning) {
		// The arguments are ignored; updateViews reads the current warning from the host.
		postUpdate();
	}

	/**
	 * Shows the latest values once on the UI thread, however many arrive before it runs.
	 */
	private void postUpdate() {
		// Nothing is posted while the fragment is not added; onResume posts once, so values stored
		// meanwhile show then.
		if (isAdded() && !mUpdatePosted) {
			mUpdatePosted = true;
			mHandler.post(mUpdateTask);
		}
	}

	private void updateViews() {
		// A posted update may run after the fragment was removed or its view destroyed.
		if (!isAdded() || getView() == null) {
			return;
		}
		final SensorStatusFragmentListener host = getStatusListener();
		final SensorState state = mSensorState;

		// Without the service connection any stored state shows as not connected.
		if (!mServiceConnected || state == null) {
			mConnectionView.setText(R.string.SensorStatusNotConnectedKey);
		} else if (state == SensorState.CONNECTED) {
			mConnectionView.setText(R.string.SensorStatusConnectedKey);
		} else if (state == SensorState.CONNECTING) {
			mConnectionView.setText(R.string.SensorStatusConnectingKey);
		} else {
			mConnectionView.setText(R.string.SensorStatusNotConnectedKey);
		}

		// ShaftWarning keeps its last text once the state is over: as on the measurement's status
		// button, only a warning state shows it.
		final ShaftWarning warning = host.getShaftWarning();
		if (warning != null && warning.getWarningText() != null && isWarning(warning.getWarningState())) {
			mWarningView.setText(warning.getWarningText());
			mWarningDescriptionView.setText(warning.getWarningDescription());
		} else {
			mWarningView.setText(R.string.SetupOKSensorStatusKey);
			mWarningDescriptionView.setText(null);
		}

		// The rows draw only once their views exist; the serial numbers need the state first.
		if (mSerialNumberRow.getView() != null && state != null) {
			mSerialNumberRow.setSensorState(state);
			mSerialNumberRow.setSerialUnitS(host.getUnitS());
			mSerialNumberRow.setSerialUnitM(host.getUnitM());
		}
		if (mDetectorLevelRow.getView() != null) {
			// The state may be null here; the row gets it anyway.
			mDetectorLevelRow.setSensorState(state);
			mDetectorLevelRow.setDistanceS(mDistanceS);
			mDetectorLevelRow.setDistanceM(mDistanceM);
		}
		if (mRotationAngleRow.getView() != null) {
			mRotationAngleRow.setSensorState(state);
			mRotationAngleRow.setRollS(mRollS);
			mRotationAngleRow.setRollM(mRollM);
		}
		if (mSelectHardwareRow.getView() != null) {
			// A level not reported yet is not shown.
			if (mBatteryS >= 0) {
				mSelectHardwareRow.setLevelS(mBatteryS);
			}
			if (mBatteryM >= 0) {
				mSelectHardwareRow.setLevelM(mBatteryM);
			}
		}
		if (mCertificationRow.getView() != null) {
			mCertificationRow.setCertificationDates(host.getUnitS(), host.getUnitM());
		}
	}

	private static boolean isWarning(ShaftWarning.State state) {
		// NONE, DEFAULT and END are not warnings, so they show the setup-OK text.
		return state != ShaftWarning.State.STATE_NONE && state != ShaftWarning.State.STATE_DEFAULT
				&& state != ShaftWarning.State.STATE_END;
	}

	private SensorStatusFragmentListener getStatusListener() {
		// Throws ClassCastException when the host does not implement the interface.
		return (SensorStatusFragmentListener) getActivity();
	}

	/**
	 * Keeps the battery levels the service reports for each unit.
	 */
	private class BatteryStub extends IBatteryListener.Stub {

		@Override
		public void onBatteryLevel(DeviceType deviceType, int batteryLevel) {
			if (deviceType == DeviceType.STATIONARY) {
				// Any type other than STATIONARY counts as the movable unit.
				mBatteryS = batteryLevel;
			} else {
				mBatteryM = batteryLevel;
			}
			postUpdate();
		}

		@Override
		public void onChargingStatus(DeviceType deviceType, boolean charging) {
		}
	}
}
