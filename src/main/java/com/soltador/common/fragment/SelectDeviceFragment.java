package com.soltador.common.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

/**
 * A fragment that lets the user pick a stationary and a movable measuring unit.
 * Activities containing this fragment MUST implement the
 * {@link OnSelectUnitListener} interface.
 */
public class SelectDeviceFragment extends ToolbarDialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final float RIPPLE_EFFECT = 60;
    private static final float TEXT_SIZE = 20;

    public static final String TAG = SelectDeviceFragment.class.getSimpleName();

    private static final String KEY_SHOW_DEMO_BUTTON = "show_demo_button";
    private static final String KEY_SELECTED_STATIONARY = "selected_stationary";
    private static final String KEY_SELECTED_MOVABLE = "selected_movable";
    private static final String KEY_USE_PREFERRED_UNITS = "use_preferred_units";

    private static final int NO_SELECTION = -1;
    private static final String DEMO = "Demo";
    private static final int INITIAL_PROGRESS = 999;

    private SelectDeviceAdapter mStationaryAdapter;
    private SelectDeviceAdapter mMovableAdapter;
    private final Handler mHandler = new Handler();

    private boolean mShowDemoButton;
    private OnSelectUnitListener mListener;
    private boolean mHasListBeenInitiatedOnce = false;
    private int mSelectedStationaryPosition = NO_SELECTION;
    private int mSelectedMovablePosition = NO_SELECTION;
    private MeasuringUnit mSelectedStationary = null;
    private MeasuringUnit mSelectedMovable = null;
    private boolean mUsePreferredUnits = false;
    private ButtonRectangle mDemoButton;
    private ButtonRectangle mProceedButton;
    private ListView mStationaryList;
    private ListView mMovableList;
    private String mPreferredMovable;
    private String mPreferredStationary;

    /**
     * Factory function to create the fragment and pass parameters to it as extras on its
     * {@link Bundle Arguments}.
     *
     * @param showDemoSwitcher       true if demo mode button should be shown
     * @param usePreferredUnits      true if units should be automatically selected if available
     * @param selected_stationary    preselected stationary unit
     * @param moselected_stationable preselected movable unit
     * @return the fragment instance
     */
    public static SelectDeviceFragment newInstance(boolean showDemoSwitcher,
                                                   boolean usePreferredUnits,
                                                   MeasuringUnit selected_stationary,
                                                   MeasuringUnit moselected_stationable) {
        final SelectDeviceFragment fragment = new SelectDeviceFragment();
        final Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_DEMO_BUTTON, showDemoSwitcher);
        args.putBoolean(KEY_USE_PREFERRED_UNITS, usePreferredUnits);
        args.putParcelable(KEY_SELECTED_STATIONARY, selected_stationary);
        args.putParcelable(KEY_SELECTED_MOVABLE, moselected_stationable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SelectDeviceFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mMovableAdapter = new SelectDeviceAdapter(getActivity(),
                R.layout.item_select_device);
        mStationaryAdapter = new SelectDeviceAdapter(getActivity(),
                R.layout.item_select_device);

        // check bundle
        final Bundle args = getArguments();
        if (args != null) {
            // The demo button defaults to shown when the argument is absent. Preferred units
            // default to off.
            mShowDemoButton = args.getBoolean(KEY_SHOW_DEMO_BUTTON, true);
            mUsePreferredUnits = args.getBoolean(KEY_USE_PREFERRED_UNITS, false);
            if (args.getParcelable(KEY_SELECTED_STATIONARY) != null)
                mSelectedStationary = args.getParcelable(KEY_SELECTED_STATIONARY);
            if (args.getParcelable(KEY_SELECTED_MOVABLE) != null)
                mSelectedMovable = args.getParcelable(KEY_SELECTED_MOVABLE);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Empty strings mean no preferred unit. These values come from the serials stored by a
        // previous Proceed, and clearDeviceList may replace them with the preselected units.
        mPreferredStationary = prefs.getString("device_stationary", "");
        mPreferredMovable = prefs.getString("device_movable", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = super.onCreateView(inflater, container, savedInstanceState);

        // init header
        setFont(getActivity(), layout.findViewById(R.id.header_stationary), FontHelper.FontStyle.LIGHT);
        setFont(getActivity(), layout.findViewById(R.id.header_movable), FontHelper.FontStyle.LIGHT);

        // init demo button
        mDemoButton = (ButtonRectangle) layout.findViewById(R.id.demo_mode_button);
        if (mShowDemoButton) {
            mDemoButton.setRippleSpeed(RIPPLE_EFFECT);
            mDemoButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));
            mDemoButton.getTextView().setTextSize(TEXT_SIZE);
            mDemoButton.setOnClickListener(this);
            mDemoButton.setVisibility(View.VISIBLE);
        } else {
            mDemoButton.setVisibility(View.GONE);
        }

        // init proceed button
        mProceedButton = (ButtonRectangle) layout.findViewById(R.id.proceed_button);
        mProceedButton.setRippleSpeed(RIPPLE_EFFECT);
        mProceedButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));
        mProceedButton.getTextView().setTextSize(TEXT_SIZE);
        mProceedButton.setOnClickListener(this);

        // get reference to supplied views
        mStationaryList = (ListView) layout.findViewById(R.id.list_stationary);
        mStationaryList.setAdapter(mStationaryAdapter);
        mMovableList = (ListView) layout.findViewById(R.id.list_movable);
        mMovableList.setAdapter(mMovableAdapter);

        mStationaryList.setOnItemClickListener(this);
        mMovableList.setOnItemClickListener(this);

        AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keyboard or trackball selection goes through the same marking path as a touch
                // click.
                Log.d(TAG, "item selected 0");
                verifySelectedItem(adapterView, view, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "Nothing selected ");
            }
        };
        mStationaryList.setOnItemSelectedListener(itemListener);
        mMovableList.setOnItemSelectedListener(itemListener);
        setupToolbar();

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is rethrown with a message so that a host activity that does not implement the
        // interface fails at attach time and not on the first click.
        try {
            this.mListener = (OnSelectUnitListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectDeviceListener");
        }
        // updateProceedButton returns early when mProceedButton is null, which is the case on the
        // first attach before the view exists.
        updateProceedButton();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume empties both lists and re-adds only the preselected units. Units found by
        // an earlier scan must be found again.
        clearDeviceList();
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_select_device;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the demo flag is saved. Row selections and the discovered lists are rebuilt from
        // arguments and scans.
        outState.putBoolean(KEY_SHOW_DEMO_BUTTON, mShowDemoButton);
    }

    /**
     * Interaction with demo and proceed buttons
     *
     * @param view the view that received the click event
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick()");

        // The demo button works even when no units are listed.
        if (view == mDemoButton) {
            mListener.onDemoModeSelected();
        } else if (view == mProceedButton && hasBothStationaryAndMovable()) {
            // Proceed button has been clicked
            MeasuringUnit[] matchedUnits = getMeasuringUnitPair();
            // The first same-type pair is the fallback for any list that has no explicit
            // selection. An explicit row choice overrides it for that list only.
            if (matchedUnits != null) {
                MeasuringUnit movable = matchedUnits[0];
                MeasuringUnit stationary = matchedUnits[1];
                if (mSelectedStationaryPosition != NO_SELECTION)
                    stationary = mStationaryAdapter.getItem(mSelectedStationaryPosition);
                if (mSelectedMovablePosition != NO_SELECTION)
                    movable = mMovableAdapter.getItem(mSelectedMovablePosition);
                // Units of different types are never passed on or stored; the click is ignored and
                // the button stays red from updateProceedButton.
                if (movable.getName().equals(stationary.getName())) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // commit writes synchronously, so the stored serials are in place before the
                    // listener reacts. They become the preferred units read in onCreate next time.
                    prefs.edit().putString("device_model", stationary.getName())
                            .putString("device_stationary", stationary.getSerialNo())
                            .putString("device_movable", movable.getSerialNo())
                            .commit();
                    mListener.onUnitSelected(
                            movable, stationary);

                }
            }
        }
    }

    /**
     * Selected movable or stationary
     *
     * @param parent   the adapterview where click took place
     * @param v        the view that on which click was done
     * @param position the index of the element in the dataset
     * @param id       the row id of the item which was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.d(TAG, "onItemClick() position: " + position + " id: " + id);
        verifySelectedItem(parent, v, position);
    }

    /**
     * Setup toolbar menu:
     * - CANCEL button,
     * - progress bar of scanning process, shown while scanning
     * - refresh button when scanning finished
     */
    private void setupToolbar() {
        setUp(getString(R.string.CancelKey), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancel();
            }
        });
        setTitle(getString(R.string.SettingsSelectHardwareKey));
        setSubTitle(null);
        setNext(null);
        setRefreshButton(null);
        // INITIAL_PROGRESS is the value also set when a scan starts; setIsScanning(false) later
        // replaces it with -1.
        setProgress(INITIAL_PROGRESS);
    }

    /**
     * Check if list already contains a given unit
     *
     * @param adapter SelectDeviceAdapter to be inspected
     * @param unit    unit to compare to
     * @return true if the list contains the given unit, false otherwise
     */
    private boolean listContainsUnit(SelectDeviceAdapter adapter, MeasuringUnit unit) {
        for (int i = 0; i < adapter.getCount(); i++) {
            MeasuringUnit it = adapter.getItem(i);
            // Duplicates are detected by serial number. A listed unit with a null serial never
            // matches, so units without serials can be added more than once.
            if (it.getSerialNo() != null && it.getSerialNo().equals(unit.getSerialNo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the given row as selected in its list, unmarks the previous one and updates the proceed button.
     */
    private void verifySelectedItem(AdapterView<?> c, View v, int index) {
        if (c == mMovableList) {
            // Only the previously marked row is unmarked; getChildAt takes a visible-child index,
            // so once the list scrolls the stored adapter position can point at a different row or
            // at nothing, and the row view may be null.
            if (mSelectedMovablePosition > NO_SELECTION) {
                unselectRow(mMovableList.getChildAt(mSelectedMovablePosition));
            }
            selectRow(v);
            mSelectedMovablePosition = index;
        } else if (c == mStationaryList) {
            if (mSelectedStationaryPosition > NO_SELECTION) {
                unselectRow(mStationaryList.getChildAt(mSelectedStationaryPosition));
            }
            selectRow(v);
            mSelectedStationaryPosition = index;
        }
        // The isAdded check avoids calling getResources from the delayed runnables after the
        // fragment has been detached.
        if (isAdded()) updateProceedButton();
    }

    /**
     * Proceed button will change color according to current state of the list
     */
    private void updateProceedButton() {
        if (mProceedButton == null) return;
        // Red means no same-type pair exists at all, or one list is empty. Blue means a pair
        // exists but the user has not picked a row in both lists. Green means both picks share a
        // name; red again means both are picked but differ.
        if (!hasBothStationaryAndMovable() || getMeasuringUnitPair() == null) {
            mProceedButton.setBackgroundColor(getResources().getColor(R.color.red));
        } else {
            if (mSelectedMovablePosition > NO_SELECTION &&
                    mSelectedStationaryPosition > NO_SELECTION) {
                if (selectedUnitsOfSameType())
                    mProceedButton.setBackgroundColor(getResources().getColor(R.color.green_mid));
                else mProceedButton.setBackgroundColor(getResources().getColor(R.color.red));
            } else {
                mProceedButton.setBackgroundColor(getResources().getColor(R.color.skf_blue));
            }
        }
    }

    /**
     * Check if the units have same types
     *
     * @return true if the selected units are of the same type, false otherwise
     */
    private boolean selectedUnitsOfSameType() {
        MeasuringUnit stationary = null;
        MeasuringUnit movable = null;
        if (mSelectedStationaryPosition != NO_SELECTION)
            stationary = mStationaryAdapter.getItem(mSelectedStationaryPosition);
        if (mSelectedMovablePosition != NO_SELECTION)
            movable = mMovableAdapter.getItem(mSelectedMovablePosition);
        // Types are compared by name only. Serial numbers play no part.
        return stationary != null && movable != null && stationary.getName().equals(movable.getName());
    }

    /**
     * Checks if the current list contains stationary and movable measuring units.
     *
     * @return true if there are both stationary and movable measuring units in the list
     */
    private boolean hasBothStationaryAndMovable() {
        return mStationaryAdapter != null
                && mMovableAdapter != null
                && !mStationaryAdapter.isEmpty()
                && !mMovableAdapter.isEmpty();

    }

    /**
     * Finds the first stationary and movable unit in the lists that are of the same type
     *
     * @return a pair of units of the same type, movable first and stationary second, or null if there is none
     */
    private MeasuringUnit[] getMeasuringUnitPair() {
        // Every stationary unit is tried against every movable unit, so the cost is count × count.
        // The first stationary unit in list order wins.
        for (int i = 0; i < mStationaryAdapter.getCount(); i++) {
            MeasuringUnit stationary = mStationaryAdapter.getItem(i);
            for (int j = 0; j < mMovableAdapter.getCount(); j++) {
                MeasuringUnit movable = mMovableAdapter.getItem(j);
                if (stationary.getName().equals(movable.getName())) {
                    Log.i(TAG, "getMeasuringUnitPair returns " + movable.getSerialNo() + ", " + stationary.getSerialNo());
                    return new MeasuringUnit[]{movable, stationary};
                }
            }
        }
        return null;
    }

    /**
     * Visually indicate that a row is selected
     *
     * @param view Rows view that holds UI for the selected row
     */
    private void selectRow(View view) {
        try {
            if (view != null) {
                view.findViewById(R.id.check).setVisibility(View.VISIBLE);
            } else Log.d(TAG, "View null " + view);
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to select row", e);
        }
    }

    /**
     * Visually indicate that a row is not selected
     *
     * @param view Rows view that holds UI for the unselected row
     */
    private void unselectRow(View view) throws NullPointerException {
        try {
            if (view != null) {
                view.findViewById(R.id.check).setVisibility(View.INVISIBLE);
            } else Log.d(TAG, "View null " + view);
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to unselect row", e);
        }
    }

    /**
     * Called when scanning starts because the user pressed the refresh button, or when scanning is finished
     *
     * @param scanning true if scanning is in progress, false if scanning is completed
     */
    public void setIsScanning(final boolean scanning) {
        Log.v(TAG, "setIsScanning(" + scanning + ")");
        if (scanning) {
            setRefreshButton(null);
            setProgress(INITIAL_PROGRESS);
        } else {
            setRefreshButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lists are emptied before the rescan is requested, so the listener's
                    // results arrive into fresh lists.
                    clearDeviceList();
                    mListener.onScanRequest();
                }
            });
            // -1 is passed once scanning ends, in contrast to INITIAL_PROGRESS, which is used
            // while scanning.
            setProgress(-1);
        }
    }

    /**
     * Clears the devices list and adds the preselected non-demo units again
     */
    public void clearDeviceList() {
        mMovableAdapter.clear();
        mStationaryAdapter.clear();
        mSelectedMovablePosition = NO_SELECTION;
        mSelectedStationaryPosition = NO_SELECTION;
        //Add the initial units if not already in list
        if (mSelectedStationary != null) {
            //noinspection ConstantConditions
            Log.d(TAG, "Stationary name: " + mSelectedStationary.getName()
                    + " S/N0: " + mSelectedStationary.getSerialNo()
                    + " " + mSelectedStationary.getClass().getSimpleName());
            // A stationary unit counts as demo when its serial number contains "demo" in any case;
            // a null serial number never counts as demo.
            boolean isStationaryDemo = mSelectedStationary.getSerialNo() != null && mSelectedStationary.getSerialNo().toLowerCase().contains(DEMO.toLowerCase());
            Log.d(TAG, "Stationary is a demo unit? " + isStationaryDemo);
            if (!isStationaryDemo) {
                // Only on the first fill after creation does the preselected unit become the
                // preferred serial and take row 0, which holds because both adapters were just
                // cleared. Later refreshes start without a selection until a preferred unit is
                // listed again.
                if (!mHasListBeenInitiatedOnce) {
                    mPreferredStationary = mSelectedStationary.getSerialNo();
                    mSelectedStationaryPosition = 0;
                }
                addDevice(mSelectedStationary);
                if (!mHasListBeenInitiatedOnce)
                    mStationaryList.setSelection(mSelectedStationaryPosition);
            } else Log.d(TAG, "Stationary is a demo unit. Not adding to list");
        }
        // The movable unit is screened twice: first by its name containing "demo", then by its
        // serial number below. Either match keeps it out of the list.
        if (mSelectedMovable != null && mSelectedMovable.getName() != null && !mSelectedMovable.getName().toLowerCase().contains(DEMO.toLowerCase())) {
            Log.d(TAG, "Movable name: " + mSelectedMovable.getName()
                    + " S/N0: " + mSelectedMovable.getSerialNo()
                    + " " + mSelectedMovable.getClass().getSimpleName());
            boolean isMovableDemo = mSelectedMovable.getSerialNo() != null && mSelectedMovable.getSerialNo().toLowerCase().contains(DEMO.toLowerCase());
            Log.d(TAG, "Mobable is a demo unit? " + isMovableDemo);
            if (!isMovableDemo) {
                if (!mHasListBeenInitiatedOnce) {
                    mPreferredMovable = mSelectedMovable.getSerialNo();
                    mSelectedMovablePosition = 0;
                }
                addDevice(mSelectedMovable);
                if (!mHasListBeenInitiatedOnce)
                    mMovableList.setSelection(mSelectedMovablePosition);
            }
        }
        // From here on, refreshes after a rescan or onResume no longer override the preferred
        // serials or jump the list to the preselected row.
        mHasListBeenInitiatedOnce = true;
    }

    /**
     * Adds a discovered measuring unit to the existing hardware list
     *
     * @param unit measuring unit that was discovered
     */
    public void addDevice(final MeasuringUnit unit) {
        Log.v(TAG, "addDevice()");
        if (unit == null) {
            Log.w(TAG, "Tried to add null device. Aborting");
            return;
        }
        // A unit that reports neither stationary nor movable is not listed, but it still runs the
        // auto-select and button update below.
        if (unit.isStationary()) {
            if (listContainsUnit(mStationaryAdapter, unit)) {
                return;
            } else {
                mStationaryAdapter.add(unit);
                mStationaryAdapter.notifyDataSetChanged();
                if (unit.getSerialNo() != null && unit.getSerialNo().equals(mPreferredStationary)) {
                    // The stored position is the adapter position of the unit just added. With
                    // three units already listed, the preferred one lands at index 3.
                    final int position = mSelectedStationaryPosition = mStationaryAdapter.getPosition(unit);
                    // The marking is posted rather than done at once so that the ListView has a
                    // chance to lay out and create the row view first. If the row is still missing
                    // or scrolled away, selectRow only logs it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View v = mStationaryList.getChildAt(position);
                            verifySelectedItem(mStationaryList, v, position);
                        }
                    }, 50); // small delay so the list has created the row view
                }
            }
        } else if (unit.isMovable()) {
            if (listContainsUnit(mMovableAdapter, unit)) {
                return;
            } else {
                mMovableAdapter.add(unit);
                mMovableAdapter.notifyDataSetChanged();
                if (unit.getSerialNo() != null && unit.getSerialNo().equals(mPreferredMovable)) {
                    final int position = mSelectedMovablePosition = mMovableAdapter.getPosition(unit);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View v = mMovableList.getChildAt(position);
                            verifySelectedItem(mMovableList, v, position);
                        }
                    }, 50); // small delay so the list has created the row view
                }
            }
        }
        // Auto-selection fires only when both selected rows hold exactly the preferred serial
        // numbers. Since this runs after every added device, the listener can be called more than
        // once for the same pair.
        if (mUsePreferredUnits) {
            MeasuringUnit stationary = null;
            MeasuringUnit movable = null;
            if (mSelectedStationaryPosition != NO_SELECTION)
                stationary = mStationaryAdapter.getItem(mSelectedStationaryPosition);
            if (mSelectedMovablePosition != NO_SELECTION)
                movable = mMovableAdapter.getItem(mSelectedMovablePosition);
            // The preferred strings are checked first, so a unit with a null serial number never
            // matches here.
            if (stationary != null && movable != null
                    && mPreferredStationary != null && mPreferredStationary.equals(stationary.getSerialNo())
                    && mPreferredMovable != null && mPreferredMovable.equals(movable.getSerialNo())) {
                mListener.onUnitSelected(movable, stationary);
            }
        }
        if (isAdded()) updateProceedButton();
    }

    public interface OnSelectUnitListener {
        /**
         * Called when user canceled selection of hardware
         */
        void onCancel();

        /**
         * Called when a stationary and a movable unit have been chosen
         *
         * @param movable    movable measuring unit
         * @param stationary stationary measuring unit
         */
        void onUnitSelected(MeasuringUnit movable, MeasuringUnit stationary);

        /**
         * Called when the user requests a new scan for measuring units
         */
        void onScanRequest();

        /**
         * Called when user wants to switch to simulator mode
         */
        void onDemoModeSelected();
    }
}
