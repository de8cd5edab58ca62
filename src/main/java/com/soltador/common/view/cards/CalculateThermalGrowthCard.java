/*
 * Collects running and offline temperatures at four points, two heights, two materials and two
 * distances, then computes the growth at each point and two target values and shows the growth
 * figures on a card. User edits arrive through onValueChanged, which routes each one to an update
 * method; those methods end in valuesUpdated, which recomputes through updateFeetValues and sets
 * whether Calculate is enabled. Most inputs start at Double.MAX_VALUE or Materials.NONE to mean
 * "not entered yet". Host code reads results through the getters and pushes values in through the
 * set methods, which also write into the input views. A press of Calculate is only forwarded to
 * the registered listener.
 */
package com.soltador.common.view.cards;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper.FontStyle;
import com.soltador.common.helper.ListPopupWindowHelper;
import com.soltador.common.object.Materials;
import com.soltador.common.view.AutoAdjustingTextView;
import com.soltador.common.view.SKFEditText;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

/**
 * Registers itself as the listener of every SKFEditText it finds, so each field's changes come
 * back through onValueChanged.
 */
public class CalculateThermalGrowthCard extends FontHandlingFragment implements SKFEditText.ISKFEditText {
	public static final String TAG = CalculateThermalGrowthCard.class.getSimpleName();
	private ValueFormatter mValueFormatter;

	private SKFEditText mNdeSHighTempInput;
	private SKFEditText mDeSHighTempInput;
	private SKFEditText mDeMHighTempInput;
	private SKFEditText mNdeMHighTempInput;

	private SKFEditText mNdeSLowTempInput;
	private SKFEditText mDeSLowTempInput;
	private SKFEditText mDeMLowTempInput;
	private SKFEditText mNdeMLowTempInput;

	private SKFEditText mSHeightInput;
	private SKFEditText mSFeetInput;
	private SKFEditText mMHeightInput;
	private SKFEditText mSToMInput;

	private ButtonRectangle mCalculate;

	private OnCalculateThermalGrowthCardChangedListener mListener;

	/**
	 * Double.MAX_VALUE marks a temperature, height or distance that has not been entered;
	 * valuesUpdated tests for exactly this value to keep Calculate disabled.
	 */
	private double mNdeSHighTemp = Double.MAX_VALUE;
	private double mDeSHighTemp = Double.MAX_VALUE;
	private double mDeMHighTemp = Double.MAX_VALUE;
	private double mNdeMHighTemp = Double.MAX_VALUE;

	private double NdeSLowTemp = Double.MAX_VALUE;
	private double DeSLowTemp = Double.MAX_VALUE;
	private double DeMLowTemp = Double.MAX_VALUE;
	private double NdeMLowTemp = Double.MAX_VALUE;

	private double sHeight = Double.MAX_VALUE;
	private double mHeight = Double.MAX_VALUE;
	private double sFeet = Double.MAX_VALUE;
	private double sToM = Double.MAX_VALUE;
	/**
	 * Unlike the other inputs this starts at 0 and has no input field here; it is only changed
	 * through setMFeet, so until then NdeMTargetValue is computed as if it were 0.
	 */
	private double mFeet;

	/**
	 * Recomputed on each updateFeetValues call and only read through the getters; both start at 0
	 * until the first recomputation.
	 */
	private double DeMTargetValue;
	private double NdeMTargetValue;

	/**
	 * Materials.NONE counts as "no material chosen" in valuesUpdated, and its string resource is
	 * what the selector shows initially.
	 */
	private Materials sMaterial = Materials.NONE;
	private Materials mMaterial = Materials.NONE;

	private ListPopupWindow sMaterialPopup;
	private ListPopupWindow mMaterialPopup;
	private AutoAdjustingTextView sMaterialText;
	private AutoAdjustingTextView mMaterialText;

	private MaterialAdapter mMaterialAdapter;

	/**
	 * Growth at each point, recomputed in updateFeetValues from height, material factor and
	 * temperature difference.
	 */
	private double NdeS = Double.MAX_VALUE;
	private double DeS = Double.MAX_VALUE;
	private double DeM = Double.MAX_VALUE;
	private double NdeM = Double.MAX_VALUE;

	private TextView mNdeSText;
	private TextView mDeSText;
	private TextView mDeMText;
	private TextView mNdeMText;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mValueFormatter = ValueFormatter.getInstance(getActivity());
		// Copies every enum constant except the first into the popup list, so the list is one
		// shorter than Materials.values(); the item click handlers add 1 to a list position to map
		// it back to the enum.
		Materials[] materials = new Materials[Materials.values().length - 1];
		for (int i = 1; i < Materials.values().length; i++) {
			materials[i - 1] = Materials.values()[i];
		}
		mMaterialAdapter = new MaterialAdapter(getActivity(), materials);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calculate_thermal_growth_card, container, false);
	}

	@Override
	public void onViewCreated(final View container, final Bundle savedInstanceState) {
		super.onViewCreated(container, savedInstanceState);
		setFont(container.findViewById(R.id.title), FontStyle.BOLD);
		TextView runningTemp = (TextView) setFont(container.findViewById(R.id.running_temp), FontStyle.LIGHT);
		runningTemp.setText(getString(R.string.ThermalGrowthRunningTemperatureKey, mValueFormatter.getTemperatureUnit()));
		mNdeSHighTempInput = (SKFEditText) container.findViewById(R.id.n_de_s_high_temp);
		mNdeSHighTempInput.registerListener(this);
		mDeSHighTempInput = (SKFEditText) container.findViewById(R.id.d_e_s_high_temp);
		mDeSHighTempInput.registerListener(this);
		mDeMHighTempInput = (SKFEditText) container.findViewById(R.id.d_e_m_high_temp);
		mDeMHighTempInput.registerListener(this);
		mNdeMHighTempInput = (SKFEditText) container.findViewById(R.id.n_de_m_high_temp);
		mNdeMHighTempInput.registerListener(this);

		TextView offlineTemp = (TextView) setFont(container.findViewById(R.id.offline_temp),
				FontStyle.LIGHT);
		offlineTemp.setText(getString(R.string.ThermalGrowthOffLineTemperatureKey,
				mValueFormatter.getTemperatureUnit()));

		mNdeSLowTempInput = (SKFEditText) container.findViewById(R.id.n_de_s_low_temp);
		mNdeSLowTempInput.registerListener(this);
		mDeSLowTempInput = (SKFEditText) container.findViewById(R.id.d_e_s_low_temp);
		mDeSLowTempInput.registerListener(this);
		mDeMLowTempInput = (SKFEditText) container.findViewById(R.id.d_e_m_low_temp);
		mDeMLowTempInput.registerListener(this);
		mNdeMLowTempInput = (SKFEditText) container.findViewById(R.id.n_de_m_low_temp);
		mNdeMLowTempInput.registerListener(this);

		sMaterialText = (AutoAdjustingTextView)setFont(container.findViewById(R.id.s_material),FontStyle.LIGHT);
		sMaterialText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				sMaterialPopup.show();
			}
		});
		// Shows the current material, which is NONE on first creation, so the selector starts with
		// that constant's text.
		sMaterialText.setText(sMaterial.getStringRes());
		sMaterialPopup = new ListPopupWindow(getActivity());
		sMaterialPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// List position 0 is Materials.values()[1], because the adapter was built without
				// the first constant; for example, position 2 selects values()[3].
				Materials selected = Materials.values()[position+1];
				updateSMaterial(selected);
				sMaterialPopup.dismiss();
			}
		});
		sMaterialPopup.setAdapter(mMaterialAdapter);
		sMaterialPopup.setAnchorView(sMaterialText);
		// Sizes the popup to the widest item the shared adapter measures, rather than to the
		// anchor's width.
		sMaterialPopup.setContentWidth(ListPopupWindowHelper.measureContentWidth(getActivity(), mMaterialAdapter));
		// Modal, so a touch outside closes the popup instead of reaching the views behind it.
		sMaterialPopup.setModal(true);
		// Keeps the soft keyboard hidden while the list is shown, even if a number field had
		// focus.
		sMaterialPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mMaterialText = (AutoAdjustingTextView)setFont(container.findViewById(R.id.m_material),FontStyle.LIGHT);
		mMaterialText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mMaterialPopup.show();
			}
		});
		mMaterialText.setText(mMaterial.getStringRes());
		mMaterialPopup = new ListPopupWindow(getActivity());
		mMaterialPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View result, final int position, final long id) {
				Materials selected = Materials.values()[position+1];
				updateMMaterial(selected);
				mMaterialPopup.dismiss();
			}
		});
		mMaterialPopup.setAdapter(mMaterialAdapter);
		mMaterialPopup.setAnchorView(mMaterialText);
		mMaterialPopup.setContentWidth(ListPopupWindowHelper.measureContentWidth(getActivity(), mMaterialAdapter));
		mMaterialPopup.setModal(true);
		mMaterialPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mSHeightInput = (SKFEditText) container.findViewById(R.id.s_height);
		mSHeightInput.registerListener(this);
		mMHeightInput = (SKFEditText) container.findViewById(R.id.m_height);
		mMHeightInput.registerListener(this);
		mSFeetInput = (SKFEditText) container.findViewById(R.id.s_feet);
		mSFeetInput.registerListener(this);
		mSToMInput = (SKFEditText) container.findViewById(R.id.s_to_m);
		mSToMInput.registerListener(this);

		mNdeSText = (TextView) setFont(container.findViewById(R.id.n_de_s), FontStyle.BOLD);
		mDeSText = (TextView) setFont(container.findViewById(R.id.d_e_s), FontStyle.BOLD);

		TextView feetValuesTitle = (TextView) setFont(container.findViewById(R.id.feet_values_title), FontStyle.LIGHT);

		feetValuesTitle.setText(getString(R.string.ThermalGrowthAtFeetKey, mValueFormatter.getOffsetUnit()));

		mDeMText = (TextView) setFont(container.findViewById(R.id.d_e_m), FontStyle.BOLD);
		mNdeMText = (TextView) setFont(container.findViewById(R.id.n_de_m), FontStyle.BOLD);

		mCalculate = (ButtonRectangle) setFont(container.findViewById(R.id.calculate_button), FontStyle.BOLD);
		// Starts disabled; only valuesUpdated turns it on once all checked inputs are usable.
		mCalculate.setRippleSpeed(60.0f);
		mCalculate.setEnabled(false);
		mCalculate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mListener != null) {
					mListener.onCalculatePressed();
				}
			}
		});
		setFont(container.findViewById(R.id.hint), FontStyle.LIGHT);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checks the inputs each time the card resumes, so the button state and the growth
		// texts match the stored fields before the user edits anything.
		valuesUpdated();
		mNdeSHighTempInput.requestFocus();
	}

	@Override
	public void onValueChanged(final SKFEditText editText, final String hint, final double value) {
		Log.v(TAG, "onValueChanged() " + hint + " " + value);
		// Matches the source field by comparing it with each stored input in turn; a field that
		// matches none of them changes nothing.
		if (mNdeSHighTempInput.equals(editText)) {
			updateNdeSHighTemp(value);
		} else if (mDeSHighTempInput.equals(editText)) {
			updateDeSHighTemp(value);
		} else if (mDeMHighTempInput.equals(editText)) {
			updateDeMHighTemp(value);
		} else if (mNdeMHighTempInput.equals(editText)) {
			updateNdeMHighTemp(value);
		} else if (mNdeSLowTempInput.equals(editText)) {
			updateNdeSLowTemp(value);
		} else if (mDeSLowTempInput.equals(editText)) {
			updateDeSLowTemp(value);
		} else if (mDeMLowTempInput.equals(editText)) {
			updateDeMLowTemp(value);
		} else if (mDeMLowTempInput.equals(editText)) {
			updateDeMLowTemp(value);
		} else if (mNdeMLowTempInput.equals(editText)) {
			updateNdeMLowTemp(value);
		} else if (mSHeightInput.equals(editText)) {
			updateSHeight(value);
		} else if (mMHeightInput.equals(editText)) {
			updateMHeight(value);
		}else if (mSFeetInput.equals(editText)) {
				updateSFeet(value);
		}else if (mSToMInput.equals(editText)) {
			updateStoM(value);
		}

	}

	@Override
	public void onFocusChanged(final SKFEditText editText, final boolean hasFocus) {

	}

	/**
	 * The listener is told first and the card then recomputes, so it receives this card with the
	 * new field value but before the growth and target values are refreshed.
	 */
	private void notifyChangeListenerAndValuesUpdated() {
		if (mListener != null) {
			mListener.onNewValues(this);
		}
		valuesUpdated();
	}

	/**
	 * An equal value is ignored, so entering the same number again neither notifies the listener
	 * nor recomputes; the same rule holds for each update method below.
	 */
	private void updateNdeSHighTemp(final double value) {
		Log.d(TAG, "updateNdeSHighTemp(" + value + ")");
		if (value != mNdeSHighTemp) {
			mNdeSHighTemp = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateDeSHighTemp(final double value) {
		Log.d(TAG, "updateDeSHighTemp(" + value + ")");
		if (value != mDeSHighTemp) {
			mDeSHighTemp = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateDeMHighTemp(final double value) {
		Log.d(TAG, "updateDeMHighTemp(" + value + ")");
		if (value != mDeMHighTemp) {
			mDeMHighTemp = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateNdeMHighTemp(final double value) {
		Log.d(TAG, "updateNdeMHighTemp(" + value + ")");
		if (value != mNdeMHighTemp) {
			mNdeMHighTemp = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateNdeSLowTemp(final double value) {
		Log.d(TAG, "updateNdeSLowTemp(" + value + ")");
		if (value != NdeSLowTemp) {
			NdeSLowTemp = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateDeSLowTemp(final double value) {
		Log.d(TAG, "updateDeSLowTemp(" + value + ")");
		if (value != DeSLowTemp) {
			DeSLowTemp = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateDeMLowTemp(final double value) {
		Log.d(TAG, "updateDeMLowTemp(" + value + ")");
		if (value != DeMLowTemp) {
			DeMLowTemp = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateNdeMLowTemp(final double value) {
		Log.d(TAG, "updateNdeMLowTemp(" + value + ")");
		if (value != NdeMLowTemp) {
			NdeMLowTemp = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	/**
	 * Called from the popup; it updates the label before notifying, so the shown text already
	 * matches the new material.
	 */
	private void updateSMaterial(final Materials value) {
		Log.d(TAG, "updateSMaterial(" + value.name() + ")");
		if (value != sMaterial) {
			sMaterial = value;
			sMaterialText.setText(sMaterial.getStringRes());
			notifyChangeListenerAndValuesUpdated();
		}
	}
	private void updateMMaterial(final Materials value) {
		Log.d(TAG, "updateSMaterial(" + value.name() + ")");
		if (value != mMaterial) {
			mMaterial = value;
			mMaterialText.setText(mMaterial.getStringRes());
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateSHeight(final double value) {
		Log.d(TAG, "updateSHeight(" + value + ")");
		if (value != sHeight) {
			sHeight = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateMHeight(final double value) {
		Log.d(TAG, "updateMHeight(" + value + ")");
		if (value != mHeight) {
			mHeight = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateSFeet(final double value) {
		Log.d(TAG, "updateSFeet(" + value + ")");
		if (value != sFeet) {
			sFeet = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	private void updateStoM(final double value) {
		Log.d(TAG, "updateStoM(" + value + ")");
		if (value != sToM) {
			sToM = value;
			notifyChangeListenerAndValuesUpdated();
		}
	}

	/**
	 * A temperature is usable whenever it differs from Double.MAX_VALUE, so zero and negative
	 * temperatures are accepted, while heights and distances must also be above zero.
	 */
	private void valuesUpdated() {
		boolean hightTempOK = true;
		if (mNdeSHighTemp == Double.MAX_VALUE || mDeSHighTemp == Double.MAX_VALUE || mDeMHighTemp == Double.MAX_VALUE || mNdeMHighTemp == Double.MAX_VALUE) {
			hightTempOK = false;
		}
		boolean lowTempOK = true;
		if (NdeSLowTemp == Double.MAX_VALUE || DeSLowTemp == Double.MAX_VALUE || DeMLowTemp == Double.MAX_VALUE || NdeMLowTemp == Double.MAX_VALUE) {
			lowTempOK = false;
		}
		boolean heightsOK = true;
		// A height of 0 or less disables Calculate; for example, sHeight = 0.4 with mHeight = 0
		// leaves the button off.
		if (sHeight == Double.MAX_VALUE || sHeight <= 0 || mHeight == Double.MAX_VALUE || mHeight <= 0L) {
			heightsOK = false;
		}
		boolean distanceOK = true;
		if (sFeet == Double.MAX_VALUE || sFeet <= 0 || sToM == Double.MAX_VALUE || sToM <= 0L) {
			distanceOK = false;
		}
		boolean materialsOK = true;
		// Both materials must be changed from NONE; choosing from the popup always gives a
		// constant other than the first.
		if (sMaterial == Materials.NONE || mMaterial == Materials.NONE) {
			materialsOK = false;
		}
		Log.v(TAG, "valuesUpdated() highTempOK: " + hightTempOK + " lowTempOK: " + lowTempOK + " heightsOK: " + heightsOK + " distanceOK: " + distanceOK + " materialsOK: " + materialsOK);
		// Runs before the button decision, so the growth texts are refreshed even when some inputs
		// are still unset.
		updateFeetValues();
		if (hightTempOK && lowTempOK && heightsOK && distanceOK && materialsOK) {
			mCalculate.setEnabled(true);
		} else {
			mCalculate.setEnabled(false);
		}
	}

	private void updateFeetValues() {
		// Growth is height times material factor times the temperature rise; for example, height
		// 0.5, factor 1.1e-5 and temperatures 60 and 20 give 0.5 * 1.1e-5 * 40 = 2.2e-4.
		NdeS = sHeight*sMaterial.getFactor()*(mNdeSHighTemp-NdeSLowTemp);
		DeS = sHeight*sMaterial.getFactor()*(mDeSHighTemp-DeSLowTemp);
		NdeM = mHeight*mMaterial.getFactor()*(mNdeMHighTemp-NdeMLowTemp);
		DeM = mHeight*mMaterial.getFactor()*(mDeMHighTemp-DeMLowTemp);

		// Slope along the S line between its two points; with DeS 0.30, NdeS 0.20 and sFeet 500 it
		// is 0.10 / 500 = 0.0002.
		double sAngle = (DeS-NdeS)/sFeet;

		// Extends the S slope by the distance sToM and subtracts the M growth there; with the
		// numbers above and sToM 200 this is 0.30 + 0.04 - DeM.
		DeMTargetValue = DeS+sAngle*sToM - DeM;
		// Same line extended a further mFeet, so with mFeet 300 the S side reaches 0.30 + 0.0002 *
		// 500 = 0.40 before NdeM is subtracted.
		NdeMTargetValue = DeS+sAngle*(sToM + mFeet) -NdeM;

		// The locals shadow the fields and hold the values multiplied by 1e3 for the log text
		// only; the texts set below still use the unscaled fields.
		if (Log.isEnabled()) {
			Double sToM = this.sToM*1e3;
			Double sFeet = this.sFeet*1e3;
			Double mFeet = this.mFeet*1e3;
			Double NdeS = this.NdeS*1e3;
			Double DeS = this.DeS*1e3;
			Double NdeM = this.NdeM*1e3;
			Double DeM = this.DeM*1e3;
			Double DeMTargetValue = this.DeMTargetValue*1e3;
			Double NdeMTargetValue = this.NdeMTargetValue*1e3;

			StringBuilder sb = new StringBuilder("{");
			sb.append("\n\tsToM: ").append(sToM).append(",");
			sb.append("\n\tsFeet: ").append(sFeet).append(",");
			sb.append("\n\tmFeet: ").append(mFeet).append(",");
			sb.append("\n\tNdeS: ").append(NdeS).append(",");
			sb.append("\n\tDeS: ").append(DeS).append(",");
			sb.append("\n\tNdeM: ").append(NdeM).append(",");
			sb.append("\n\tDeM: ").append(DeM).append(",");
			sb.append("\n\tsAngle: ").append(sAngle).append(",");
			sb.append("\n\tDeMTargetValue: ").append(DeMTargetValue).append(",");
			sb.append("\n\tNdeMTargetValue: ").append(NdeMTargetValue);
			sb.append("\n}");
			Log.e(TAG, sb.toString());
		}

		// The four growth values are formatted through the shared ValueFormatter as offsets; the
		// two target values are not shown on this card.
		mNdeSText.setText(mValueFormatter.fromOffsetValue(NdeS, false));
		mDeSText.setText(mValueFormatter.fromOffsetValue(DeS, false));

		mDeMText.setText(mValueFormatter.fromOffsetValue(DeM, false));
		mNdeMText.setText(mValueFormatter.fromOffsetValue(NdeM, false));
	}

	public void setListener(final OnCalculateThermalGrowthCardChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Unlike the other setters it only recomputes the growth and target values; it does not run
	 * valuesUpdated, so the Calculate button state is left as it was.
	 */
	public void setMFeet(final double value){
		if(value != mFeet){
			mFeet = value;
			updateFeetValues();
		}
	}

	public double getNdeSHighTemp() {
		return mNdeSHighTemp;
	}

	public double getDeSHighTemp() {
		return mDeSHighTemp;
	}

	public double getDeMHighTemp() {
		return mDeMHighTemp;
	}

	public double getNdeMHighTemp() {
		return mNdeMHighTemp;
	}

	public double getNdeSLowTemp() {
		return NdeSLowTemp;
	}

	public double getDeSLowTemp() {
		return DeSLowTemp;
	}

	public double getDeMLowTemp() {
		return DeMLowTemp;
	}

	public double getNdeMLowTemp() {
		return NdeMLowTemp;
	}

	public double getSHeight() {
		return sHeight;
	}

	public double getMHeight() {
		return mHeight;
	}

	public double getSFeet() {
		return sFeet;
	}

	public double getStoM() {
		return sToM;
	}

	public double getDeMTargetValue() {
		return DeMTargetValue;
	}

	public double getNdeMTargetValue() {
		return NdeMTargetValue;
	}

	/**
	 * For programmatic input: the value is also written into the input view, and the change
	 * listener is not notified. It needs the views from onViewCreated, as the input field is null
	 * before that; the same holds for the setters below.
	 */
	public void setNdeSHighTemp(final double value) {
		Log.d(TAG, "setNdeSHighTemp(" + value + ")");
		if (mNdeSHighTemp != value) {
			mNdeSHighTemp = value;
			mNdeSHighTempInput.setValue(mNdeSHighTemp);
			valuesUpdated();
		}
	}

	public void setDeSHighTemp(final double value) {
		Log.v(TAG, "setDeSHighTemp(" + value + ")");
		if (mDeSHighTemp != value) {
			mDeSHighTemp = value;
			mDeSHighTempInput.setValue(mDeSHighTemp);
			valuesUpdated();
		}
	}

	public void setDeMHighTemp(final double value) {
		Log.v(TAG, "setDeMHighTemp(" + value + ")");
		if (mDeMHighTemp != value) {
			mDeMHighTemp = value;
			mDeMHighTempInput.setValue(mDeMHighTemp);
			valuesUpdated();
		}
	}

	public void setNdeMHighTemp(final double value) {
		Log.v(TAG, "setNdeMHighTemp(" + value + ")");
		if (mNdeMHighTemp != value) {
			mNdeMHighTemp = value;
			mNdeMHighTempInput.setValue(mNdeMHighTemp);
			valuesUpdated();
		}
	}

	public void setNdeSLowTemp(final double temp) {
		Log.v(TAG, "setNdeSLowTemp(" + temp + ")");
		if (NdeSLowTemp != temp) {
			NdeSLowTemp = temp;
			mNdeSLowTempInput.setValue(NdeSLowTemp);
			valuesUpdated();
		}
	}

	public void setDeSLowTemp(final double temp) {
		Log.v(TAG, "setDeSLowTemp(" + temp + ")");
		if (DeSLowTemp != temp) {
			DeSLowTemp = temp;
			mDeSLowTempInput.setValue(DeSLowTemp);
			valuesUpdated();
		}
	}

	public void setDeMLowTemp(final double temp) {
		Log.v(TAG, "setDeMLowTemp(" + temp + ")");
		if (DeMLowTemp != temp) {
			DeMLowTemp = temp;
			mDeMLowTempInput.setValue(DeMLowTemp);
			valuesUpdated();
		}
	}

	public void setNdeMLowTemp(final double temp) {
		Log.v(TAG, "setNdeMLowTemp(" + temp + ")");
		if (NdeMLowTemp != temp) {
			NdeMLowTemp = temp;
			mNdeMLowTempInput.setValue(NdeMLowTemp);
			valuesUpdated();
		}
	}

	public void setSHeight(final double value) {
		Log.v(TAG, "setSHeight() " + value);
		if (sHeight != value) {
			sHeight = value;
			mSHeightInput.setValue(sHeight);
			valuesUpdated();
		}
	}

	public void setMHeight(final double value) {
		Log.v(TAG, "setMHeight() " + value);
		if (mHeight != value) {
			mHeight = value;
			mMHeightInput.setValue(mHeight);
			valuesUpdated();
		}
	}

	public void setSFeet(final double value) {
		Log.v(TAG, "setSFeet() " + value);
		if (sFeet != value) {
			sFeet = value;
			mSFeetInput.setValue(sFeet);
			valuesUpdated();
		}
	}

	public void setSToM(final double value) {
		Log.v(TAG, "setSToM() " + value);
		if (sToM != value) {
			sToM = value;
			mSToMInput.setValue(sToM);
			valuesUpdated();
		}
	}

	/**
	 * Updates the label and recomputes without notifying the listener, unlike updateSMaterial,
	 * which the popup uses.
	 */
	public void setSMaterial(final Materials value){
		if(value != sMaterial){
			sMaterial = value;
			sMaterialText.setText(sMaterial.getStringRes());
			valuesUpdated();
		}
	}
	public Materials getSMaterial(){
		return sMaterial;
	}

	public void setMMaterial(final Materials value){
		if(value != mMaterial){
			mMaterial = value;
			mMaterialText.setText(mMaterial.getStringRes());
			valuesUpdated();
		}
	}
	public Materials getMMaterial(){
		return mMaterial;
	}

	/**
	 * Creates the card with an empty argument bundle; all values are then set through the setters
	 * once the view exists.
	 */
	public static CalculateThermalGrowthCard newInstance() {
		Bundle b = new Bundle();
		CalculateThermalGrowthCard c = new CalculateThermalGrowthCard();
		c.setArguments(b);
		return c;
	}

	/**
	 * Shared by both material popups; each row shows the localized name of its Materials constant
	 * in the light font instead of the adapter's default text.
	 */
	private class MaterialAdapter extends ArrayAdapter<Materials> {

		private MaterialAdapter(final Context context, final Materials[] objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			String text = "";
			try {
				Materials material = getItem(position);
				text = getString(material.getStringRes());
			} catch (NullPointerException e) {
				Log.e(TAG, e.getMessage());
			}
			TextView textView= (TextView) setFont(v
					.findViewById(android.R.id.text1), FontStyle.LIGHT);
			textView.setText(text);

			return v;
		}
	}

	/**
	 * The host implements this to hear about changed values and presses of Calculate; onNewValues
	 * receives this card so values can be read back through the getters.
	 */
	public interface OnCalculateThermalGrowthCardChangedListener {
		void onNewValues(CalculateThermalGrowthCard calculateThermalGrowthCard);

		void onCalculatePressed();

		void onCardClicked(CalculateThermalGrowthCard calculateThermalGrowthCard);

		void onFocusChanged(boolean hasFocus);
	}
}
