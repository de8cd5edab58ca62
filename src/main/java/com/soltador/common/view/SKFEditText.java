/*
 * Single-line numeric input that holds a double in one of several modes (distance, temperature,
 * angle, offset, tolerance) and moves between typed text and that value through ValueFormatter's
 * per-mode to*Value and from*Value methods. setMode and setRange rebuild a DigitsInputFilter, with
 * this view as its listener, and rebuild the keyboard input type from the mode and the current
 * metric or imperial setting. Once a listener is registered, the view also gets its own editor,
 * focus and text callbacks. Gaining focus arms a pending clear so typed input replaces the old
 * text. Losing focus or pressing Done/Next reparses and reformats the text and reports the value.
 * The text size is refitted to the view width on every edit, resize and typeface change.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.DigitsInputFilter;
import com.soltador.utilities.Log;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

import java.lang.reflect.Field;

/**
 * Editor-action, focus and text-change callbacks are attached only while registerListener holds a
 * non-null listener. The digits-filter callback is attached whenever updateFilters builds a
 * filter.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class SKFEditText extends AppCompatEditText implements TextView.OnEditorActionListener, View.OnFocusChangeListener, DigitsInputFilter.IDigitsInputFilter, TextWatcher {

    // Accepted mode names. setMode maps null or any other string to MODE_NOT_SET, and the mode XML
    // attribute also goes through setMode.
    public static final String MODE_DISTANCE = "distance";
    public static final String MODE_TEMPERATURE = "temperature";
    public static final String MODE_ANGLE = "angle";
    public static final String MODE_NOT_SET = "";
    public static final String MODE_OFFSET = "offset";
    public static final String MODE_TOLERANCE = "tolerance";

    // updateFilters hands each BEFORE/AFTER pair to DigitsInputFilter for one mode and unit
    // system, for example 2 and 3 for metric offset. An AFTER value of 0 also drops the decimal
    // flag from the input type.
    public static final int DISTANCE_METRIC_DIGITS_BEFORE_DOT = 4;
    public static final int DISTANCE_METRIC_DIGITS_AFTER_DOT = 0;

    public static final int DISTANCE_IMPERIAL_DIGITS_BEFORE_DOT = 3;
    public static final int DISTANCE_IMPERIAL_DIGITS_AFTER_DOT = 1;

    public static final int OFFSET_METRIC_DIGITS_BEFORE_DOT = 2;
    public static final int OFFSET_METRIC_DIGITS_AFTER_DOT = 3;

    public static final int OFFSET_IMPERIAL_DIGITS_BEFORE_DOT = 3;
    public static final int OFFSET_IMPERIAL_DIGITS_AFTER_DOT = 2;

    public static final int ANGLE_METRIC_DIGITS_BEFORE_DOT = 2;
    public static final int ANGLE_METRIC_DIGITS_AFTER_DOT = 2;

    public static final int ANGLE_IMPERIAL_DIGITS_BEFORE_DOT = 3;
    public static final int ANGLE_IMPERIAL_DIGITS_AFTER_DOT = 1;

    public static final int TOLERANCE_METRIC_DIGITS_BEFORE_DOT = 1;
	public static final int TOLERANCE_METRIC_DIGITS_AFTER_DOT = 2;

    public static final int TOLERANCE_IMPERIAL_DIGITS_BEFORE_DOT = 2;
    public static final int TOLERANCE_IMPERIAL_DIGITS_AFTER_DOT = 1;

	public static final int TEMPERATURE_DIGITS_BEFORE_DOT = 3;
	public static final int TEMPERATURE_DIGITS_AFTER_DOT = 0;

	// Bounds for adjustTextSize in sp. initView converts them to pixels with the display's scaled
	// density, so a factor of 2 gives 16 px and 40 px.
	private static final float MIN_TEXT_SIZE = 8;
	private static final float MAX_TEXT_SIZE = 20;

    private static final String TAG = SKFEditText.class.getSimpleName();

    // Strings matched against the fontType and fontSize XML attributes.
    private static final String FONT_STYLE_BOLD = "bold";
    private static final String FONT_STYLE_MEDIUM = "medium";
    private static final String FONT_STYLE_LIGHT = "light";

    private static final String FONT_SIZE_BUTTON = "button";
    private static final String FONT_SIZE_SMALL = "small";
    private static final String FONT_SIZE_MEDIUM = "medium";
    private static final String FONT_SIZE_LARGE = "large";
    private static final String FONT_SIZE_MEGA = "mega";

    private static final FontHelper.FontStyle FONT_STYLE_DEFAULT = FontHelper.FontStyle.MEDIUM;
    private static final int FONT_SIZE_RESOURCE_DEFAULT = R.dimen.theme_text_size_large;

    // Applied only when the inherited text color is exactly white.
    private static final int COLOR_DEFAULT = Color.BLACK;

    private String mMode = MODE_NOT_SET;
    // Last parsed or set value, in the units the ValueFormatter methods use. getValue and
    // broadcastValue refresh it from the text.
    private double mValue;

    // Open range by default. It is replaced only by setRange, which the attributes reach only when
    // both range attributes parse.
    private double mMinValue = -Double.MAX_VALUE;
    private double mMaxValue = Double.MAX_VALUE;

    // Pixel bounds computed in initView from the sp constants.
    private float mMaxTextSize;
    private float mMinTextSize;

    // Digit limits chosen by updateFilters. An unset mode leaves them unchanged, so they stay 0
    // and 0 unless an earlier mode set them.
    private int mMaxDigitsAfterDot;
    private int mMaxDigisBeforeDot;

    // Set when focus is gained and cleared by the runnable posted from onDigitsFilter. Each
    // rebuilt filter is given the flag again, so a mode or range change while it is set keeps the
    // clear pending.
    private boolean mPendingClearInput;

	private ISKFEditText mListener;

	// Every updateFilters call rebuilds this. initView always reaches updateFilters through
	// setModeFromAttrs, so it is set before onFocusChange can use it.
	private DigitsInputFilter mFilter;

    // broadcastValue fires onValueChanged with the freshly parsed value. onFocusChanged fires
    // after this view's own focus handling, on both gain and loss.
    public interface ISKFEditText {
        void onValueChanged(SKFEditText view, String mode, double value);
        void onFocusChanged(SKFEditText view, boolean hasFocus);
    }

    public SKFEditText(Context context) {
        super(context);
        initView(context, null);
    }

    public SKFEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SKFEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    // Glyph widths change with the typeface, so the size is refitted. adjustTextConditionally
    // skips this in layout editor previews.
    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        adjustTextConditionally();
    }

    // The available width changes here, so the text is refitted to it.
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustTextConditionally();
    }

    // super is not called, so any selection set elsewhere is overridden at once.
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Always keep the cursor at the end of the text
        setSelection(getText().length());
    }

    // Returns the normal editable when one exists. Otherwise it reads a String field named mText
    // from the runtime class by reflection and wraps it in a new Editable; any exception is logged
    // and null is returned.
    @Override
    public Editable getText() {
        if (super.getEditableText() != null) {
            return super.getText();
        } else {
            // Reflection hack!
            try {
                Field field = getClass().getDeclaredField("mText");
                field.setAccessible(true);
                String text = (String) field.get(this);
                return Editable.Factory.getInstance().newEditable(text);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return null;
            }
        }
    }

    // Done and Next both hide the keyboard and publish the value. Returning false leaves the
    // action unconsumed, so the framework's default handling, such as moving focus on Next, still
    // runs.
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.v(TAG, "onEditorAction() " + actionId);

        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            hideKeyboard(v);
            broadcastValue();
        }

        return false;
    }

    // Gaining focus arms the pending clear in both this view and the current filter. Losing focus
    // publishes the value, then the listener is told either way.
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mPendingClearInput = true;
            mFilter.setPendingClearInput();
        } else {
            hideKeyboard(v);
            broadcastValue();
        }

        if (mListener != null) {
            mListener.onFocusChanged(this, hasFocus);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    // Refits the font on every edit while this watcher is attached, including the setText calls
    // from setValue and updateValueConditionally.
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        adjustTextSize(String.valueOf(getText()));
    }

    // Callback for the DigitsInputFilter built in updateFilters. While a clear is pending, it
    // posts a runnable on the current thread's looper that, about 5 ms later, replaces the whole
    // text with the source and moves the cursor to the end. For example, text 120 with source 7
    // becomes 7. The flag is cleared only inside the runnable.
    @Override
    public void onDigitsFilter(final CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
        Log.v(TAG, "onDigitsFilter() " + source);

        // Need to wait for digits filter to update dest
        if (mPendingClearInput) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setText(source);
                    setSelection(getText().length());

                    mPendingClearInput = false;
                }
            }, 5);
        }
    }

    // ---------------------- //
    // Public public methods  //
    // ---------------------- //

    public void registerListener(ISKFEditText listener) {
        // Stores the listener and attaches or detaches this view's own editor, focus and text
        // callbacks. A null listener therefore also turns off value publishing on focus loss, the
        // pending clear on focus gain, and refitting on edits.
        Log.v(TAG, "registerListener()");
        this.mListener = listener;

        if (this.mListener == null) {
            setOnEditorActionListener(null);
            setOnFocusChangeListener(null);
            removeTextChangedListener(this);
        } else {
            setOnEditorActionListener(this);
            setOnFocusChangeListener(this);
            addTextChangedListener(this);
        }
    }

    public void unregisterListener() {
        Log.v(TAG, "unregisterListener()");
        registerListener(null);
    }

    public void setMode(String mode) {
        // Both branches rebuild the filter and input type, so calling this again also picks up the
        // current metric setting. An unknown or null mode is logged and stored as MODE_NOT_SET.
        Log.v(TAG, "setMode() " + mode);
        if (!MODE_DISTANCE.equals(mode)
                && !MODE_TEMPERATURE.equals(mode)
                && !MODE_NOT_SET.equals(mode)
                && !MODE_ANGLE.equals(mode)
				&& !MODE_OFFSET.equals(mode)
				&& !MODE_TOLERANCE.equals(mode)) {
            Log.w(TAG, "Unsupported mode " + mode);
            mMode = MODE_NOT_SET;
            updateFilters();
        } else {
            mMode = mode;
            updateFilters();
        }
    }

    public void setRange(double minValue, double maxValue) {
        // The bounds reach input only through the filter rebuilt by updateFilters. The current
        // value and text are not checked against them here.
        Log.v(TAG, "setRange() " + minValue + " " + maxValue);
        mMinValue = minValue;
        mMaxValue = maxValue;
        updateFilters();
    }

    // Reparses the displayed text before returning, so a call also rewrites the text in its
    // formatted form. In MODE_NOT_SET the result is 0.
    public double getValue() {
        updateValueConditionally();

        Log.v(TAG, "getValue() " + mValue);

        return mValue;
    }

    // Stores the value and shows it formatted for the mode. In MODE_NOT_SET the value is stored
    // but the text is left as it was.
    public void setValue(double value) {
        Log.v(TAG, "setValue() " + value);
        mValue = value;

        if (MODE_TEMPERATURE.equals(mMode)) {
            setText(ValueFormatter.getInstance(getContext()).fromTemperatureValue(mValue, false));
        } else if (MODE_DISTANCE.equals(mMode)) {
            setText(ValueFormatter.getInstance(getContext()).fromDistanceValue(mValue, false));
        } else if (MODE_ANGLE.equals(mMode)) {
            setText(ValueFormatter.getInstance(getContext()).fromAngleValue(mValue, false));
        } else if (MODE_OFFSET.equals(mMode) || MODE_TOLERANCE.equals(mMode)) {
            // A tolerance is an offset limit and is shown as one.
            setText(ValueFormatter.getInstance(getContext()).fromOffsetValue(mValue, false));
        } else {
            Log.w(TAG, "Mode is not supported.");
        }
    }

    // ------------------------------ //
    // Private and protected methods  //
    // ------------------------------ //

    private void initView(Context context, AttributeSet attrs) {

		// A null context is rejected before any resource or attribute is read.
		if (context == null) {
			throw new IllegalStateException("Initiated with null context. Functionality broken");
		}

        setSingleLine();
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
        setSelectAllOnFocus(true);

        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SIZE, getResources().getDisplayMetrics());
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());
        setMovementMethod(null);

        // Mode is applied before range, so the setRange call in setRangeFromAttrs rebuilds the
        // filter with the mode already known. The font size set here is later replaced by
        // adjustTextSize once the view has a width.
        setColorFromAttrs(context, attrs);
        setModeFromAttrs(context, attrs);
        setFontStyleFromAttrs(context, attrs);
        setFontSizeFromAttrs(context, attrs);
        setRangeFromAttrs(context, attrs);
    }

    // Parses the trimmed text with SafeConverter, passes it through the mode's to*Value method and
    // writes the from*Value text back, so text and mValue agree afterwards. With MODE_NOT_SET no
    // text is written and mValue becomes 0, whatever was typed.
    private void updateValueConditionally() {
        float value = SafeConverter.safeStringToFloat(getText().toString().trim());
        double newValue = 0;

        if (MODE_TEMPERATURE.equals(mMode)) {
            newValue = ValueFormatter.getInstance(getContext()).toTemperatureValue(value);
            setText(ValueFormatter.getInstance(getContext()).fromTemperatureValue(newValue, false));
        } else if (MODE_DISTANCE.equals(mMode)) {
            newValue = ValueFormatter.getInstance(getContext()).toDistanceValue(value);
            setText(ValueFormatter.getInstance(getContext()).fromDistanceValue(newValue, false));
        } else if (MODE_ANGLE.equals(mMode)) {
            newValue = ValueFormatter.getInstance(getContext()).toAngleValue(value);
            setText(ValueFormatter.getInstance(getContext()).fromAngleValue(newValue, false));
        } else if (MODE_OFFSET.equals(mMode) || MODE_TOLERANCE.equals(mMode)) {
            newValue = ValueFormatter.getInstance(getContext()).toOffsetValue(value);
            setText(ValueFormatter.getInstance(getContext()).fromOffsetValue(newValue, false));
        } else {
            Log.w(TAG, "broadcastValueConditionally() Mode not supported.");
        }

        mValue = newValue;
    }

    // Runs on Done/Next and on focus loss. The text is refitted only when a listener is present,
    // and the listener receives the mode together with the value.
    private void broadcastValue() {
        updateValueConditionally();

        if (mListener != null) {
            mListener.onValueChanged(this, mMode, mValue);
            adjustTextSize(String.valueOf(getText()));
        }
    }

    // isInEditMode is true in layout editor previews, where no refit is done.
    private void adjustTextConditionally() {
        Log.v(TAG, "adjustTextContitionally()" + " " + isInEditMode());

        if (!isInEditMode()) {
            adjustTextSize(String.valueOf(getText()));
        }
    }

    // attrs are not read; only a white inherited text color is replaced by black.
    private void setColorFromAttrs(Context context, AttributeSet attrs) {
        int color = getCurrentTextColor();
        if (color == Color.WHITE) {
            setTextColor(COLOR_DEFAULT);
        }
    }

    private void setModeFromAttrs(Context context, AttributeSet attrs) {
        // A missing attribute yields null, which setMode turns into MODE_NOT_SET.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);
        try {
            String mode = typedArray.getString(R.styleable.SKFTextView_mode);
            setMode(mode);
        } finally {
            typedArray.recycle();
        }
    }

    private void setRangeFromAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);
        try {
            String maxString = typedArray.getString(R.styleable.SKFTextView_maxValue);
            String minString = typedArray.getString(R.styleable.SKFTextView_minValue);

            // The range is applied only when both attributes are present and both parse. For
            // example, maxValue 10 with minValue abc logs the parse error and keeps the open
            // default range.
            if (maxString != null && minString != null) {
                try {
                    double maxValue = Double.parseDouble(maxString);
                    double minValue = Double.parseDouble(minString);
                    setRange(minValue, maxValue);
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

        } finally {
            typedArray.recycle();
        }
    }

    private void setFontStyleFromAttrs(Context context, AttributeSet attrs) {
        // With null attrs the MEDIUM default is still applied through FontHelper.
        FontHelper.FontStyle fontStyle = FONT_STYLE_DEFAULT;

        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);
            try {
                String fontType = typedArray.getString(R.styleable.SKFTextView_fontType);

                Log.v(TAG, "Setting font style: " + fontType);

                // A missing attribute keeps the default; any other value than the three names
                // throws.
                if (fontType != null) {
                    if (FONT_STYLE_BOLD.equals(fontType)) {
                        fontStyle = FontHelper.FontStyle.BOLD;
                    } else if (FONT_STYLE_MEDIUM.equals(fontType)) {
                        fontStyle = FontHelper.FontStyle.MEDIUM;
                    } else if (FONT_STYLE_LIGHT.equals(fontType)) {
                        fontStyle = FontHelper.FontStyle.LIGHT;
                    } else {
                        throw new IllegalStateException("Font style not supported");
                    }
                }
            } finally {
                typedArray.recycle();
            }
        }

        FontHelper.setFont(context, this, fontStyle);
    }


    private void setFontSizeFromAttrs(Context context, AttributeSet attrs) {
		int fontSizeResourceId = FONT_SIZE_RESOURCE_DEFAULT;

		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);
			try {
				String fontSize = typedArray.getString(R.styleable.SKFTextView_fontSize);

				Log.v(TAG, "Setting font size: " + fontSize);

				// A missing or unknown name falls back to the large size.
				fontSizeResourceId = getFontSizeResourceFromAttr(fontSize);
			} finally {
				typedArray.recycle();
			}
		}

		// getDimension already returns pixels, hence the pixel unit.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(fontSizeResourceId));
	}

    // Returns the large dimension for null or unmatched names; for example, mega maps to
    // theme_text_size_mega.
    private int getFontSizeResourceFromAttr(String fontSize) {
        int fontSizeResourceId = FONT_SIZE_RESOURCE_DEFAULT;

        if (FONT_SIZE_BUTTON.equals(fontSize)) {
            fontSizeResourceId = R.dimen.theme_text_size_button;
        } else if (FONT_SIZE_SMALL.equals(fontSize)) {
            fontSizeResourceId = R.dimen.theme_text_size_small;
        } else if (FONT_SIZE_MEDIUM.equals(fontSize)) {
            fontSizeResourceId = R.dimen.theme_text_size_medium;
        } else if (FONT_SIZE_LARGE.equals(fontSize)) {
            fontSizeResourceId = R.dimen.theme_text_size_large;
        } else if (FONT_SIZE_MEGA.equals(fontSize)) {
            fontSizeResourceId = R.dimen.theme_text_size_mega;
        }

        return fontSizeResourceId;
    }

    // Fits a single line of text to the inner width by stepping the font size one pixel at a time
    // on a copy of the paint, then applies the final size.
    private void adjustTextSize(String text) {
        Log.v(TAG, "adjustTextSize() " + text);

        // Empty text keeps the current size.
        if (text.length() <= 0) {
            return;
        }

        // A copy is measured so trial sizes leave the view's own paint alone until setTextSize.
        Paint textPaint = new Paint(getPaint());
        float textWidth = textPaint.measureText(text);
        float textSizePixels = textPaint.getTextSize();

        int viewWidth = getWidth() - getCompoundPaddingStart() - getCompoundPaddingEnd();

        // Before layout the width is 0, so nothing changes here; onSizeChanged refits later.
        if (viewWidth <= 0) {
            return;
        }

        // Shrink case, for example text measuring 260 px at 30 px in a 200 px view. The size drops
        // to 29, 28 and on until the text fits or falls below mMinTextSize, which then becomes the
        // size. A result still above mMaxTextSize is clamped down to it.
        if (textWidth > viewWidth) {
            while (textWidth > viewWidth) {
                textSizePixels -= 1;

                textPaint.setTextSize(textSizePixels);
                textWidth = textPaint.measureText(text);

                if (textSizePixels < mMinTextSize) {
                    textSizePixels = mMinTextSize;
                    break;
                }
            }

            if (textSizePixels > mMaxTextSize) {
                textSizePixels = mMaxTextSize;
            }
        } else {
            // Grow case: the size rises until the measured width reaches the view width, stopping
            // at the first size where it does, or at mMaxTextSize once that is passed.
            while (textWidth < viewWidth) {
                textSizePixels += 1;

                textPaint.setTextSize(textSizePixels);
                textWidth = textPaint.measureText(text);

                if (textSizePixels > mMaxTextSize) {
                    textSizePixels = mMaxTextSize;
                    break;
                }
            }
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
    }

    // Uses the given view's window token.
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Chooses digit limits and whether a sign key is offered from the mode and unit system. It
    // then installs a fresh DigitsInputFilter carrying the range and this view as its listener.
    private void updateFilters() {
        boolean isSymbolVisible = false;

        Log.v(TAG, "updateFilters() " + mMode + " " + isMetric());

        if (MODE_DISTANCE.equals(mMode)) {

			// For distance, the sign flag is hidden only when the app's package name equals one
			// fixed name.
			isSymbolVisible = !getContext().getPackageName().equalsIgnoreCase("com.soltador.train");

            if (isMetric()) {
                mMaxDigisBeforeDot = DISTANCE_METRIC_DIGITS_BEFORE_DOT;
                mMaxDigitsAfterDot = DISTANCE_METRIC_DIGITS_AFTER_DOT;
            } else {
                mMaxDigisBeforeDot = DISTANCE_IMPERIAL_DIGITS_BEFORE_DOT;
                mMaxDigitsAfterDot = DISTANCE_IMPERIAL_DIGITS_AFTER_DOT;
            }
        } else if (MODE_TEMPERATURE.equals(mMode)) {
            isSymbolVisible = true;
			mMaxDigisBeforeDot = TEMPERATURE_DIGITS_BEFORE_DOT;
			mMaxDigitsAfterDot = TEMPERATURE_DIGITS_AFTER_DOT;
        } else if (MODE_OFFSET.equals(mMode)) {
            isSymbolVisible = true;
            if (isMetric()) {
                mMaxDigisBeforeDot = OFFSET_METRIC_DIGITS_BEFORE_DOT;
                mMaxDigitsAfterDot = OFFSET_METRIC_DIGITS_AFTER_DOT;
            } else {
                mMaxDigisBeforeDot = OFFSET_IMPERIAL_DIGITS_BEFORE_DOT;
                mMaxDigitsAfterDot = OFFSET_IMPERIAL_DIGITS_AFTER_DOT;
            }
        } else if (MODE_TOLERANCE.equals(mMode)) {
            isSymbolVisible = true;
            if (isMetric()) {
                mMaxDigisBeforeDot = TOLERANCE_METRIC_DIGITS_BEFORE_DOT;
                mMaxDigitsAfterDot = TOLERANCE_METRIC_DIGITS_AFTER_DOT;
            } else {
                mMaxDigisBeforeDot = TOLERANCE_IMPERIAL_DIGITS_BEFORE_DOT;
                mMaxDigitsAfterDot = TOLERANCE_IMPERIAL_DIGITS_AFTER_DOT;
            }
        }else if (MODE_ANGLE.equals(mMode)) {
            isSymbolVisible = true;
            if (isMetric()) {
                mMaxDigisBeforeDot = ANGLE_METRIC_DIGITS_BEFORE_DOT;
                mMaxDigitsAfterDot = ANGLE_METRIC_DIGITS_AFTER_DOT;
            } else {
                mMaxDigisBeforeDot = ANGLE_IMPERIAL_DIGITS_BEFORE_DOT;
                mMaxDigitsAfterDot = ANGLE_IMPERIAL_DIGITS_AFTER_DOT;
            }
        } else {
            // An unset mode keeps the previous digit limits.
            isSymbolVisible = true;
            Log.w(TAG, "Mode has not been set");
        }

        mFilter = new DigitsInputFilter(mMaxDigisBeforeDot, mMaxDigitsAfterDot, mMinValue, mMaxValue);
		mFilter.setListener(this);

		if (mPendingClearInput) {
			mFilter.setPendingClearInput();
		}

        // Replaces any other filters on the view.
        setFilters(new InputFilter[]{ mFilter });

        // A nonzero AFTER value adds the decimal flag. The signed flag is dropped only when the
        // symbol is hidden and no decimals are allowed; for example, metric distance (0 after the
        // dot) in that named package gets plain numbers.
        boolean isDecimalVisible = mMaxDigitsAfterDot > 0;

		if (isSymbolVisible && isDecimalVisible) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            Log.d("message", "1");
        } else if (isSymbolVisible && !isDecimalVisible) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            Log.d("message", "2");
        } else if (!isSymbolVisible && isDecimalVisible) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            Log.d("message", "3");
        } else {
            setInputType(InputType.TYPE_CLASS_NUMBER);
            Log.d("message", "4");
        }
    }

    // Read on each call, so the limits follow the unit setting at the time updateFilters runs.
    private boolean isMetric() {
        return ValueFormatter.getInstance(getContext()).resolveSystemDefaultUnit() == ValueFormatter.DisplayUnit.METRIC;
    }
}
