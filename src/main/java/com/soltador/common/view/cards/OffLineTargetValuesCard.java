/*
 * Lets the user enter four thermal growth values (vertical and horizontal offset and angle) and
 * draws them on two paper drawables. onCreate picks the input tolerance limit and the number of
 * decimals from the display unit. onViewCreated then builds a temporary Machine and wires each of
 * the four EditText fields with input filters and a focus listener. When a field loses focus, or
 * the horizontal angle gets the Done action, its text is parsed and converted by ValueFormatter.
 * The value is then stored, reported to the listener and written back formatted, and the papers
 * are redrawn from a fresh Machine. Public setters take the same path without calling the
 * listener, and the shared mHasFocus flag tells whether the card's fields hold focus.
 */
package com.soltador.common.view.cards;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.drawable.ThermalGrowthHorizontalPaper;
import com.soltador.common.drawable.ThermalGrowthVerticalPaper;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.objects.Machine;
import com.soltador.utilities.CustomLengthFilterIgnoreMinus;
import com.soltador.utilities.CustomToleranceFilter;
import com.soltador.utilities.Log;
import com.soltador.utilities.MaxFractionalDigits;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

public class OffLineTargetValuesCard extends FontHandlingFragment {
    /**
     * Log tag for every message in this class, taken from the class name.
     */
    public static final String TAG = OffLineTargetValuesCard.class.getSimpleName();

    private ImageView mVerticalImage;
    private ImageView mHorizontalImage;

    private EditText mVerticalOffsetInput;
    private EditText mVerticalAngleInput;
    private EditText mHorizontalOffsetInput;
    private EditText mHorizontalAngleInput;

    /**
     * Shared formatter obtained in onCreate. It converts between field text and stored values and
     * supplies the unit names in the titles, so it must exist before onViewCreated runs.
     */
    private ValueFormatter mValueFormatter;

    /**
     * Stored values in the formatter's internal units; NaN means no value yet. NaN is unequal to
     * every double, itself included, so the first update of each field always passes the change
     * check in the update and set methods.
     */
    private double mVerticalOffset = Double.NaN;
    private double mVerticalAngle = Double.NaN;
    private double mHorizontalOffset = Double.NaN;
    private double mHorizontalAngle = Double.NaN;

    /**
     * Drawables that show the values. The vertical one stays null in the train package; the
     * horizontal one is always created in setupHorizontalRow.
     */
    private ThermalGrowthVerticalPaper mVerticalPaper;
    private ThermalGrowthHorizontalPaper mHorizontalPaper;

    /**
     * Bound for the symmetric range -max..max that CustomToleranceFilter applies to all four
     * inputs. It is read from a dimension resource in onCreate.
     */
    private float mToleranceMaxValue;
    /**
     * Machine created in createTemporaryMachine and handed to both papers at setup. The update and
     * set methods keep its four values in step with the fields.
     */
    protected Machine mPaperMachine;
    /**
     * Decimal places allowed in each input: 2 for metric and 1 otherwise. Set in onCreate, before
     * the filters are built in onViewCreated.
     */
    private int mMaxFractions = 2;
    /**
     * True while the card is reported as focused. FocusListener changes it only on a transition,
     * together with an onFocusChanged call.
     */
    protected boolean mHasFocus;

    /**
     * Callbacks raised by the card: one per value when the user commits a changed entry, one when
     * the card's focus state flips, and one for a click on the card's root view.
     */
    public interface OnOffLineTargetValuesCardChangedListener {
        void onVerticalOffsetChanged(double value);

        void onVerticalAngleChanged(double value);

        void onHorizontalOffsetChanged(double value);

        void onHorizontalAngleChanged(double value);

        void onFocusChanged(boolean hasFocus);

        void onCardClicked(OffLineTargetValuesCard view);
    }

    /**
     * Single listener. Null is allowed and every call site checks for it, so leaving it unset just
     * drops the callbacks.
     */
    private OnOffLineTargetValuesCardChangedListener mOnOnOffLineTargetValuesCardChangedListener;

    /**
     * Replaces any previous listener; passing null stops all callbacks.
     */
    public void setListener(OnOffLineTargetValuesCardChangedListener listener) {
        mOnOnOffLineTargetValuesCardChangedListener = listener;
    }

    /**
     * Creates the card with an empty argument bundle; all configuration comes from resources and
     * the shared ValueFormatter in onCreate.
     */
    public static OffLineTargetValuesCard newInstance() {
        Bundle args = new Bundle();
        OffLineTargetValuesCard fragment = new OffLineTargetValuesCard();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the display unit before any view exists, because the tolerance limit and decimals
     * chosen here are built into the input filters in onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mValueFormatter = ValueFormatter.getInstance(getActivity());
        TypedValue value = new TypedValue();
        ValueFormatter.DisplayUnit mDisplayUnit = mValueFormatter.getDisplayUnit();
        ValueFormatter.DisplayUnit systemDefaultUnit = mValueFormatter.resolveSystemDefaultUnit(mDisplayUnit);

        // Both imperial units share one limit resource; METRIC and any other unit use the metric
        // one.
        switch (systemDefaultUnit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                getResources().getValue(R.dimen.custom_tolerance_max_value_imp, value, true);
                break;
            case METRIC:
            default:
                getResources().getValue(R.dimen.custom_tolerance_max_value_metric, value, true);
        }
        // getValue was called with resolveRefs true, so value holds the resolved dimension and
        // getFloat returns it as a plain number.
        mToleranceMaxValue = value.getFloat();
        // Uses the no-argument resolveSystemDefaultUnit, not the unit resolved above, to choose
        // the number of decimals.
        if (mValueFormatter.resolveSystemDefaultUnit() == ValueFormatter.DisplayUnit.METRIC) {
            mMaxFractions = 2;
        } else {
            mMaxFractions = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.off_line_target_values_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A click on the card root that no child consumes reports the card itself to the listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnOnOffLineTargetValuesCardChangedListener != null) {
                    mOnOnOffLineTargetValuesCardChangedListener.onCardClicked(OffLineTargetValuesCard.this);
                }
            }
        });
        
        // Must run before the rows are set up, because both paper drawables receive mPaperMachine
        // there.
        createTemporaryMachine();
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);
        setupVerticalRow(view.findViewById(R.id.vertical));
        setupHorizontalRow(view.findViewById(R.id.horizontal));
        setFont(view.findViewById(R.id.hint), FontHelper.FontStyle.LIGHT);
    }

    /**
     * Copies the current four fields into a new Machine, replacing any previous one. The fields
     * are NaN unless set earlier.
     */
    private void createTemporaryMachine() {
        Log.d(TAG, "createTemporaryMachine() setThermalGrowthVerticalOffset " + mVerticalOffset);
        mPaperMachine = new Machine();
        mPaperMachine.setThermalGrowthVerticalOffset(mVerticalOffset);
        mPaperMachine.setThermalGrowthVerticalAngle(mVerticalAngle);
        mPaperMachine.setThermalGrowthHorizontalOffset(mHorizontalOffset);
        mPaperMachine.setThermalGrowthHorizontalAngle(mHorizontalAngle);
    }

    /**
     * Sets the labels with unit names and configures the two vertical inputs. Outside the train
     * package it also builds the vertical paper.
     */
    private void setupVerticalRow(View v) {
        Log.d(TAG, "setupVerticalRow()");
        ((TextView) setFont(v.findViewById(R.id.vertical_title), FontHelper.FontStyle.MEDIUM))
                .setText(getString(R.string.ReportVerticalKey));
        ((TextView) setFont(v.findViewById(R.id.vertical_offset_title), FontHelper.FontStyle.MEDIUM))
                .setText(getString(R.string.ReportOffsetKey, mValueFormatter.getOffsetUnit()));
        ((TextView) setFont(v.findViewById(R.id.vertical_angle_title), FontHelper.FontStyle.MEDIUM))
                .setText(getString(R.string.ReportAngleKey, mValueFormatter.getAngleUnit()));

        mVerticalOffsetInput = (EditText) setFont(v.findViewById(R.id.vertical_offset_input), FontHelper.FontStyle.MEDIUM);
        // Filters run in array order on each edit. They allow at most mMaxFractions decimal
        // digits, at most five characters not counting a minus sign, and a value within
        // -mToleranceMaxValue..mToleranceMaxValue. Under metric, for example, two decimals are
        // accepted and a third is refused.
        mVerticalOffsetInput.setFilters(new InputFilter[] {new MaxFractionalDigits(mMaxFractions), new CustomLengthFilterIgnoreMinus(5), new CustomToleranceFilter(-mToleranceMaxValue, mToleranceMaxValue)});
        // Each input gets its own FocusListener subclass. On focus loss it first commits the typed
        // value, then lets the base class update the card's focus state.
        mVerticalOffsetInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.v(TAG, "onFocusChange() " + hasFocus);
                if (!hasFocus) {
                    // The trimmed text is parsed by SafeConverter and converted by the formatter
                    // into the stored offset unit before it is compared with the current value.
                    double value = mValueFormatter.toOffsetValue(SafeConverter.safeStringToFloat(mVerticalOffsetInput.getText().toString().trim()));
                    updateVerticalOffsetValue(value);
                }
                // Called after the value is committed, so when the listener hears
                // onFocusChanged(false) the new value has already been stored and reported.
                super.onFocusChange(v, hasFocus);
            }
        });

        mVerticalAngleInput = (EditText) setFont(v.findViewById(R.id.vertical_angle_input), FontHelper.FontStyle.MEDIUM);
        mVerticalAngleInput.setFilters(new InputFilter[] {new MaxFractionalDigits(mMaxFractions), new CustomLengthFilterIgnoreMinus(5), new CustomToleranceFilter(-mToleranceMaxValue, mToleranceMaxValue)});
        mVerticalAngleInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    double value = mValueFormatter.toAngleValue(SafeConverter.safeStringToFloat(mVerticalAngleInput.getText().toString().trim()));
                    updateVerticalAngleValue(value);
                }
                super.onFocusChange(v, hasFocus);
            }
        });

        // In the train package the vertical paper and mVerticalImage are not created, which is why
        // invalidatePapers checks mVerticalPaper for null.
        if ("com.soltador.train".equals(getActivity().getApplication().getPackageName())) {
            Log.d(TAG, "Train package");
        } else {
            mVerticalPaper = new ThermalGrowthVerticalPaper(BitmapFactory.decodeResource(
                    getResources(), R.drawable.result_koppling), BitmapFactory.decodeResource(
                    getResources(), R.drawable.result_koppling_right), true, false);
            mVerticalPaper.setOffsetString("");
            mVerticalPaper.setAngleString("");
            // The paper draws from mPaperMachine until the first invalidatePapers call gives it a
            // fresh Machine.
            mVerticalPaper.setMachine(mPaperMachine);
            mVerticalPaper.setOffset(0, 0, 50, -95);
            mVerticalImage = (ImageView) v.findViewById(R.id.vertical_paper);
            mVerticalImage.setImageDrawable(mVerticalPaper);
        }
    }

    /**
     * Same layout as the vertical row, plus a Done action on the horizontal angle input. The
     * horizontal paper is always built.
     */
    private void setupHorizontalRow(View v) {
        Log.d(TAG, "setupHorizontalRow()");
        ((TextView) setFont(v.findViewById(R.id.horizontal_title), FontHelper.FontStyle.MEDIUM))
                .setText(getString(R.string.ReportHorizontalKey));
        ((TextView) setFont(v.findViewById(R.id.horizontal_offset_title), FontHelper.FontStyle.MEDIUM))
                .setText(getString(R.string.ReportOffsetKey, mValueFormatter.getOffsetUnit()));
        ((TextView) setFont(v.findViewById(R.id.horizontal_angle_title), FontHelper.FontStyle.MEDIUM))
                .setText(getString(R.string.ReportAngleKey, mValueFormatter.getAngleUnit()));

        mHorizontalOffsetInput = (EditText) setFont(v.findViewById(R.id.horizontal_offset_input), FontHelper.FontStyle.MEDIUM);
        mHorizontalOffsetInput.setFilters(new InputFilter[] {new MaxFractionalDigits(mMaxFractions), new CustomLengthFilterIgnoreMinus(5), new CustomToleranceFilter(-mToleranceMaxValue, mToleranceMaxValue)});
        mHorizontalOffsetInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    double value = mValueFormatter.toOffsetValue(SafeConverter.safeStringToFloat(mHorizontalOffsetInput.getText().toString().trim()));
                    updateHorizontalOffsetValue(value);
                }
                super.onFocusChange(v, hasFocus);
            }
        });

        mHorizontalAngleInput = (EditText) setFont(v.findViewById(R.id.horizontal_angle_input), FontHelper.FontStyle.MEDIUM);
        mHorizontalAngleInput.setFilters(new InputFilter[] {new MaxFractionalDigits(mMaxFractions), new CustomLengthFilterIgnoreMinus(5), new CustomToleranceFilter(-mToleranceMaxValue, mToleranceMaxValue)});
        mHorizontalAngleInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    double value = mValueFormatter.toAngleValue(SafeConverter.safeStringToFloat(mHorizontalAngleInput.getText().toString().trim()));
                    updateHorizontalAngleValue(value);
                }
                super.onFocusChange(v, hasFocus);
            }
        });

        // Lets the Done key commit the horizontal angle without waiting for focus loss. When focus
        // later leaves, the text is parsed again, and updateHorizontalAngleValue does nothing
        // unless the result differs from the stored value.
        mHorizontalAngleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done key pressed from software keyboard
                if (mHorizontalAngleInput.hasFocus() && EditorInfo.IME_ACTION_DONE == actionId) {
                    double value = mValueFormatter.toAngleValue(SafeConverter.safeStringToFloat(mHorizontalAngleInput.getText().toString().trim()));
                    updateHorizontalAngleValue(value);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // of Done still runs.
                return false;
            }
        });

        mHorizontalPaper = new ThermalGrowthHorizontalPaper(BitmapFactory.decodeResource(
                getResources(), R.drawable.result_koppling), BitmapFactory.decodeResource(
                getResources(), R.drawable.result_koppling_right), true, false);
        mHorizontalPaper.setOffsetString("");
        mHorizontalPaper.setAngleString("");
        mHorizontalPaper.setMachine(mPaperMachine);
        mHorizontalPaper.setOffset(0, 0, 50, -95);
        mHorizontalImage = (ImageView) v.findViewById(R.id.horizontal_paper);
        mHorizontalImage.setImageDrawable(mHorizontalPaper);
    }

    /**
     * Commits a user-entered vertical offset, but only when it differs from the stored value. It
     * then stores it, mirrors it into mPaperMachine, notifies the listener, rewrites the field in
     * the formatter's format and redraws. For example, leaving the field twice with unchanged text
     * does the work once.
     */
    private void updateVerticalOffsetValue(double value) {
        Log.d(TAG, "updateVerticalOffsetValue(" + value + ")");
        if (value != mVerticalOffset) {
            mVerticalOffset = value;
            mPaperMachine.setThermalGrowthVerticalOffset(mVerticalOffset);
            if (mOnOnOffLineTargetValuesCardChangedListener != null) {
                mOnOnOffLineTargetValuesCardChangedListener.onVerticalOffsetChanged(value);
            }
            // Rewriting the text normalises what the user typed to the formatter's output. It
            // happens after the listener call, so the listener runs before the field text changes.
            mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue(mVerticalOffset, false));
            invalidatePapers();
        }
    }

    /**
     * Same steps as updateVerticalOffsetValue for the vertical angle, using the angle conversions
     * and onVerticalAngleChanged.
     */
    private void updateVerticalAngleValue(double value) {
        Log.d(TAG, "updateVerticalAngleValue(" + value + ")");
        if (value != mVerticalAngle) {
            mVerticalAngle = value;
            mPaperMachine.setThermalGrowthVerticalAngle(mVerticalAngle);
            if (mOnOnOffLineTargetValuesCardChangedListener != null) {
                mOnOnOffLineTargetValuesCardChangedListener.onVerticalAngleChanged(value);
            }
            mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(mVerticalAngle, false));
            invalidatePapers();
        }
    }

    /**
     * Same steps as updateVerticalOffsetValue for the horizontal offset, reporting through
     * onHorizontalOffsetChanged.
     */
    private void updateHorizontalOffsetValue(double value) {
        Log.d(TAG, "updateHorizontalOffsetValue(" + value + ")");
        if (value != mHorizontalOffset) {
            mHorizontalOffset = value;
            mPaperMachine.setThermalGrowthHorizontalOffset(mHorizontalOffset);
            if (mOnOnOffLineTargetValuesCardChangedListener!= null) {
                mOnOnOffLineTargetValuesCardChangedListener.onHorizontalOffsetChanged(value);
            }
            mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(mHorizontalOffset, false));
            invalidatePapers();
        }
    }

    /**
     * Same steps as updateVerticalOffsetValue for the horizontal angle, using the angle
     * conversions and onHorizontalAngleChanged.
     */
    private void updateHorizontalAngleValue(double value) {
        Log.d(TAG, "updateHorizontalAngleValue(" + value + ")");
        if (value != mHorizontalAngle) {
            mHorizontalAngle = value;
            mPaperMachine.setThermalGrowthHorizontalAngle(mHorizontalAngle);
            if (mOnOnOffLineTargetValuesCardChangedListener!= null) {
                mOnOnOffLineTargetValuesCardChangedListener.onHorizontalAngleChanged(value);
            }
            mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(mHorizontalAngle, false));
            invalidatePapers();
        }
    }

    /**
     * Gives each existing paper a Machine built from the four fields, then invalidates the image
     * views so they redraw. mPaperMachine is not passed here, so after the first call the papers
     * read the new Machine instead.
     */
    protected void invalidatePapers() {
        Log.d(TAG, "invalidatePapers()");
        // make new machine
        Machine machine = new Machine();
        machine.setThermalGrowthVerticalOffset(mVerticalOffset);
        machine.setThermalGrowthVerticalAngle(mVerticalAngle);
        machine.setThermalGrowthHorizontalOffset(mHorizontalOffset);
        machine.setThermalGrowthHorizontalAngle(mHorizontalAngle);
        // The vertical paper is absent in the train package. The horizontal one is used unguarded,
        // so this requires onViewCreated to have run.
        if (mVerticalPaper != null) {
            mVerticalPaper.setMachine(machine);
            // Reapplies the same setOffset arguments used when the paper was created.
            mVerticalPaper.setOffset(0, 0, 50, -95);
            mVerticalImage.invalidate();
        }
        mHorizontalPaper.setMachine(machine);
        mHorizontalPaper.setOffset(0, 0, 50, -95);
        mHorizontalImage.invalidate();
    }

    // public external setter that triggers UI refresh
    public void setVerticalOffsetValue(double offset) {
        // Unlike the update methods, the set methods never call the listener, so feeding a value
        // in raises no change callback. They require onViewCreated to have run, because the input
        // fields are used without a null check.
        Log.d(TAG, "setVerticalOffsetValue(" + offset + ")");
        if (offset != mVerticalOffset) {
            mVerticalOffset = offset;
            mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue(mVerticalOffset, false));
            mPaperMachine.setThermalGrowthVerticalOffset(mVerticalOffset);
            invalidatePapers();
        }
    }

    /**
     * Same as setVerticalOffsetValue for the vertical angle, formatted with fromAngleValue.
     */
    public void setVerticalAngleValue(double angle) {
        Log.d(TAG, "setVerticalAngleValue(" + angle + ")");
        if (angle != mVerticalAngle) {
            mVerticalAngle = angle;
            mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(mVerticalAngle, false));
            mPaperMachine.setThermalGrowthVerticalAngle(mVerticalAngle);
            invalidatePapers();
        }
    }

    /**
     * Same as setVerticalOffsetValue for the horizontal offset.
     */
    public void setHorizontalOffsetValue(double offset) {
        Log.d(TAG, "setHorizontalOffsetValue(" + offset + ")");
        if (offset != mHorizontalOffset) {
            mHorizontalOffset = offset;
            mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(mHorizontalOffset, false));
            mPaperMachine.setThermalGrowthHorizontalOffset(mHorizontalOffset);
            invalidatePapers();
        }
    }

    /**
     * Same as setVerticalOffsetValue for the horizontal angle, formatted with fromAngleValue.
     */
    public void setHorizontalAngleValue(double angle) {
        Log.d(TAG, "setHorizontalAngleValue(" + angle + ")");
        if (angle != mHorizontalAngle) {
            mHorizontalAngle = angle;
            mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(mHorizontalAngle, false));
            mPaperMachine.setThermalGrowthHorizontalAngle(mHorizontalAngle);
            invalidatePapers();
        }
    }

    /**
     * Returns the last state reported through onFocusChanged, not a live query of the input views.
     */
    public boolean hasFocus() {
        return mHasFocus;
    }

    /**
     * Returns the stored value in internal units; it is NaN until a value has been set or entered.
     */
    public double getVerticalOffset() {
        return mVerticalOffset;
    }

    public double getVerticalAngle() {
        return mVerticalAngle;
    }

    public double getHorizontalOffset() {
        return mHorizontalOffset;
    }

    public double getHorizontalAngle() {
        return mHorizontalAngle;
    }

    /**
     * Clearing focus fires the input's FocusListener with hasFocus false. That commits the typed
     * text and may send onFocusChanged(false). Requires the view to exist.
     */
    public void clearAllFocus() {
        if (mVerticalOffsetInput.hasFocus()) {
            mVerticalOffsetInput.clearFocus();
        }
        if (mVerticalAngleInput.hasFocus()) {
            mVerticalAngleInput.clearFocus();
        }
        if (mHorizontalOffsetInput.hasFocus()) {
            mHorizontalOffsetInput.clearFocus();
        }
        if (mHorizontalAngleInput.hasFocus()) {
            mHorizontalAngleInput.clearFocus();
        }
    }

    /**
     * Each input gets its own FocusListener instance, so each instance only ever sets the flag
     * that matches its own view id. The flag follows each focus event, set when focus is gained
     * and cleared when it is lost.
     */
    public class FocusListener implements View.OnFocusChangeListener {
        /**
         * Per-instance flags, one per input id, all starting false.
         */
        protected boolean mVerticalOffsetHasFocus = false;
        protected boolean mVerticalAngleHasFocus = false;
        protected boolean mHorizontalOffsetHasFocus = false;
        protected boolean mHorizontalAngleHasFocus = false;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The event's view id picks which flag to record. A view with another id changes no
            // flag but still runs the check below.
            if (v.getId() == R.id.vertical_offset_input) {
                mVerticalOffsetHasFocus = hasFocus;
            } else if (v.getId() == R.id.vertical_angle_input) {
                mVerticalAngleHasFocus = hasFocus;
            } else if (v.getId() == R.id.horizontal_offset_input) {
                mHorizontalOffsetHasFocus = hasFocus;
            } else if (v.getId() == R.id.horizontal_angle_input) {
                mHorizontalAngleHasFocus = hasFocus;
            }

            // When no flag of this instance is set, the card is reported unfocused; otherwise it
            // is reported focused. For example, when the vertical offset field gains focus its
            // flag becomes true, mHasFocus goes from false to true and onFocusChanged(true) fires
            // once. A second gain event finds mHasFocus already true and sends nothing.
            if (!mVerticalOffsetHasFocus && !mVerticalAngleHasFocus && !mHorizontalOffsetHasFocus && !mHorizontalAngleHasFocus) {
                // mHasFocus changes only together with a callback, so with no listener set it
                // keeps its old value.
                if (mOnOnOffLineTargetValuesCardChangedListener != null && mHasFocus) {
                    mHasFocus = false;
                    mOnOnOffLineTargetValuesCardChangedListener.onFocusChanged(mHasFocus);
                }
            } else {
                if (mOnOnOffLineTargetValuesCardChangedListener != null && !mHasFocus) {
                    mHasFocus = true;
                    mOnOnOffLineTargetValuesCardChangedListener.onFocusChanged(mHasFocus);
                }
            }
        }
    }
}
