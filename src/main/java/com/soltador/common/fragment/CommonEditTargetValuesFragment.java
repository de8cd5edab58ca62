/*
 * Lets the user edit a machine's four thermal-growth target values (vertical and horizontal offset
 * and angle) on cards, then returns them to the calling activity. onCreate clones the machine
 * passed in the arguments into an untouched original and a separate working copy. Card listeners
 * set in onStart write each edit into the working copy, and updateCards pushes the working values
 * back into the card fields. The calculation card forwards its three choices to the host activity,
 * which must implement the listener interface. The up button finishes the activity with RESULT_OK
 * and the working copy if any of the four values differs from the original, otherwise with
 * RESULT_CANCELED.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.activity.CommonEditTargetValuesActivity;
import com.soltador.common.helper.StringHelper;
import com.soltador.common.view.cards.OffLineTargetValuesCard;
import com.soltador.common.view.cards.SelectTargetValuesCalculationCard;
import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

public abstract class CommonEditTargetValuesFragment <T extends Machine> extends CardFragment<T> {

    public static final String TAG = CommonEditTargetValuesFragment.class.getSimpleName();

    /**
     * Bundle key under which the caller passes the machine as a Parcelable; onCreate reads it.
     */
    public static final String ARG_MACHINE = "ARG_MACHINE";

    /**
     * Snapshot of the machine as it arrived; only read, as the baseline that hasValuesChanged
     * compares against.
     */
    protected T mOriginalValues;
    /**
     * Working copy that every card edit, reset and setTemporaryValues call changes, and that
     * sendTargetValues returns to the caller.
     */
    protected T mTemporaryValues;

    /**
     * The host activity, cast in onAttach; receives the calculation choices made on the
     * calculation card.
     */
    private CommonEditTargetValuesFragmentListener mFragmentListener;
    protected OffLineTargetValuesCard mOffLineTargetValuesCard;

    private boolean mFullScreen;

    private ButtonRectangle mDone;

    @Override
    public void scrollToTop() {
        super.scrollToTop();
    }

    @Override
    protected void addCards() {
        Log.d(TAG, "addCards()");

        // In the "com.soltador.train" package the field mOffLineTargetValuesCard is added as is, so it
        // must already be assigned before addCards() runs; the other packages create a fresh card
        // and look it up later through getCard().
        if (getActivity().getApplicationContext().getPackageName().equalsIgnoreCase("com.soltador.train")) {
            addCardFragments(mOffLineTargetValuesCard, SelectTargetValuesCalculationCard.newInstance());

        } else {
            addCardFragments(OffLineTargetValuesCard.newInstance(), SelectTargetValuesCalculationCard.newInstance());
        }
    }

    /**
     * Despite the called method's name, this only refreshes the offline target values card with
     * the machine's four values.
     */
    @Override
    protected void updateCards(T machine) {
        updateSelectTargetValuesCalculationCard(machine);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        
        super.onCreate(savedInstanceState);

        // Without ARG_MACHINE both value fields stay null.
        if (getArguments() != null && getArguments().containsKey(ARG_MACHINE)) {

            T machine = getArguments().getParcelable(ARG_MACHINE);
            // Cloning twice gives two distinct objects, so edits to the working copy leave the
            // original as a stable baseline.
            mOriginalValues = getMachineClone(machine);

            mTemporaryValues = getMachineClone(mOriginalValues);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        
        super.onAttach(activity);

        // Failing fast here names the activity in the message instead of surfacing as a bare cast
        // error later.
        try {
            mFragmentListener = (CommonEditTargetValuesFragmentListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() +
                  " must implement CommonEditTargetValuesFragmentListener");
        }
    }


    @Override
    protected int getLayout() {
        Log.d(TAG, "getLayout()");
        
        // This layout supplies the done_button that onViewCreated looks up.
        return R.layout.fragment_edit_target_values;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        
        super.onViewCreated(view, savedInstanceState);

        mDone = (ButtonRectangle) view.findViewById(R.id.done_button);
        // The done button is hidden; results are returned through the up button instead.
        mDone.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        
        super.onStart();

        // The same package check as addCards picks where the offline card lives: the field in the
        // train package, otherwise the instance found by getCard().
        if (getActivity().getApplicationContext().getPackageName().equalsIgnoreCase("com.soltador.train")) {
            if (mOffLineTargetValuesCard != null) {
                mOffLineTargetValuesCard.setListener(new OffLineTargetValuesCard.OnOffLineTargetValuesCardChangedListener() {
                    @Override
                    public void onCardClicked(OffLineTargetValuesCard card) {

                    }

                    @Override
                    public void onVerticalOffsetChanged(double offset) {
                        Log.d(TAG, "onVerticalOffsetChanged " + offset);
                        // Each change is written straight into the working copy, so no separate
                        // save step is needed before leaving.
                        mTemporaryValues.setThermalGrowthVerticalOffset(offset);
                    }

                    @Override
                    public void onVerticalAngleChanged(double angle) {
                        mTemporaryValues.setThermalGrowthVerticalAngle(angle);
                    }

                    @Override
                    public void onHorizontalOffsetChanged(double offset) {
                        mTemporaryValues.setThermalGrowthHorizontalOffset(offset);
                    }

                    @Override
                    public void onHorizontalAngleChanged(double angle) {
                        mTemporaryValues.setThermalGrowthHorizontalAngle(angle);
                    }

                    @Override
                    public void onFocusChanged(boolean hasFocus) {

                    }
                });
            }
        } else {
            OffLineTargetValuesCard offLineTargetValuesCard = (OffLineTargetValuesCard) getCard(OffLineTargetValuesCard.class);
            if (offLineTargetValuesCard != null) {
                offLineTargetValuesCard.setListener(new OffLineTargetValuesCard.OnOffLineTargetValuesCardChangedListener() {
                    @Override
                    public void onCardClicked(OffLineTargetValuesCard card) {

                    }

                    @Override
                    public void onVerticalOffsetChanged(double offset) {
                        Log.d(TAG, "onVerticalOffsetChanged " + offset);
                        // Same wiring as the train branch, applied to the card instance added by
                        // addCards().
                        mTemporaryValues.setThermalGrowthVerticalOffset(offset);
                    }

                    @Override
                    public void onVerticalAngleChanged(double angle) {
                        mTemporaryValues.setThermalGrowthVerticalAngle(angle);
                    }

                    @Override
                    public void onHorizontalOffsetChanged(double offset) {
                        mTemporaryValues.setThermalGrowthHorizontalOffset(offset);
                    }

                    @Override
                    public void onHorizontalAngleChanged(double angle) {
                        mTemporaryValues.setThermalGrowthHorizontalAngle(angle);
                    }

                    @Override
                    public void onFocusChanged(boolean hasFocus) {

                    }
                });
            }
        }


        SelectTargetValuesCalculationCard selectTargetValuesCalculationCard = (SelectTargetValuesCalculationCard) getCard(SelectTargetValuesCalculationCard.class);
        if (selectTargetValuesCalculationCard != null) {
            selectTargetValuesCalculationCard.setListener(new SelectTargetValuesCalculationCard.OnSelectTargetValuesCalculationCardChangedListener() {
              
            	@Override
            	public void onCardClicked(SelectTargetValuesCalculationCard card) {
                	
            	}
            	
                @Override
                public void onThermalGrowthSelected() {
                    // The null checks keep a selection from failing if the fragment is no longer
                    // attached.
                    if(mFragmentListener != null){
                        mFragmentListener.onOpenThermalGrowthCalculation();
                    }
                }

                @Override
                public void onFootValuesSelected() {
                    if(mFragmentListener != null){
                        mFragmentListener.onOpenFeetCalculation();
                    }
                }

                @Override
                public void onHotAndColdSelected() {
                    if(mFragmentListener != null){
                        mFragmentListener.onOpenHotToColdCalculation();
                    }
                }

            });
        }

        // Each space in the label becomes a line break, so a label "A B" is shown as "A\nB" on the
        // up button.
        setUp(StringHelper.join(getString(R.string.MachineInformationKey).split(" "), "\n"),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "up()");

                    // Leaving the screen clears the stored "default_target_values_calculation"
                    // preference; commit() writes it synchronously before the activity finishes.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                	sharedPreferences.edit()
                            .remove("default_target_values_calculation")
                            .commit();

                    sendTargetValuesConditionally();
                }
            });
        setTitle(R.string.MachineInfoTargetValuesKey);
        setSubTitle(null);

        // The next button is used as a reset control rather than forward navigation.
        setNext(R.string.TargetValuesResetKey, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "reset()");

                resetTargetValues();
            }
        });

        // Runs after the listeners are set so the cards show the current working values, including
        // any edits kept from before a restart.
        updateCards(mTemporaryValues);
    }

    /**
     * Must return an independent copy: if it returned the same object, edits would also change
     * mOriginalValues and hasValuesChanged would always report false.
     */
    protected abstract T getMachineClone(T machine);

    /**
     * Zeroes all four values in the working copy and refreshes the cards; if the original values
     * were also all zero, leaving afterwards counts as no change and returns RESULT_CANCELED.
     */
    protected void resetTargetValues() {
        Log.d(TAG, "reset()");

        mTemporaryValues.setThermalGrowthHorizontalOffset(0);
        mTemporaryValues.setThermalGrowthHorizontalAngle(0);
        mTemporaryValues.setThermalGrowthVerticalOffset(0);
        mTemporaryValues.setThermalGrowthVerticalAngle(0);

        updateCards(mTemporaryValues);
    }

    /**
     * Copies the machine's four values into the card held in the field; does nothing when that
     * field is null.
     */
    protected void updateOffLineTargetValuesCard(T machine) {
        if (mOffLineTargetValuesCard != null) {
            mOffLineTargetValuesCard.setVerticalOffsetValue(machine.getThermalGrowthVerticalOffset());
            mOffLineTargetValuesCard.setVerticalAngleValue(machine.getThermalGrowthVerticalAngle());
            mOffLineTargetValuesCard.setHorizontalOffsetValue(machine.getThermalGrowthHorizontalOffset());
            mOffLineTargetValuesCard.setHorizontalAngleValue(machine.getThermalGrowthHorizontalAngle());
        }
    }


    protected void updateSelectTargetValuesCalculationCard(T machine) {
        Log.d(TAG, "updateSelectTargetValuesCalculationCard()");

        // Any exception, such as getActivity() returning null while the fragment is detached, is
        // printed and dropped so a refresh never crashes the screen.
        try {
            if (getActivity().getApplicationContext().getPackageName().equalsIgnoreCase("com.soltador.train")) {
                if (mOffLineTargetValuesCard != null) {
                    mOffLineTargetValuesCard.setVerticalOffsetValue(machine.getThermalGrowthVerticalOffset());
                    mOffLineTargetValuesCard.setVerticalAngleValue(machine.getThermalGrowthVerticalAngle());
                    mOffLineTargetValuesCard.setHorizontalOffsetValue(machine.getThermalGrowthHorizontalOffset());
                    mOffLineTargetValuesCard.setHorizontalAngleValue(machine.getThermalGrowthHorizontalAngle());
                }
            } else {
                OffLineTargetValuesCard offLineTargetValuesCard = (OffLineTargetValuesCard) getCard(OffLineTargetValuesCard.class);
                if (offLineTargetValuesCard != null) {
                    offLineTargetValuesCard.setVerticalOffsetValue(machine.getThermalGrowthVerticalOffset());
                    offLineTargetValuesCard.setVerticalAngleValue(machine.getThermalGrowthVerticalAngle());
                    offLineTargetValuesCard.setHorizontalOffsetValue(machine.getThermalGrowthHorizontalOffset());
                    offLineTargetValuesCard.setHorizontalAngleValue(machine.getThermalGrowthHorizontalAngle());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the four values with exact double inequality, so 1.0 versus 1.0000001 counts as
     * changed while a value edited and then set back to its original counts as unchanged.
     */
    protected boolean hasValuesChanged() {
    	
    	Log.d(TAG, "hasValuesChanged()");
    	
    	boolean result = false;
    	
    	boolean verticalOffsetChanged = mOriginalValues.getThermalGrowthVerticalOffset() != mTemporaryValues.getThermalGrowthVerticalOffset();
    	boolean verticalAngleChanged = mOriginalValues.getThermalGrowthVerticalAngle() != mTemporaryValues.getThermalGrowthVerticalAngle();
    	boolean horizontalOffsetChanged = mOriginalValues.getThermalGrowthHorizontalOffset() != mTemporaryValues.getThermalGrowthHorizontalOffset();
    	boolean horizontalAngleChanged = mOriginalValues.getThermalGrowthHorizontalAngle() != mTemporaryValues.getThermalGrowthHorizontalAngle();
    	
    	result = verticalOffsetChanged || verticalAngleChanged || horizontalOffsetChanged || horizontalAngleChanged;
    	
    	Log.d(TAG, "hasValuesChanged() " + result);
    	
    	return result; 
    }

    protected void sendCancelled() {
        Log.d(TAG, "sendCancelled()");

        // RESULT_CANCELED carries no intent, so the caller keeps its own machine.
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    protected void sendTargetValues() {
        Log.d(TAG, "sendTargetValues()");

        Intent intent = new Intent();
        // The working copy goes back as a Parcelable extra under the activity's
        // EXTRA_UPDATED_MACHINE key.
        intent.putExtra(CommonEditTargetValuesActivity.EXTRA_UPDATED_MACHINE, mTemporaryValues);

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void sendTargetValuesConditionally() {
        Log.d(TAG, "sendTargetValuesConditionally()");

        Log.d(TAG, "hasValueChanged " + hasValuesChanged());

        if (hasValuesChanged()) {
        
        	// The global flag records the outcome for other screens before the activity finishes.
        	GlobalValues.isTargetValuesUpdated = true;
            sendTargetValues();
        } else {
        	
        	GlobalValues.isTargetValuesUpdated = false;
            sendCancelled();
        }
    }


    /**
     * Implemented by the host activity; each method opens one of the three calculations offered by
     * the calculation card.
     */
    public interface CommonEditTargetValuesFragmentListener {

        void onOpenThermalGrowthCalculation();
        void onOpenFeetCalculation();
        void onOpenHotToColdCalculation();
    }

    /**
     * Assigns the given object itself rather than a clone, so later card edits change that object;
     * the original baseline is not touched.
     */
    public void setTemporaryValues(T machine){
        Log.d(TAG, "setTemporaryValues()");

        mTemporaryValues = machine;

        updateCards(mTemporaryValues);
    }

    /**
     * Returns the live working copy, not a copy, so changes made by the caller show up in what is
     * sent back.
     */
    protected T getTemporaryValues(){
        Log.d(TAG, "getTemporaryValues()");
    	return mTemporaryValues;
    }
}
