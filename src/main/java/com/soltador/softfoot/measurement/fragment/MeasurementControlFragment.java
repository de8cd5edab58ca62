/*
 * Controls the soft-foot measurement screen: it shows or hides the record, done, remeasure, adjust
 * and assistance buttons to match the current measurement state, shows a demo-mode label, and
 * forwards assistance clicks to listeners. onNewMeasurementState stores each new state and then,
 * once the view is ready, refreshes the button text and visibility. onValue turns live readings
 * into tolerance flags and also triggers a refresh. The script callbacks disable the record button
 * while an animation script chain runs, and the assistance show and hide helpers keep the base
 * class's button counter in step with what is visible.
 */
package com.soltador.softfoot.measurement.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.activity.MeasureActivity;
import com.soltador.common.measurement.fragment.AbstractMeasurementControlFragment;
import com.soltador.common.measurement.fragment.IMeasurementControlFragment;
import com.soltador.common.measurement.listener.ISoftFootCalculationsListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.objects.Machine;
import com.soltador.opengllib.script.ScriptListener;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.softfoot.R;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

public class MeasurementControlFragment extends AbstractMeasurementControlFragment implements ScriptListener,

        ISoftFootCalculationsListener {

    private static final String TAG = MeasurementControlFragment.class.getSimpleName();
    private ButtonRectangle mAssistanceButton;
    private static final String MACHINE_KEY = "machine";


    /**
     * onClick casts every registered listener to this interface, so each listener must implement
     * it or a ClassCastException is thrown on an assistance click.
     */
    public interface IFragmentListener extends IMeasurementControlFragment.IFragmentListener {
        void onAssistanceButton();
    }

    /**
     * The arguments bundle is empty.
     */
    public static MeasurementControlFragment newInstance() {
        MeasurementControlFragment fragment = new MeasurementControlFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measure_controls, container, false);
        mAssistanceButton = (ButtonRectangle) view.findViewById(R.id.assistance_button);
        mAssistanceButton.setRippleSpeed(60f);
        mAssistanceButton.setBackgroundColor(getResources().getColor(R.color.skf_blue));
        mAssistanceButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 1));
        mAssistanceButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
        mAssistanceButton.setOnClickListener(this);

        // The button starts hidden without calling decButton, so the counter matches a hidden
        // button and the first showAssistanceButton call increments it once.
        mAssistanceButton.setVisibility(View.GONE);
        TextView textView = (TextView) view.findViewById(R.id.demo_mode);
        // This cast requires the hosting activity to be a MeasureActivity.
        boolean demoMode = ((MeasureActivity) getActivity()).isDemoMode();
        textView.setVisibility(demoMode ? View.VISIBLE : View.INVISIBLE);
        textView.setTypeface(FontLoader.getTypeface(getActivity(), 0));
        return createView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is set again on resume so that it follows the activity's current demo flag
        // whenever the screen comes back.
        TextView textView = (TextView) getView().findViewById(R.id.demo_mode);
        boolean demoMode = ((MeasureActivity) getActivity()).isDemoMode();
        textView.setVisibility(demoMode ? View.VISIBLE : View.INVISIBLE);
        textView.setTypeface(FontLoader.getTypeface(getActivity(), 0));

    }

    @Override
    public void onClick(View v) {
        // Clicks on mAdjustmentDoneButton are dropped here, assistance clicks go to the listeners,
        // and every other click goes to the base class handler.
        if (v != mAdjustmentDoneButton) {
            if (v == mAssistanceButton) {
                int count = getListeners().size();
                for (int i = 0; i < count; i++) {
                    ((IFragmentListener) getListeners().get(i)).onAssistanceButton();
                }
            } else {
                super.onClick(v);
            }
        }
    }

    @Override
    protected void updateUIComponents() {
        super.updateUIComponents();

        // The Runnable checks isVisible again because it may run later on the UI thread, after the
        // fragment has been hidden.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    Log.i(TAG, "Update UI in state " + mCurrentState.getId());

                    // In result states the buttons are done, remeasure and adjust. The correction
                    // state adds the assistance and remeasure buttons. In any of the sixteen point
                    // states only the record button is shown. Other ids leave visibility
                    // unchanged.
                    switch (mCurrentState.getId()) {
                        case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
                        case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
                            hideAssistanceButton();
                            hideRecordButton();
                            showDoneButton();
                            showRemeasureButton();
                            showAdjustButton();
                            break;
                        case BaseStateMachine.STATE_CORRECTION_ID:
                            hideAdjustButton();
                            showAssistanceButton();
                            showRemeasureButton();
                            hideDoneButton();
                            break;
                        case BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID:
                        case BaseStateMachine.STATE_MEASURE_FLT_FOUND_ID:
                        case BaseStateMachine.STATE_MEASURE_BRL_FOUND_ID:
                        case BaseStateMachine.STATE_MEASURE_BRT_FOUND_ID:
                        case BaseStateMachine.STATE_MEASURE_FRL_FOUND_ID:
                        case BaseStateMachine.STATE_MEASURE_FRT_FOUND_ID:
                        case BaseStateMachine.STATE_MEASURE_BLL_FOUND_ID:
                        case BaseStateMachine.STATE_MEASURE_BLT_FOUND_ID:
                        case BaseStateMachine.STATE_MEASURE_FLL_CORRECTED_ID:
                        case BaseStateMachine.STATE_MEASURE_FLT_CORRECTED_ID:
                        case BaseStateMachine.STATE_MEASURE_BRL_CORRECTED_ID:
                        case BaseStateMachine.STATE_MEASURE_BRT_CORRECTED_ID:
                        case BaseStateMachine.STATE_MEASURE_FRL_CORRECTED_ID:
                        case BaseStateMachine.STATE_MEASURE_FRT_CORRECTED_ID:
                        case BaseStateMachine.STATE_MEASURE_BLL_CORRECTED_ID:
                        case BaseStateMachine.STATE_MEASURE_BLT_CORRECTED_ID:
                            hideDoneButton();
                            hideAdjustButton();
                            hideRemeasureButton();
                            hideAssistanceButton();
                            showRecordButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // When the fragment is not visible nothing is posted, and the buttons keep their old state
        // until the next update while the fragment is visible.
        if (this.isVisible()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    protected boolean isAngleAndDistanceStatusOK() {
        // All five checks must pass. For example, a good distance on both units with an angle that
        // is not excellent on the movable unit returns false.
        boolean diagDistanceOK = isWarningStatusOK();
        if (diagDistanceOK &&
                isDistanceOKMovable() &&
                isDistanceOKStationary() &&
                isAngleExcellentMovable() &&
                isAngleExcellentStationary()) {
            return true;
        }
        return false;
    }

    @Override
    public void onNewMeasurementState(IMeasureState newState) {
        super.onNewMeasurementState(newState);
        // A null state is ignored, so mCurrentState keeps the previous state.
        if (newState == null) {
            return;
        }
        mCurrentState = newState;
        // Updates wait until the view is initialized and the fragment is added, because both
        // update methods use views and getResources.
        if (mInitializedView && isAdded()) {
            updateButtonText();
            updateUIComponents();
        }
    }

    @Override
    protected void updateButtonText() {
        // getButtonText gives a string resource id, which is turned into text here.
        setRecordButtonText(getResources().getString(mCurrentState.getButtonText()));
    }

    protected void showAssistanceButton() {
        // The visibility check stops a repeat call from counting the same button twice in
        // incButton.
        if (mAssistanceButton.getVisibility() != View.VISIBLE) {
            incButton();
            mAssistanceButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideAssistanceButton() {
        // The matching check means only the first hide after a show calls decButton.
        if (mAssistanceButton.getVisibility() != View.GONE) {
            decButton();
            mAssistanceButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onToggle93ButtonPressed() {
    }

    @Override
    public void onScriptStarted(ScriptState startedScript) {
        disableRecordButton();
    }

    @Override
    public void onScriptEnded(ScriptState endedScript) {
        // The record button is enabled again only when the ended script has no next state, so in a
        // chain of scripts it stays disabled until the last one finishes.
        if (endedScript.getNextState() == null) {
            enableRecordButton();
        }
    }

    @Override
    public void onValue(double horizontalOffset, double verticalOffset, double horizontalRatio, double verticalRatio) {
        Machine machine = getMachine();
        if (machine != null) {
            // Each flag uses an open range around zero: with a tolerance of 0.05, 0.049 and -0.049
            // pass but 0.05 fails. When there is no machine the flags keep their old values and
            // the UI still refreshes.
            mHorizontalOffsetOK = horizontalOffset < machine.getAcceptableOffsetTolerance() && horizontalOffset > -machine.getAcceptableOffsetTolerance();
            mVerticalOffsetOK = verticalOffset < machine.getAcceptableOffsetTolerance() && verticalOffset > -machine.getAcceptableOffsetTolerance();
            mHorizontalRatioOK = horizontalRatio < machine.getAcceptableAngleTolerance() && horizontalRatio > -machine.getAcceptableAngleTolerance();
            mVerticalRatioOK = verticalRatio < machine.getAcceptableAngleTolerance() && verticalRatio > -machine.getAcceptableAngleTolerance();
        }
        updateUIComponents();
    }

    @Override
    public void onMeasurementComplete() {
    }
}
