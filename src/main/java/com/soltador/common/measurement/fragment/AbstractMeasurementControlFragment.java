package com.soltador.common.measurement.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.common.view.ImageAndTextButton;
import com.soltador.objects.Machine;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMeasurementControlFragment extends Fragment implements IMeasurementControlFragment,
        ShaftWarning.ShaftWarningListener {

    private static final String TAG = AbstractMeasurementControlFragment.class.getSimpleName();
    /**
     * Compared with the spread of raw roll samples, the values as received before Math.toDegrees,
     * not with the displayed degrees; the max minus min over the averaging window must be strictly
     * below it.
     */
    private static final float ROLL_TOLERANCE = 0.00872664F;
    /**
     * Length of one filter step in performMeasurement; the background task sleeps this long
     * mFilterLength times, so a record takes about mFilterLength times 1000 ms.
     */
    private static final long STANDARD_MEASUREMENT_TIME = 1000;
    /**
     * Clicks arriving within this many milliseconds of the last accepted click are dropped by
     * onClick.
     */
    private static final long CLICK_TOLERANCE_MS = 1000;
    /**
     * Window in milliseconds over which roll samples must stay within ROLL_TOLERANCE before an
     * automatic record starts; withinRollToleranceRange also needs at least this much sample
     * history.
     */
    private static final long ROLL_TOLERANCE_AVERAGING_TIME = 1000;
    /**
     * updateUIComponents does nothing while the fragment is not visible, so this delayed refresh
     * only has an effect if the fragment is visible when it runs.
     */
    private static final long ON_ATTACH_UPDATE_DELAY = 200;
    /**
     * Used by handleDoneButton in the two result states, before the done and adjust buttons are
     * updated.
     */
    private static final long DONE_BUTTON_DELAY = 500;
    /**
     * Receivers of every button action, notified in list order; changed by
     * addMeasureButtonListener and removeMeasureButtonListener, and getListeners returns this same
     * list object.
     */
    protected List<IFragmentListener> mFragmentListeners = new ArrayList<>();
    protected ButtonRectangle mRecordButton;
    protected ButtonRectangle mRemeasureButton;
    protected ButtonRectangle mAdjustmentDoneButton;
    private ButtonRectangle mToggle93Button;
    /**
     * Latest state from onNewMeasurementState; null until the first state arrives, and each reader
     * in this class checks for null first.
     */
    protected IMeasureState mCurrentState;
    /**
     * True while auto mode waits for the roll to settle; roll samples are collected only then.
     * Recomputed on each tolerance callback and cleared when performMeasurement starts.
     */
    protected boolean mPreMeasuring;
    /**
     * True from the start of performMeasurement until its task finishes or onPause cancels it;
     * while set, record clicks are ignored and pre-measuring cannot turn on.
     */
    protected boolean mMeasuring;
    protected boolean mInitializedView;
    protected boolean mVerticalOffsetOK;
    protected boolean mHorizontalOffsetOK;
    protected boolean mHorizontalRatioOK;
    protected boolean mVerticalRatioOK;
    /**
     * Set by a record click and cleared by the states handled in onNewMeasurementState;
     * pre-measuring can only turn on while it is set.
     */
    protected boolean mAutoMeasureStarted;
    protected TextView mLiveViewSAngle;
    protected TextView mLiveViewSDistance;
    protected TextView mLiveViewMAngle;
    protected TextView mLiveViewMDistance;
    protected boolean mAutoMeasure;
    /**
     * Read from the fixed_positions preference in onCreate; when true the record button also needs
     * both angles excellent.
     */
    protected boolean mFixedPositions = false;
    private ValueFormatter mValueFormatter;
    /**
     * Raw roll samples of the stationary side, collected only while pre-measuring and cleared
     * after pre-measuring ends; mMeasuredRollM holds the movable side the same way.
     */
    private final List<TimeStampedRollValue> mMeasuredRollS = new ArrayList<>();
    private final List<TimeStampedRollValue> mMeasuredRollM = new ArrayList<>();
    private ButtonRectangle mAdjustButton;
    private ButtonRectangle mDoneButton;
    private boolean mAngleOKStationary;
    private boolean mAngleOKMovable;
    /**
     * Number of one-second steps a record waits; with more than 2 steps the record button counts
     * down.
     */
    private int mFilterLength = 1;
    /**
     * While true the record button ignores the angle-OK flags; cleared after each finished record
     * and set again by a remeasure click, resetMeasurement or setNewMeasurement.
     */
    private boolean mFirstMeasurement = true;
    private double mSDistanceValue;
    private double mMDistanceValue;
    private boolean mDistanceOKStationary;
    private boolean mDistanceOKMovable;
    private boolean mAngleExcellentStationary;
    private boolean mAngleExcellentMovable;
    private ImageAndTextButton mSensorStatusButton;
    private double mSAngleValue;
    private double mMAngleValue;
    private double mSPitchValue;
    private double mMPitchValue;
    private View mSensorValues;
    private AsyncTask mMeasuringTask;
    private boolean mIsToggling93;
    private View mPaddingView1;
    private View mPaddingView2;
    /**
     * Count of buttons shown through the show and hide helpers, read by updatePadding. It changes
     * only when a helper actually flips visibility, so it matches the visible buttons as long as
     * visibility is changed through those helpers.
     */
    private int mNoOfButtons = 0;
    /**
     * These three flags are set by the matching enable and disable methods; updateUIComponents
     * combines them with the sensor status.
     */
    private boolean mRecordButtonShouldBeEnabled = true;
    private boolean mDoneButtonShouldBeEnabled = true;
    private boolean mToggle93ButtonShouldBeEnabled = true;
    /**
     * False only while the last warning is a stop-sign state; then the record button is blocked
     * and updateLiveValues may show '-' for distances.
     */
    private boolean mWarningStatusOK = true;
    /**
     * Last warning states, kept so updateUIComponents can replay onWarning and updateLiveValues
     * can choose the distance text for each side.
     */
    private ShaftWarning.State mLastState = ShaftWarning.State.STATE_NONE;
    private ShaftWarning.State mLastStationaryState = ShaftWarning.State.STATE_NONE;
    private ShaftWarning.State mLastMovableState = ShaftWarning.State.STATE_NONE;
    private View mFixedPositionsImage;
    /**
     * Time of the last accepted click; starting at 0 lets the first click pass the tolerance
     * check.
     */
    private long mClickTimeStamp = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Formatter used by updateLiveValues to turn angles and offsets into text.
        mValueFormatter = ValueFormatter.getInstance(getActivity());

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both preferences default to false when unset.
        mAutoMeasure = preferences.getBoolean("auto_measure", false);
        mFixedPositions = preferences.getBoolean("fixed_positions", false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read again here as well as in onCreate, so the auto mode flag follows the preference
        // each time the fragment attaches.
        mAutoMeasure = preferences.getBoolean("auto_measure", false);

        // A Handler built without a looper binds to the calling thread's looper; onAttach is
        // called on the main thread, so the delayed refresh runs there too.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUIComponents();
            }
        }, ON_ATTACH_UPDATE_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling interrupts the sleeping background task, and a cancelled AsyncTask does not
        // run onPostExecute, so mMeasuring is reset here; otherwise record clicks would stay
        // blocked.
        if (mMeasuringTask != null) {
            mMeasuringTask.cancel(true);
            mMeasuringTask = null;
            mMeasuring = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Only clicks more than CLICK_TOLERANCE_MS after the last accepted one are handled, and
        // the timestamp moves only for accepted clicks. Example: taps at T, T+600 and T+1200 ms;
        // the first is handled, the second is dropped (600 is not above 1000), the third is
        // handled (1200 is above 1000).
        if ((System.currentTimeMillis() - mClickTimeStamp) > CLICK_TOLERANCE_MS) {
            mClickTimeStamp = System.currentTimeMillis();

            if (view == mRemeasureButton) {
                // Lets the next record skip the angle-OK check, as for a first measurement.
                mFirstMeasurement = true;
                // Wait before notifying the listeners
                // Listeners are told to remeasure after three seconds, without blocking the UI
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (IFragmentListener listener : mFragmentListeners) {
                            listener.onRemeasure();
                        }
                    }
                }, 3000);
            } else if (view == mAdjustButton) {
                for (IFragmentListener listener : mFragmentListeners) {
                    listener.onStartAlignment();
                }
            } else if (view == mDoneButton) {
                for (IFragmentListener listener : mFragmentListeners) {
                    listener.onMeasurementDone();
                }
            } else if (view == mSensorStatusButton) {
                for (IFragmentListener listener : mFragmentListeners) {
                    listener.openSensorStatus();
                }
            } else if (view == mRecordButton) {
                // Ignored while a record runs or a 9-3 toggle is in progress. Otherwise the toggle
                // is disabled, the button turns dark green, auto mode is armed and a record starts
                // at once.
                if (!mMeasuring && !mIsToggling93) {
                    disableToggle93Button();
                    mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                    mAutoMeasureStarted = true;
                    performMeasurement();
                    updateUIComponents();
                }
            } else if (view == mToggle93Button) {
                // Reacts only where the uses_fixed_positions resource is true; the record button
                // stays disabled and mIsToggling93 stays set until they are reset through
                // enableRecordButton and setIsToggling93.
                if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
                    disableRecordButton();
                    setIsToggling93(true);
                    onToggle93ButtonPressed();
                }
            }
        }
    }

    @Override
    public void onToleranceLimitReached(Class helperClass, DeviceType type, IToleranceLimitListener.ToleranceState state) {
        Log.v(TAG, "onToleranceLimitReached(" + helperClass.getSimpleName() + ", " + type + ", " + state + ")");
        if (helperClass == DeviceRotationHelper.class) {
            // EXCELLENT gives ok and excellent, either ACCEPTABLE state gives ok only, and every
            // other state gives neither.
            boolean ok, excellent;
            switch (state) {
                case EXCELLENT:
                    ok = true;
                    excellent = true;
                    break;
                case ACCEPTABLE_POS:
                case ACCEPTABLE_NEG:
                    ok = true;
                    excellent = false;
                    break;
                default:
                    ok = false;
                    excellent = false;
                    break;
            }
            // Any type other than MOVABLE is treated as the stationary side.
            if (type == DeviceType.MOVABLE) {
                mAngleOKMovable = ok;
                mAngleExcellentMovable = excellent;
            } else {
                mAngleOKStationary = ok;
                mAngleExcellentStationary = excellent;
            }
        } else if (helperClass == DeviceDistanceHelper.class) {
            if (type == DeviceType.MOVABLE) {
                // Distance counts as OK for every state other than WRONG_POS and WRONG_NEG.
                mDistanceOKMovable = !(IToleranceLimitListener.ToleranceState.WRONG_POS == state) && !(IToleranceLimitListener.ToleranceState.WRONG_NEG == state);
            } else {
                mDistanceOKStationary = !(IToleranceLimitListener.ToleranceState.WRONG_POS == state) && !(IToleranceLimitListener.ToleranceState.WRONG_NEG == state);
            }
        }
        // Pre-measuring stays on while all conditions hold. Auto mode must be on, the record
        // button must have been pressed, no measurement may be running, both angles must be
        // excellent and both distances acceptable.
        mPreMeasuring = mAutoMeasure && mAutoMeasureStarted && !mMeasuring && mAngleExcellentMovable && mAngleExcellentStationary && mDistanceOKMovable && mDistanceOKStationary;
        // Refreshes the buttons so the record button colour follows the new flags.
        updateUIComponents();
    }

    @Override
    public void onNewMeasurementState(IMeasureState state) {
        Log.v(TAG, "onNewMeasurementState() " + state.toString());
        // Kept for the button labels and the toggle and done-button choices made later in
        // updateUIComponents and the show helpers.
        mCurrentState = state;
        // The align-vertical, result, align-shim and align-horizontal states end a started
        // auto-measurement. The first Found and Corrected measure states allow the 9-3 toggle again.
        switch (state.getId()) {
            // Reset the measurement status
            case BaseStateMachine.STATE_ALIGN_VERTICAL:
            case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
            case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
            case BaseStateMachine.STATE_ALIGN_SHIM:
            case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
                mAutoMeasureStarted = false;
                break;
            // Enable the 9 3' button
            case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
            case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
                enableToggle93Button();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDistanceMeasurementValue(DeviceType type, double value) {
        // Any type other than STATIONARY counts as the movable side.
        if (type == DeviceType.STATIONARY) {
            mSDistanceValue = value;
        } else {
            mMDistanceValue = value;
        }
        // Skips the refresh once the fragment is no longer added to its activity.
        if (isAdded()) {
            updateLiveValues();
        }
    }

    @Override
    public void onDistanceFeedbackValue(DeviceType type, double value) {
    }

    @Override
    public void onRotationFeedbackValue(DeviceType type, float roll, float pitch) {
        if (type == DeviceType.STATIONARY) {
            // Displayed angles are stored in degrees, while the tolerance lists below keep the raw
            // roll as received.
            mSAngleValue = Math.toDegrees(roll);
            mSPitchValue = Math.toDegrees(pitch);
        } else {
            mMAngleValue = Math.toDegrees(roll);
            mMPitchValue = Math.toDegrees(pitch);
        }
        // While pre-measuring, each sample is stored and both sides are checked after it, so a
        // record starts on the first callback where both windows have settled; performMeasurement
        // clears mPreMeasuring, which stops the sampling.
        if (mPreMeasuring) {
            if (type == DeviceType.STATIONARY) {
                mMeasuredRollS.add(new TimeStampedRollValue(roll));
            } else {
                mMeasuredRollM.add(new TimeStampedRollValue(roll));
            }

            boolean mRollWithinToleranceM = withinRollToleranceRange(ROLL_TOLERANCE, ROLL_TOLERANCE_AVERAGING_TIME, mMeasuredRollM);
            boolean mRollWithinToleranceS = withinRollToleranceRange(ROLL_TOLERANCE, ROLL_TOLERANCE_AVERAGING_TIME, mMeasuredRollS);
            if (mRollWithinToleranceM && mRollWithinToleranceS) {
                performMeasurement();
            }
        } else if (!mPreMeasuring && mMeasuredRollS.size() > 0) {
            mMeasuredRollS.clear();
            mMeasuredRollM.clear();
        }
        if (isAdded()) {
            updateLiveValues();
        }
    }

    @Override
    public void onRotationMeasurementValue(DeviceType type, float roll, float pitch) {
    }

    @Override
    public void onMeasurementComplete() {
    }

    @Override
    public void onWarning(final ShaftWarning.State state, ShaftWarning.State stationaryState, ShaftWarning.State movableState) {
        // Stored before the isAdded check so a later updateUIComponents can replay this warning
        // even if it arrived while detached.
        mLastState = state;
        mLastStationaryState = stationaryState;
        mLastMovableState = movableState;

        if (isAdded()) {
            // The cast requires the host activity to be a BaseSensorActivity.
            final String warningText = ((BaseSensorActivity) getActivity()).getShaftWarning().getWarningText();

            Runnable updateStatusTask = new Runnable() {

                @Override
                public void run() {

                    // Warning-sign states keep mWarningStatusOK true; stop-sign states set it
                    // false, which disables the record button and lets updateLiveValues replace
                    // distances; any other state shows the OK text with icon -1.
                    switch (state) {

                        case STATE_ANGLE_DIFF:
                        case STATE_BACKLASH:
                        case STATE_NEAR_EDGE:
                        case STATE_NOT_CENTERED:
                        case STATE_BATTERY_LOW: {
                            mSensorStatusButton.setIcon(R.drawable.warningsign_mini);
                            mSensorStatusButton.setText("");
                            mWarningStatusOK = true;
                            mSensorStatusButton.setText(warningText);
                            break;
                        }
                        case STATE_UPSIDE_DOWN:
                        case STATE_NO_CONNECTION:
                        case STATE_NO_LASER: {
                            mSensorStatusButton.setIcon(R.drawable.stopsign_mini);
                            mSensorStatusButton.setText("");
                            mWarningStatusOK = false;
                            mSensorStatusButton.setText(warningText);
                            break;
                        }
                        default:
                            mWarningStatusOK = true;
                            mSensorStatusButton.setIcon(-1);
                            mSensorStatusButton.setText(getResources().getString(R.string.SetupOKSensorStatusKey));
                            break;
                    }
                    // Runs after mWarningStatusOK is set, so the record button reflects this
                    // warning.
                    updateRecordButton();
                }
            };

            getActivity().runOnUiThread(updateStatusTask);
        }
    }

    /**
     * Updates the ui components.
     * - State dependent buttons
     * - Positions
     * - Sensor values
     */
    protected void updateUIComponents() {
        // The whole refresh runs as one UI-thread task; it checks isVisible again because the
        // fragment can be hidden between posting and running.
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    updateRecordButton();

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    // The live-values table may be absent from the layout; then the
                    // preference-driven visibility and the fixed-positions image are skipped.
                    if (mSensorValues != null) {
                        final boolean showSensorValues = preferences.getBoolean("live_sensors", false);
                        final boolean fixedPositions = preferences.getBoolean("fixed_positions", false);

                        if (showSensorValues) {
                            mSensorValues.setVisibility(View.VISIBLE);
                        } else {
                            mSensorValues.setVisibility(View.GONE);
                        }

                        // mFixedPositionsImage is only looked up in createView under this same
                        // resource check.
                        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
                            if (fixedPositions) {
                                mFixedPositionsImage.setVisibility(View.VISIBLE);
                            } else {
                                mFixedPositionsImage.setVisibility(View.GONE);
                            }
                        }
                    }

                    // handleDoneButton posts its own task, delayed in the result states, so the
                    // done and adjust buttons may update after the rest of this refresh.
                    handleDoneButton();

                    // Replays the last warning to refresh the status button; onWarning posts a
                    // further UI task that ends in updateRecordButton.
                    onWarning(mLastState, mLastStationaryState, mLastMovableState);

                    // The 9-3 toggle can only be offered when both the fixed_positions preference
                    // and the uses_fixed_positions resource are true.
                    if (usesFixedPositions() && getResources().getBoolean(R.bool.uses_fixed_positions)) {
                        // The enable flag applies to states 2 and 5; state 15 shows the toggle
                        // whatever the flag is. Without a current state the toggle stays hidden.
                        if (mCurrentState != null && (mToggle93ButtonShouldBeEnabled && ((mCurrentState.getId() == BaseStateMachine.STATE_MEASURE_1_FOUND_ID) || (mCurrentState.getId() == BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID)) || (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL))) {
                            showToggle93Button();
                        } else {
                            hideToggle93Button();
                        }
                    } else {
                        hideToggle93Button();
                    }
                }
            }
        };

        // Skipped when the fragment is not visible, so a refresh requested before the view is
        // shown has no effect.
        if (isVisible()) {
            getActivity().runOnUiThread(updateTask);
        }
    }

    /**
     * Updates the angle/distance values in the live view. Requires that the activity has been set.
     * The method will run the update on the ui thread. (automatically called after every onRotationFeedbackValue())
     */
    protected void updateLiveValues() {
        // Unlike updateUIComponents this needs only an activity, not visibility; it runs after
        // every distance and rotation feedback.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mLiveViewSAngle != null) {
                    mLiveViewSAngle.setText(mValueFormatter.fromRollValue(mSAngleValue, true));
                }
                if (mLiveViewMAngle != null) {
                    mLiveViewMAngle.setText(mValueFormatter.fromRollValue(mMAngleValue, true));
                }
                // With no stop-sign warning both distances are shown. Otherwise each side shows
                // '-' when its own last state is STATE_NO_LASER or is declared after it in
                // ShaftWarning.State, and shows its value when the state is declared before it.
                if (mWarningStatusOK) {
                    if (mLiveViewSDistance != null) {
                        mLiveViewSDistance.setText(mValueFormatter.fromOffsetValue(mSDistanceValue, false));
                    }
                    if (mLiveViewMDistance != null) {
                        mLiveViewMDistance.setText(mValueFormatter.fromOffsetValue(mMDistanceValue, false));
                    }
                } else {
                    if (mLastStationaryState.ordinal() >= ShaftWarning.State.STATE_NO_LASER.ordinal()) {
                        if (mLiveViewSDistance != null) {
                            mLiveViewSDistance.setText("-");
                        }
                    } else {
                        if (mLiveViewSDistance != null) {
                            mLiveViewSDistance.setText(mValueFormatter.fromOffsetValue(mSDistanceValue, false));
                        }
                    }
                    if (mLastMovableState.ordinal() >= ShaftWarning.State.STATE_NO_LASER.ordinal()) {
                        if (mLiveViewMDistance != null) {
                            mLiveViewMDistance.setText("-");
                        }
                    } else {
                        if (mLiveViewMDistance != null) {
                            mLiveViewMDistance.setText(mValueFormatter.fromOffsetValue(mMDistanceValue, false));
                        }
                    }
                }
            }
        });
    }

    protected void performMeasurement() {
        Log.v(TAG, "performMeasurement()");
        // When not visible nothing happens: the flags stay as they are and no listener is
        // notified.
        if (!isVisible()) {
            return;
        }
        // Clearing mPreMeasuring stops roll sampling; mMeasuring blocks new records until
        // onPostExecute or onPause resets it.
        mPreMeasuring = false;
        mMeasuring = true;

        mMeasuringTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {

                // Waits mFilterLength steps of STANDARD_MEASUREMENT_TIME each, and finishes at
                // once for 0 or less. The loop reads the field on each pass. Example: 5 steps take
                // about 5 s while the button reads 5, 4, 3, 2, 1.
                for (int i = 0; i < mFilterLength; i++) {
                    try {
                        // After cancel(true) the interrupted sleep lands in the catch, and this
                        // check skips the remaining steps, so the loop ends quickly.
                        if (!isCancelled()) {
                            // Update the measure button text;
                            final int index = i;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isVisible()) {
                                        // The countdown appears only for more than 2 steps; with
                                        // fewer the button keeps its text.
                                        if (mFilterLength > 2) {
                                            mRecordButton.setText(mFilterLength - index + "");
                                        }
                                    }
                                }
                            });
                            // wait a little
                            Thread.currentThread().sleep(STANDARD_MEASUREMENT_TIME);
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the UI thread after the wait. Clears the first-measurement flag so the
                // next record needs both angles OK, then tells the listeners to take the
                // measurement.
                mMeasuring = false;
                mMeasuringTask = null;
                mFirstMeasurement = false;
                for (IFragmentListener listener : mFragmentListeners) {
                    listener.onMeasureButtonClicked();
                }

                updateUIComponents();
            }
        };
        // The parameter array is not read by doInBackground.
        mMeasuringTask.execute(new String[1]);
    }


    protected void showAdjustmentDoneButton() {
        // The visibility check makes repeated calls count the button once, while the label is
        // refreshed on every call.
        if (mAdjustmentDoneButton.getVisibility() != View.VISIBLE) {
            incButton();
            mAdjustmentDoneButton.setVisibility(View.VISIBLE);
        }
        // Only the shim-aligning state labels the button as shimming done; every other state, or
        // no state, uses the adjustment label.
        if (mCurrentState != null && mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_SHIM) {
            mAdjustmentDoneButton.setText(getResources().getString(R.string.ShimmingDoneKey));
        } else {
            mAdjustmentDoneButton.setText(getResources().getString(R.string.AdjustmentDoneKey));
        }
    }

    protected void hideAdjustmentDoneButton() {
        if (mAdjustmentDoneButton.getVisibility() != View.GONE) {
            decButton();
            mAdjustmentDoneButton.setVisibility(View.GONE);
        }
    }

    protected void showDoneButton() {
        // Counted once however often it is called; the label reads alignment done only in the
        // as-corrected result state.
        if (mDoneButton.getVisibility() != View.VISIBLE) {
            incButton();
            mDoneButton.setVisibility(View.VISIBLE);
        }
        if (mCurrentState != null && mCurrentState.getId() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID) {
            mDoneButton.setText(getResources().getString(R.string.AlignmentDoneKey));
        } else {
            mDoneButton.setText(getResources().getString(R.string.DoneKey));
        }
    }

    protected void hideDoneButton() {
        if (mDoneButton.getVisibility() != View.GONE) {
            decButton();
            mDoneButton.setVisibility(View.GONE);
        }
    }

    protected void showAdjustButton() {
        // Counted once, so repeated calls leave mNoOfButtons unchanged.
        if (mAdjustButton.getVisibility() != View.VISIBLE) {
            incButton();
            mAdjustButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideAdjustButton() {
        if (mAdjustButton.getVisibility() != View.GONE) {
            decButton();
            mAdjustButton.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized with decButton so a count change and its padding update do not interleave.
     */
    protected synchronized void incButton() {
        mNoOfButtons++;
        updatePadding();
    }

    protected synchronized void decButton() {
        mNoOfButtons--;
        updatePadding();
    }

    /**
     * Returns whether the Record button may be enabled depending on the status of the different values,
     * including sensor status, angle exactness and distance.
     */
    protected boolean isAngleAndDistanceStatusOK() {

        boolean lStatus = true;

        // Angle and distance Status
        if (mWarningStatusOK && mDistanceOKMovable && mDistanceOKStationary && (mFirstMeasurement || (mAngleOKMovable && mAngleOKStationary))) {
            lStatus = true;
        } else {
            lStatus = false;
        }

        // If the setup uses fixed positions, the angle
        // excellent status should be checked too
        if (usesFixedPositions()) {
            if (lStatus && mAngleExcellentMovable && mAngleExcellentStationary) {
                lStatus = true;
            } else {
                lStatus = false;
            }

        }

        return lStatus;
    }

    /**
     * Returns whether or not this measurement setup uses fixed positions.
     *
     * @return true if the setup uses fixed positions, false otherwise.
     */
    protected boolean usesFixedPositions() {
        return mFixedPositions;
    }

    protected abstract void updateButtonText();

    //*******************************************************************
    //
    //    Private/Protected Helper Methods
    //
    // ******************************************************************
    private void handleDoneButton() {

        long delay = 0;

        // In states 11 and 12 there is a small delay
        // for showing/hiding the done button
        if ((mCurrentState != null) && (mCurrentState.getId() == BaseStateMachine.STATE_RESULT_AS_FOUND_ID || mCurrentState.getId() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID)) {
            delay=DONE_BUTTON_DELAY;
        }

        // Posted to the main looper, so the button work happens on the UI thread whichever thread
        // called.
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Locks the runnable itself, a new object for each call.
                synchronized (this) {

                    // Checked when the task runs, since the fragment may stop being resumed during
                    // the delay.
                    if (isResumed()) {

                        // When allowed, both done and adjust become clickable, with done green and
                        // adjust blue.
                        if (mDoneButtonShouldBeEnabled) {
                            mDoneButton.setEnabled(true);
                            mAdjustButton.setEnabled(true);

                            if (mVerticalRatioOK && mVerticalOffsetOK && mHorizontalRatioOK && mHorizontalOffsetOK) {
                                mDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
                                mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                            } else {
                                mDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
                                mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                            }

                        } else {
                            // When blocked, done turns red and adjust stays blue; both are
                            // null-checked here.
                            if (mDoneButton != null) {
                                mDoneButton.setEnabled(false);
                                mDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
                            }
                            if (mAdjustButton != null) {
                                mAdjustButton.setEnabled(false);
                                mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                            }
                        }
                    }
                }
            }
        }, delay);
    }

    private void updateRecordButton() {
        // A caller-disabled record button, or a running 9-3 toggle with fixed positions, forces it
        // disabled and red before any sensor status is looked at.
        if (!mRecordButtonShouldBeEnabled || (usesFixedPositions() && mIsToggling93)) {
            mRecordButton.setEnabled(false);
            mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
            return;
        } else {
            mRecordButton.setEnabled(true);
        }

        boolean lStatus = true;

        // Angle and distance Status
        lStatus = isAngleAndDistanceStatusOK();

        // If enabled, set the color and return
        if (lStatus) {

            if (mAngleExcellentMovable && mAngleExcellentStationary) {
                mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
            } else {
                mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
            }
        } else {
            mRecordButton.setEnabled(false);
            mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
        }
    }

    private void updatePadding() {
        // Fewer visible buttons get more padding. Example: record and remeasure shown gives a
        // count of 2, so only the first padding view shows; a third button hides both; one or none
        // shows both.
        if (mNoOfButtons > 2) {
            // 3 or more buttons
            mPaddingView1.setVisibility(View.GONE);
            mPaddingView2.setVisibility(View.GONE);
        } else if (mNoOfButtons > 1) {
            // 2 buttons
            mPaddingView1.setVisibility(View.VISIBLE);
            mPaddingView2.setVisibility(View.GONE);
        } else {
            // 1 button
            mPaddingView1.setVisibility(View.VISIBLE);
            mPaddingView2.setVisibility(View.VISIBLE);
        }
    }

    private boolean withinRollToleranceRange(float tolerance, long averagingTime, List<TimeStampedRollValue> rollValues) {
        synchronized (rollValues) {
            // No samples, or a history shorter than averagingTime, gives false, so at least
            // averagingTime ms of samples are needed before an automatic record.
            if (rollValues == null || rollValues.isEmpty()) {
                Log.v(TAG, "Empty or null roll values returning false");
                Log.d("GLTesting", "getting null value");
                return false;
            }

            int nPoints = rollValues.size();
            long tStart = rollValues.get(0).getTimeStamp();
            long tEnd = rollValues.get(nPoints - 1).getTimeStamp();
            if (tEnd - tStart >= averagingTime) {

                float maxRoll = -Float.MAX_VALUE;
                float minRoll = Float.MAX_VALUE;

                // Walks newest to oldest, tracking min and max, and stops at the first sample at
                // least averagingTime older than the newest, including that sample. Example:
                // samples at 0, 400, 900 and 1100 ms with rolls 0.010, 0.012, 0.011, 0.013; tEnd
                // is 1100, the walk stops at t=0 (1100 is at least 1000), the spread 0.013 minus
                // 0.010 is 0.003, below ROLL_TOLERANCE, so true.
                for (int i = nPoints - 1; i >= 0; i--) {
                    float roll = rollValues.get(i).getRoll();
                    long tRoll = rollValues.get(i).getTimeStamp();

                    if (roll < minRoll) {
                        minRoll = roll;
                    }
                    if (roll > maxRoll) {
                        maxRoll = roll;
                    }

                    if (tEnd - tRoll >= averagingTime) {
                        return (maxRoll - minRoll < tolerance);
                    }
                }
            }
        }
        // Reached only when the span is shorter than averagingTime; with a long enough span the
        // oldest sample ends the loop.
        return false;
    }

    /**
     * One roll sample with its arrival time from System.currentTimeMillis; the timestamps define
     * the averaging window.
     */
    private class TimeStampedRollValue {
        private float mRoll;
        private long mTimeStamp;

        private TimeStampedRollValue(float roll) {
            mRoll = roll;
            mTimeStamp = System.currentTimeMillis();
        }

        public float getRoll() {
            return mRoll;
        }

        private long getTimeStamp() {
            return mTimeStamp;
        }
    }

    public View createView(View rootView) {
        // Found first because each show or hide helper updates these padding views.
        mPaddingView1 = rootView.findViewById(R.id.padding_view_1);
        mPaddingView2 = rootView.findViewById(R.id.padding_view_2);

        mRecordButton = (ButtonRectangle) rootView.findViewById(R.id.record_button);
        mRecordButton.setRippleSpeed(30.0f);
        mRecordButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
        mRecordButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
        // Every button routes to onClick, which tells them apart by reference.
        mRecordButton.setOnClickListener(this);

        mToggle93Button = (ButtonRectangle) rootView.findViewById(R.id.toggle_9_3_button);
        // Without the uses_fixed_positions resource the toggle gets no click listener, and
        // showToggle93Button and hideToggle93Button do nothing.
        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
            mToggle93Button.setRippleSpeed(30.0f);
            mToggle93Button.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mToggle93Button.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mToggle93Button.setOnClickListener(this);
        }

        mSensorStatusButton = (ImageAndTextButton) rootView.findViewById(R.id.sensor_status_button);
        mSensorStatusButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        mSensorStatusButton.setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
        mSensorStatusButton.setTextSize(getResources().getDimension(R.dimen.text_size_sensor_status_button));
        mSensorStatusButton.setOnClickListener(this);

        mSensorValues = rootView.findViewById(R.id.sensor_values_table);

        if (mSensorValues != null) {
            mLiveViewSAngle = (TextView) mSensorValues.findViewById(R.id.live_view_s_angle);
            mLiveViewMAngle = (TextView) mSensorValues.findViewById(R.id.live_view_m_angle);
            mLiveViewSDistance = (TextView) mSensorValues.findViewById(R.id.live_view_s_distance);
            mLiveViewMDistance = (TextView) mSensorValues.findViewById(R.id.live_view_m_distance);
        }

        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
            mFixedPositionsImage = rootView.findViewById(R.id.fixed_positions);
        }

        mAdjustmentDoneButton = (ButtonRectangle) rootView.findViewById(R.id.adjustment_done_button);
        // Each optional button is hidden directly rather than through a hide helper, so it is not
        // counted in mNoOfButtons; the show helpers count it when it appears.
        if (mAdjustmentDoneButton != null) {
            mAdjustmentDoneButton.setRippleSpeed(30.0f);
            mAdjustmentDoneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mAdjustmentDoneButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mAdjustmentDoneButton.setOnClickListener(this);
            mAdjustmentDoneButton.setVisibility(View.GONE);
        }

        mRemeasureButton = (ButtonRectangle) rootView.findViewById(R.id.remeasure_button);
        if (mRemeasureButton != null) {
            mRemeasureButton.setRippleSpeed(30.0f);
            mRemeasureButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mRemeasureButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mRemeasureButton.setOnClickListener(this);
            mRemeasureButton.setVisibility(View.GONE);
        }

        mAdjustButton = (ButtonRectangle) rootView.findViewById(R.id.align_button);
        if (mAdjustButton != null) {
            mAdjustButton.setRippleSpeed(30.0f);
            mAdjustButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mAdjustButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mAdjustButton.setOnClickListener(this);
            mAdjustButton.setVisibility(View.GONE);
        }

        mDoneButton = (ButtonRectangle) rootView.findViewById(R.id.done_button);
        if (mDoneButton != null) {
            mDoneButton.setRippleSpeed(30.0f);
            mDoneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mDoneButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mDoneButton.setOnClickListener(this);
            mDoneButton.setVisibility(View.GONE);
        }

        // Also hidden directly, so mNoOfButtons does not change here; showRecordButton counts it
        // when shown.
        mRecordButton.setVisibility(View.GONE);

        // In auto mode the label is a fixed resource string; otherwise a subclass supplies it, but
        // only once a state is known.
        if (mAutoMeasure) {
            mRecordButton.setText(getResources().getString(R.string.Automatic1Key));
        } else if (mCurrentState != null) {
            updateButtonText();
        }

        // Set before the refresh; updateUIComponents still does nothing unless the fragment is
        // visible.
        mInitializedView = true;
        updateUIComponents();

        return rootView;
    }

    @Override
    public void addMeasureButtonListener(IFragmentListener listener) {
        mFragmentListeners.add(listener);
    }

    /**
     * The running task reads this field on each step, so a change during a record also changes how
     * long it waits.
     */
    public void setFilterLength(int filterLength) {
        mFilterLength = filterLength;
    }

    public List<IFragmentListener> getListeners() {
        return mFragmentListeners;
    }

    public void setRecordButtonText(String text) {
        mRecordButton.setText(text);
    }

    /**
     * Hides the record button.
     * Caution: This will set visibility GONE and the layout
     * might need an update. Call update to reflect this.
     */
    public void hideRecordButton() {
        // Guarded like the other hide helpers, so the count drops only when the button was not
        // already gone.
        if (mRecordButton.getVisibility() != View.GONE) {
            decButton();
            mRecordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the record button.
     * Caution: This will set visibility VISIBLE and the layout
     * might need an update. Call update to reflect this.
     */
    public void showRecordButton() {
        if (mRecordButton.getVisibility() != View.VISIBLE) {
            incButton();
            mRecordButton.setVisibility(View.VISIBLE);
        }
    }

    public void showToggle93Button() {
        // Does nothing unless the uses_fixed_positions resource is true, matching createView, so
        // the count never includes a toggle that was not set up.
        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
            if (mToggle93Button.getVisibility() != View.VISIBLE) {
                incButton();
                mToggle93Button.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideToggle93Button() {
        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
            if (mToggle93Button.getVisibility() != View.GONE) {
                decButton();
                mToggle93Button.setVisibility(View.GONE);
            }
        }
    }

    public void hideRemeasureButton() {
        if (mRemeasureButton.getVisibility() != View.GONE) {
            decButton();
            mRemeasureButton.setVisibility(View.GONE);
        }
    }

    public void showRemeasureButton() {
        if (mRemeasureButton.getVisibility() != View.VISIBLE) {
            incButton();
            mRemeasureButton.setVisibility(View.VISIBLE);
        }
    }

    public void enableRecordButton() {
        // Each enable and disable method only sets its flag and requests a refresh; the button
        // state itself is decided in updateUIComponents.
        mRecordButtonShouldBeEnabled = true;
        updateUIComponents();
    }

    public void disableRecordButton() {
        mRecordButtonShouldBeEnabled = false;
        updateUIComponents();
    }

    public void enableToggle93Button() {
        mToggle93ButtonShouldBeEnabled = true;
        updateUIComponents();
    }

    public void disableToggle93Button() {
        mToggle93ButtonShouldBeEnabled = false;
        updateUIComponents();
    }

    public void enableDoneButton() {
        mDoneButtonShouldBeEnabled = true;
        updateUIComponents();
    }

    public void disableDoneButton() {
        mDoneButtonShouldBeEnabled = false;
        updateUIComponents();
    }

    protected abstract void onToggle93ButtonPressed();

    public Machine getMachine() {
        // Returns null when not visible, so callers must handle null.
        if (isVisible()) {
            return ((TksaApplication) getActivity().getApplication()).getMachine();
        }
        return null;
    }

    public boolean isDistanceOKMovable() {
        return mDistanceOKMovable;
    }

    public boolean isDistanceOKStationary() {
        return mDistanceOKStationary;
    }

    public boolean isAngleExcellentMovable() {
        return mAngleExcellentMovable;
    }

    public boolean isAngleExcellentStationary() {
        return mAngleExcellentStationary;
    }

    public boolean isWarningStatusOK() {
        return mWarningStatusOK;
    }

    public void setIsToggling93(boolean isToggling93) {
        mIsToggling93 = isToggling93;
    }

    public double getSDistanceValue() {
        return mSDistanceValue;
    }

    public void setSDistanceValue(double sDistanceValue) {
        mSDistanceValue = sDistanceValue;
    }

    public double getMDistanceValue() {
        return mMDistanceValue;
    }

    public void setMDistanceValue(double mDistanceValue) {
        mMDistanceValue = mDistanceValue;
    }

    public void setDistanceOKMovable(boolean distanceOKMovable) {
        mDistanceOKMovable = distanceOKMovable;
    }

    public boolean isAngleOKMovable() {
        return mAngleOKMovable;
    }

    public void setAngleOKMovable(boolean angleOKMovable) {
        mAngleOKMovable = angleOKMovable;
    }

    public boolean isAngleOKStationary() {
        return mAngleOKStationary;
    }

    public void setAngleOKStationary(boolean angleOKStationary) {
        mAngleOKStationary = angleOKStationary;
    }

    public void setDistanceOKStationary(boolean distanceOKStationary) {
        mDistanceOKStationary = distanceOKStationary;
    }

    public double getmSAngleValue() {
        return mSAngleValue;
    }

    public double getmMAngleValue() {
        return mMAngleValue;
    }

    public void setAngleExcellentMovable(boolean angleExcellentMovable) {
        Log.v(TAG, "setAngleExcellentMovable() " + angleExcellentMovable);
        mAngleExcellentMovable = angleExcellentMovable;
    }

    public void setAngleExcellentStationary(boolean angleExcellentStationary) {
        Log.v(TAG, "setAngleExcellentStationary() " + angleExcellentStationary);
        mAngleExcellentStationary = angleExcellentStationary;
    }

    public void removeMeasureButtonListener(IFragmentListener listener) {
        mFragmentListeners.remove(listener);
    }

    public void resetMeasurement() {
        // Makes the next record skip the angle-OK check, as a remeasure click does.
        mFirstMeasurement = true;
    }

    public void setNewMeasurement(boolean newMeasurement) {
        mFirstMeasurement = newMeasurement;
    }

    public boolean isNewMeasurement() {
        return mFirstMeasurement;
    }

    public boolean isIsToggling93() {
        return mIsToggling93;
    }
}
