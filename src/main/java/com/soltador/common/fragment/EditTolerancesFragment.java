/*
 * Lets the user pick an alignment tolerance band from a list of speed ranges, or type a custom
 * angle/offset pair, and reports the choice to the host activity. onCreate maps the incoming speed
 * string to a list position, loads the custom pair saved per coupling in the default
 * SharedPreferences, and reads unit-dependent input limits from resources. onCreateView fills the
 * list through ToleranceAdapter and wires row taps. It also attaches filters and text watchers to
 * the two custom fields; each edit saves the pair, rebuilds the adapter and forces the custom row
 * selected. The done and back buttons both call triggerToleranceEvent, which casts the activity to
 * EditTolerancesFragmentListener and reports either the selection or a cancel.
 */
package com.soltador.common.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.utilities.CustomToleranceFilter;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ListUtil;
import com.soltador.utilities.Log;
import com.soltador.utilities.MaxFractionalDigits;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

public class EditTolerancesFragment extends FontHandlingDialogFragment
{
	public static final String TAG = EditTolerancesFragment.class.getSimpleName();

	/**
	 * Each constant holds a speed-range label, an angular tolerance, and offset tolerances for
	 * metric and imperial display. The last constant, CUSTOM, must stay last: the adapter
	 * overwrites the last element with the user's values, and CUSTOM_TOLERANCES_POSTION assumes
	 * index 6.
	 */
	public enum ToleranceLevels
	{
		RPM0("0000-1000", 0.001, 0.00013, 0.000127),
		RPM1000("1000-2000", 0.0008, 0.00010, 0.0001016),
		RPM2000("2000-3000", 0.0007, 0.00007, 0.0000762),
		RPM3000("3000-4000", 0.0006, 0.00004, 0.0000508),
		RPM4000("4000-5000", 0.0005, 0.00003, 0.0000381),
		RPM5000("5000-6000", 0.0004, 0.00003, 0.0000381),
		CUSTOM("Custom", 0.0008, 0.00010, 0.0001016);

		/**
		 * Not final, because ToleranceAdapter replaces CUSTOM's label with a localized string.
		 */
		public String rpm;
		private double angular;
		private double offset_metric;
		private double offset_imperial;

		ToleranceLevels(String rpm, double angular, double offset_metric, double offset_imperial)
		{
			this.rpm = rpm;
			this.angular = angular;
			this.offset_metric = offset_metric;
			this.offset_imperial = offset_imperial;
		}

		/**
		 * Used for logging and debugging only; the list rows are built field by field in getView,
		 * not from this text.
		 */
		public String toString()
		{
			return rpm + " " + angular + " " + offset_metric;
		}
	}

	private static final String ARG_SPEED = "speed";
	private static final String ARG_COUPLING_POSITION = "coupling";
	private static final String ARG_COUPLING_ID = "coupling_id";

	/**
	 * -1 means no row is chosen, in which case triggerToleranceEvent reports a cancel instead of a
	 * selection.
	 */
	private int mSelectedPosition = -1;

	private int mCoupling;
	/**
	 * Stays -1 when newInstance was given no id, and is passed unchanged to onTolerancesSelected.
	 */
	private long mCouplingId = -1;

	private ListView mList;
	/**
	 * Replaced with a fresh adapter on every custom edit, so any held reference can go stale.
	 */
	public ToleranceAdapter mAdapter;
	private AppCompatTextView mSelector;
	private EditText mAngleEditText;
	private EditText mOffsetEditText;
	private ValueFormatter mVf;
	private int mMaxDigits;
	private float mToleranceMaxValue;
	private float mToleranceMinValue;
	private double mCustomAngle;
	private double mCustomOffset;

	/**
	 * Must equal the ordinal of CUSTOM, the last of the seven ToleranceLevels constants.
	 */
	private static final int CUSTOM_TOLERANCES_POSTION = 6;

	private boolean mAngleHasFocus;
	private boolean mOffsetHasFocus;

	public EditTolerancesFragment()
	{
	}

	public static EditTolerancesFragment newInstance(String speed, int coupling)
	{
		return newInstance(speed, coupling, -1);
	}

	/**
	 * The coupling id is stored only when it is non-negative, so onCreate's containsKey check
	 * leaves mCouplingId at -1 otherwise.
	 */
	public static EditTolerancesFragment newInstance(String speed, int coupling, long measurementId)
	{
		EditTolerancesFragment fragment = new EditTolerancesFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SPEED, speed);
		args.putInt(ARG_COUPLING_POSITION, coupling);
		if(measurementId > -1)
			args.putLong(ARG_COUPLING_ID, measurementId);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
		{
			String speed = args.getString(ARG_SPEED);
			// Matches the speed label against each constant's rpm. For example, "2000-3000"
			// selects RPM2000 at position 2, while a null or unknown speed falls back to position
			// 0. CUSTOM is matched against its current rpm, which may already be the localized
			// label. If there are no arguments, the position stays -1.
			for(int i=0; i<ToleranceLevels.values().length; i++)
				if(ToleranceLevels.values()[i].rpm.equals(speed))
				{
					mSelectedPosition = i;
					break;
				}
			if(mSelectedPosition < 0)
			{ // fallback to first option
				mSelectedPosition = 0;
			}
			mCoupling = args.getInt(ARG_COUPLING_POSITION);
			if(args.containsKey(ARG_COUPLING_ID))
				mCouplingId = args.getLong(ARG_COUPLING_ID);
		}

		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Keys carry the coupling index, so coupling 1 reads "CustomAngle1" and "CustomOffset1".
		// Values are stored as floats, and the defaults match the CUSTOM constant's initial angle
		// and offset.
		mCustomAngle = sharedPreferences.getFloat("CustomAngle" + mCoupling, (float) 0.0008);
		mCustomOffset = sharedPreferences.getFloat("CustomOffset" + mCoupling, (float) 0.0001);

		mVf = ValueFormatter.getInstance(getActivity());

		TypedValue minValueResId = new TypedValue();
		TypedValue maxValueResId = new TypedValue();
		Enum curSystemDefault = mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit());
		// Both imperial units share one pair of limit resources; every other unit uses the metric
		// pair. The cast assumes resolveSystemDefaultUnit returns a DisplayUnit.
		switch ((ValueFormatter.DisplayUnit)curSystemDefault)
		{
			case IMPERIAL_MILS:
			case IMPERIAL_THOU:
				getResources().getValue(R.dimen.custom_tolerance_min_value_imp, minValueResId, true);
				getResources().getValue(R.dimen.custom_tolerance_max_value_imp, maxValueResId, true);
				break;

			default:
				getResources().getValue(R.dimen.custom_tolerance_min_value_metric, minValueResId, true);
				getResources().getValue(R.dimen.custom_tolerance_max_value_metric, maxValueResId, true);
				break;
		}
		mToleranceMinValue = minValueResId.getFloat();
		mToleranceMaxValue = maxValueResId.getFloat();

		mMaxDigits = getResources().getInteger(R.integer.custom_tolerance_max_digits);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_edit_tolerance, container, false);

		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int topMargin = marginLayoutParams.topMargin;

		mVf = ValueFormatter.getInstance(getActivity());
		// Number of fractional digits allowed in the custom fields: 2 in metric, 1 otherwise.
		int digits = (mVf.resolveSystemDefaultUnit() == ValueFormatter.DisplayUnit.METRIC) ? 2 : 1;

		mAdapter = new ToleranceAdapter(getActivity(), R.layout.tolerance_row);
		mList = (ListView) view.findViewById(R.id.tolerances_list);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// getChildAt indexes only the visible children, so the adapter position is shifted
				// by the first visible position. An off-screen row yields null, which unselectRow
				// ignores.
				if(mSelectedPosition != -1)
				{
					View prevSelectedView = mList.getChildAt(mSelectedPosition - mList.getFirstVisiblePosition());
					unselectRow(prevSelectedView);
				}
				mSelectedPosition = i;
				selectRow(view);
			}
		});
		ListUtil.setListViewHeightBasedOnChildren(mList);

		getTextViewAndSetTypeFace(view, R.id.tolerances_title, 0);
		getTextViewAndSetTypeFace(view, R.id.speed_title, 1);
		
		getTextViewAndSetTypeFaceAndText(view, R.id.offset_title, 1,
				this.getString(R.string.ToleranceOffsetKey, mVf.getOffsetUnit()));
		getTextViewAndSetTypeFaceAndText(view, R.id.angular_error_title, 1,
				this.getString(R.string.ToleranceAngularErrorKey, mVf.getAngleUnit()));
		getTextViewAndSetTypeFaceAndText(view, R.id.custom_title, 1,
				this.getString(R.string.MachineInfoCustomTolerancesKey));
		getTextViewAndSetTypeFaceAndText(view, R.id.custom_offset_title, 1,
				this.getString(R.string.ToleranceOffsetKey, mVf.getOffsetUnit()));
		getTextViewAndSetTypeFaceAndText(view, R.id.custom_angular_title, 1,
				this.getString(R.string.ToleranceAngularErrorKey, mVf.getAngleUnit()));
		// These ids are the two EditTexts. Their initial text is set here, before the watchers are
		// added below, so filling them does not save the values or reselect the custom row.
		getTextViewAndSetTypeFaceAndText(view, R.id.custom_angle, 1,
				mVf.fromAngleValue(mCustomAngle, false));
		getTextViewAndSetTypeFaceAndText(view, R.id.custom_offset, 1,
				mVf.fromOffsetValue(mCustomOffset, false));

		mAngleEditText = (EditText) view.findViewById(R.id.custom_angle);
		// A typed value must pass all three filters: the fractional-digit limit, the total length
		// from resources, and the unit-dependent min/max range.
		mAngleEditText.setFilters(new InputFilter[]{new MaxFractionalDigits(digits),
				new InputFilter.LengthFilter(mMaxDigits),
				new CustomToleranceFilter(mToleranceMinValue, mToleranceMaxValue) });

		mAngleEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
				// Converts the displayed number back into the stored angle unit as each character
				// changes. SafeConverter handles text that does not parse, such as an empty field.
				mCustomAngle = mVf.toAngleValue(SafeConverter.safeStringToFloat(charSequence.toString()));
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Called after every keystroke: it saves both current custom values, rebuilds the
				// list so the custom row shows them, and forces the selection to that row.
				updateCustomTolerances(mCustomOffset, mCustomAngle);
			}
		});

		mOffsetEditText = (EditText) view.findViewById(R.id.custom_offset);
		mOffsetEditText.setFilters(new InputFilter[]{new MaxFractionalDigits(digits),
				new InputFilter.LengthFilter(mMaxDigits),
				new CustomToleranceFilter(mToleranceMinValue, mToleranceMaxValue) });
		mOffsetEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
				// Same conversion as the angle field, using the offset unit.
				mCustomOffset = mVf.toOffsetValue(SafeConverter.safeStringToFloat(charSequence.toString()));
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				updateCustomTolerances(mCustomOffset, mCustomAngle);
			}
		});

		final ButtonRectangle doneButton = (ButtonRectangle) view.findViewById(R.id.done_button);
		doneButton.setRippleSpeed(60);
		doneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));
		doneButton.getTextView().setTextSize(20);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				triggerToleranceEvent();
			}
		});

		// The back control is a text view with a chevron drawn at its start edge; relative
		// compound drawables follow the layout direction.
		mSelector = (AppCompatTextView)view.findViewById(R.id.tolerances_back_button);
		final Drawable icon = (Drawable) AppCompatResources.getDrawable(getContext(), R.drawable.ic_chevron_left_white_24px);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mSelector.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
		else
		{
			VectorDrawableCompat.create(getContext().getResources(),
					R.drawable.ic_chevron_left_white_24px, null);
			mSelector.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
		}

		// Back behaves exactly like done: it reports the current selection, or a cancel when
		// nothing is selected.
		view.findViewById(R.id.tolerances_back_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				triggerToleranceEvent();
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private TextView getTextViewAndSetTypeFace(View parentView, int textViewId, int typeFaceId)
	{
		TextView textView = (TextView) parentView.findViewById(textViewId);
		if (textView == null)
			return null;
		textView.setTypeface(FontLoader.getTypeface(getActivity(), typeFaceId));
		return textView;
	}

	private TextView getTextViewAndSetTypeFaceAndText(View parentView, int textViewId, int typeFaceId, String text)
	{
		TextView textView = (TextView) parentView.findViewById(textViewId);
		if (textView == null)
			return null;
		textView.setTypeface(FontLoader.getTypeface(getActivity(), typeFaceId));
		textView.setText(text);
		return textView;
	}

	/**
	 * Accepts null because a selected row may be scrolled out of view; it highlights the row,
	 * ticks its checkbox and turns its three labels white.
	 */
	private void selectRow(final View view)
	{
		if(view == null)
			return;

		view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));

		CheckBox checked = (CheckBox)view.findViewById(R.id.offset_checked);
		checked.setChecked(true);
		TextView speed = (TextView)view.findViewById(R.id.speed_title);
		speed.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
		TextView angular = (TextView)view.findViewById(R.id.angular_error_title);
		angular.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
		TextView offset = (TextView)view.findViewById(R.id.offset_title);
		offset.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
	}

	/**
	 * The inverse of selectRow, restoring the transparent background, the cleared checkbox and the
	 * blue labels.
	 */
	private void unselectRow(final View view)
	{
		if(view == null)
			return;

		view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));

		CheckBox checked = (CheckBox)view.findViewById(R.id.offset_checked);
		checked.setChecked(false);
		TextView speed = (TextView)view.findViewById(R.id.speed_title);
		speed.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
		TextView angular = (TextView)view.findViewById(R.id.angular_error_title);
		angular.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
		TextView offset = (TextView)view.findViewById(R.id.offset_title);
		offset.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
	}

	/**
	 * Rows come from the enum array rather than from ArrayAdapter's own list, which is why
	 * getCount, getItem and getItemId are overridden.
	 */
	private class ToleranceAdapter extends ArrayAdapter<ToleranceLevels>
	{
		private ToleranceLevels[] items;
		private int mRowLayout;
		private final Typeface mTypeface;

		private ToleranceAdapter(Context context, int layout)
		{
			super(context, layout);
			mRowLayout = layout;
			// values() returns a new array, but its elements are the shared enum constants. These
			// writes therefore change CUSTOM for every user of ToleranceLevels, and
			// triggerTolerancesSelected later reads the custom values back from it. Both offset
			// fields get the same custom value whatever the unit.
			items = ToleranceLevels.values();
			items[items.length - 1].rpm = getResources().getString(R.string.ToleranceCustomKey);
			items[items.length - 1].angular = mCustomAngle;
			items[items.length - 1].offset_metric = mCustomOffset;
			items[items.length - 1].offset_imperial = mCustomOffset;
			mTypeface = FontLoader.getTypeface(context, 0);
		}

		@Override
		public int getCount()
		{
			return items.length;
		}

		@Override
		public ToleranceLevels getItem(int position)
		{
			return items[position];
		}

		@Override
		public long getItemId(int position)
		{
			return items[position].ordinal();
		}

		public ToleranceLevels[] getItems()
		{
			return items;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return this.getView(position, convertView, parent);
		}

		/**
		 * Selection styling is applied on every bind because recycled convertViews keep the
		 * colours and checkbox state of the row they last showed.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean rowSelected = false;
			if(position == mSelectedPosition)
				rowSelected = true;

			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(mRowLayout, null);

			ToleranceLevels toleranceLevels = getItem(position);
			if (toleranceLevels != null)
			{
				TextView text;
				text = (TextView) convertView.findViewById(R.id.speed_title);
				text.setText(toleranceLevels.rpm);
				text.setTypeface(mTypeface);
				text = (TextView) convertView.findViewById(R.id.offset_title);
				ValueFormatter.DisplayUnit curSystemDefaultUnit = mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit());
				// The offset column shows the metric or imperial figure, depending on the resolved
				// system unit.
				text.setText(mVf.fromOffsetValue(curSystemDefaultUnit == ValueFormatter.DisplayUnit.METRIC ? toleranceLevels.offset_metric : toleranceLevels.offset_imperial, false));
				text = (TextView) convertView.findViewById(R.id.angular_error_title);
				text.setText(mVf.fromAngleValue(toleranceLevels.angular, false));
				text.setTypeface(mTypeface);
			}

			if(rowSelected)
				selectRow(convertView);
			else
				unselectRow(convertView);

			return convertView;
		}
	}

	/**
	 * Reads the constant through values(), so the CUSTOM row reports whatever the adapter last
	 * copied into it. For example, position 2 in metric sends "2000-3000", 0.0007 and 0.00007. The
	 * activity cast fails if the host does not implement the listener.
	 */
	private void triggerTolerancesSelected()
	{
		Log.v(TAG, "triggerTolerancesSelected()");
		if(mSelectedPosition > -1)
		{
			ToleranceLevels tolerance = ToleranceLevels.values()[mSelectedPosition];
			double offset = tolerance.offset_metric;
			Enum curSystemDefault = mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit());
			if(curSystemDefault != ValueFormatter.DisplayUnit.METRIC)
				offset = tolerance.offset_imperial;

			((EditTolerancesFragmentListener) getActivity()).onTolerancesSelected(mSelectedPosition, tolerance.rpm, tolerance.angular, offset, mCoupling, mCouplingId);
		}
	}

	public interface EditTolerancesFragmentListener
	{
		public void onTolerancesSelected(int level, String rpm, double angular, double offset, int coupling, long couplingId);
		public void onTolerancesCanceled();
	}

	/**
	 * Public, and also used by the text watchers. editor.apply writes the preferences
	 * asynchronously. Building a new adapter copies the new pair into CUSTOM before the list is
	 * re-bound with the custom row marked selected.
	 */
	public void updateCustomTolerances(double offset, double angle)
	{
		mCustomAngle = angle;
		mCustomOffset = offset;

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putFloat( "CustomAngle" + mCoupling, (float)mCustomAngle);
		editor.putFloat( "CustomOffset" + mCoupling, (float)mCustomOffset);
		editor.apply();

		mAdapter = new ToleranceAdapter(this.getActivity(), R.layout.tolerance_row);
		mSelectedPosition = CUSTOM_TOLERANCES_POSTION;
		mList.setAdapter(mAdapter);
	}

	/**
	 * Either done or back ends up here, so the host hears exactly one of the two listener
	 * callbacks per tap.
	 */
	public void triggerToleranceEvent()
	{
		if(mSelectedPosition > -1)
		{
			triggerTolerancesSelected();
		}
		else
		{
			((EditTolerancesFragmentListener) getActivity()).onTolerancesCanceled();
		}
	}
}
