/*
 * Card fragment offering two mutually exclusive imperial units, thou and mils, as clickable rows
 * with checkboxes. A row click maps the row id to a DisplayUnit, updates the checkboxes and text
 * colours through setImperialType, then reports the choice to the listener. Callers can also call
 * setImperialType directly to show a stored setting. mImperialUnit remembers the unit on screen,
 * so a repeated call with the same unit skips the UI work.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter.DisplayUnit;

public class ImperialUnitCard extends FontHandlingFragment implements View.OnClickListener {

    public static final String TAG = ImperialUnitCard.class.getSimpleName();

    private TextView mThouText;
    private CheckBox mThouCheckbox;

    private TextView mMilsText;
    private CheckBox mMilsCheckbox;

    /**
     * Null until the first setImperialType, so the first call with either allowed unit always
     * paints both rows.
     */
    private DisplayUnit mImperialUnit;
    private OnImperialUnitCardChangedListener mListener;

    public static ImperialUnitCard newInstance() {
        Bundle args = new Bundle();
        ImperialUnitCard fragment = new ImperialUnitCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.imperial_unit_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        mThouText = (TextView) setFont(view.findViewById(R.id.thou_text), FontHelper.FontStyle.BOLD);
        mThouCheckbox = (CheckBox) view.findViewById(R.id.thou_check);
        // The whole row takes taps for its unit, so a tap anywhere on the row selects it.
        view.findViewById(R.id.thou_row).setOnClickListener(this);

        mMilsText = (TextView) setFont(view.findViewById(R.id.mils_text), FontHelper.FontStyle.BOLD);
        mMilsCheckbox = (CheckBox) view.findViewById(R.id.mils_check);
        view.findViewById(R.id.mils_row).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
    	Log.v(TAG, "onClick(()");
        // Any other view id leaves selectedUnit null, and the click is ignored.
        DisplayUnit selectedUnit = null;
        if (v.getId() == R.id.thou_row) {
            selectedUnit = DisplayUnit.IMPERIAL_THOU;
        } else if (v.getId() == R.id.mils_row) {
            selectedUnit = DisplayUnit.IMPERIAL_MILS;
        }
        if(selectedUnit != null) {
            setImperialType(selectedUnit);
            // The listener is told even when the tapped unit was already selected, because the
            // no-change check inside setImperialType does not gate this call. For example, tapping
            // mils_row while mils is shown changes nothing on screen but still calls
            // onChangedImperialType(IMPERIAL_MILS).
            if (mListener != null) {
                mListener.onChangedImperialType(selectedUnit);
            }
        }
    }

    public void setListener(OnImperialUnitCardChangedListener listener) {
    	Log.v(TAG, "setListener(()");
        mListener = listener;
    }

    public void setImperialType(DisplayUnit unit) {
    	// Calling unit.toString() for the log means a null unit throws NullPointerException before
    	// the allowed-unit check runs.
    	Log.v(TAG, "setImperialType() " + unit.toString());
        if(unit != DisplayUnit.IMPERIAL_THOU && unit != DisplayUnit.IMPERIAL_MILS) {
            throw new IllegalStateException("Can only set IMPERIAL_THOU or IMPERIAL_MILS in ImperialUnitCard");
        }
        // Writes the checkboxes and texts directly, so the views bound in onViewCreated must
        // already exist.
        if(unit != mImperialUnit) {
            // Exactly one row ends up active. IMPERIAL_THOU checks thou, unchecks mils, colours
            // thou blue and colours mils black; IMPERIAL_MILS does the mirror image.
            boolean thouIsActive = unit == DisplayUnit.IMPERIAL_THOU;

            mThouCheckbox.setChecked(thouIsActive);
            mMilsCheckbox.setChecked(!thouIsActive);

            if(thouIsActive) {
                mThouText.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                mMilsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            } else {
                mThouText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                mMilsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
            }

            mImperialUnit = unit;
        }
    }

    public interface OnImperialUnitCardChangedListener {
        void onCardClicked(ImperialUnitCard card);
        void onChangedImperialType(DisplayUnit unit);
    }
}
