/*
 * Shows the details of the two units passed through newInstance's arguments and offers the same
 * details for sharing. onCreateView reads both units, clears mInfo and lets describe and add build
 * each unit's text while they fill mInfo with the same values, so Share hands on what the screen
 * shows. Close and Share go to the listener from setListener, or else to the host activity found
 * in onAttach; onDetach drops it, and a click with no listener does nothing.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the details of the stationary and the movable unit (name, serial and model number,
 * revisions, battery) with a Close and a Share button. Share hands the details to the listener as
 * a map of label to value.
 */
public class ShowInfoFragment extends Fragment {

    public static final String TAG = ShowInfoFragment.class.getSimpleName();

    private static final String KEY_STATIONARY = "stationary";
    private static final String KEY_MOVABLE = "movable";

    public interface FragmentListener {
        void onClose();

        void onShare(Object data);
    }

    private FragmentListener mListener;
    /**
     * Insertion order is kept: the stationary unit's entries come before the movable unit's, each
     * in the order describe adds them.
     */
    private final Map<String, Object> mInfo = new LinkedHashMap<>();

    public static ShowInfoFragment newInstance(MeasuringUnit stationary, MeasuringUnit movable) {
        ShowInfoFragment fragment = new ShowInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_STATIONARY, stationary);
        args.putParcelable(KEY_MOVABLE, movable);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(FragmentListener listener) {
        mListener = listener;
    }

    /**
     * A fragment restored after recreation gets its listener from the host activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener set before attaching wins; the activity is only used when none is set and it
        // implements the interface.
        if (mListener == null && activity instanceof FragmentListener) {
            mListener = (FragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_show_info, container, false);

        Bundle args = getArguments();
        MeasuringUnit stationary = args != null ? (MeasuringUnit) args.getParcelable(KEY_STATIONARY) : null;
        MeasuringUnit movable = args != null ? (MeasuringUnit) args.getParcelable(KEY_MOVABLE) : null;

        // onCreateView runs again whenever the view is recreated, so the map is emptied first and
        // is rebuilt only from the entries that describe adds now.
        mInfo.clear();
        ((TextView) layout.findViewById(R.id.info_stationary)).setText(describe(getString(R.string.ShowInfoStationaryKey), stationary));
        ((TextView) layout.findViewById(R.id.info_movable)).setText(describe(getString(R.string.ShowInfoMovableKey), movable));

        layout.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClose();
                }
            }
        });
        layout.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener gets a copy, so a later rebuild of the view, which clears
                    // mInfo, does not change the map it holds.
                    mListener.onShare(new LinkedHashMap<>(mInfo));
                }
            }
        });
        return layout;
    }

    /**
     * The unit's details, one "label: value" line each, also collected for sharing under
     * "unit label" keys. A missing unit shows the "not set" text.
     */
    private String describe(String unitLabel, MeasuringUnit unit) {
        StringBuilder text = new StringBuilder();
        if (unit == null) {
            // A missing unit gets one share entry, keyed by the bare unit label, with the "not
            // set" text as its value.
            mInfo.put(unitLabel, getString(R.string.KeyNotSet));
            return text.append(getString(R.string.KeyNotSet)).toString();
        }
        add(text, unitLabel, R.string.ShowInfoNameKey, unit.getName());
        add(text, unitLabel, R.string.ShowInfoSerialKey, unit.getSerialNo());
        add(text, unitLabel, R.string.ShowInfoModelKey, unit.getModelNo());
        add(text, unitLabel, R.string.ShowInfoFirmwareKey, unit.getFirmwareRevision());
        add(text, unitLabel, R.string.ShowInfoHardwareKey, unit.getHardwareRevision());
        add(text, unitLabel, R.string.ShowInfoSubFirmwareKey, unit.getSubFirmwareRevision());
        add(text, unitLabel, R.string.ShowInfoSubHardwareKey, unit.getSubHardwareRevision());
        // A negative level is left out, so -1 gives no battery line, while 0 still shows as "0 %".
        if (unit.getBatteryLevel() >= 0) {
            add(text, unitLabel, R.string.ShowInfoBatteryKey, unit.getBatteryLevel() + " %");
        }
        return text.toString();
    }

    private void add(StringBuilder text, String unitLabel, int label, String value) {
        // A null or empty value gives neither a text line nor a share entry.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // The newline goes only between lines, so the text has no leading or trailing break.
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(getString(label)).append(": ").append(value);
        // The share key joins the unit label and the field label with a space, e.g. "Stationary"
        // and "Serial" give "Stationary Serial", so both units' fields stay apart in one map.
        mInfo.put(unitLabel + " " + getString(label), value);
    }
}
