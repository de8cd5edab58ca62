/*
 * Shows a signature-capture dialog: it inflates the layout, applies fonts, and prints today's date
 * under the drawing area. Tapping the done button hands the drawing back to the host activity. The
 * click handler first calls setResultsOk, which puts the signature into the result intent as PNG
 * bytes under the "sig" extra only if the user drew something and sets RESULT_OK on the activity.
 * The handler then finishes that activity. newInstance stores a report id in the arguments bundle,
 * and onCreate reads it back.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.view.SignatureView;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditSignatureFragment extends DialogFragment
{
	public static final String TAG = EditSignatureFragment.class.getSimpleName();

	private SignatureView mSignatureView;
	private ImageView     mSignatureLine;
	private TextView      mSignatureDateView;
	private SimpleDateFormat mDateFormat;

	private static final String ARG_REPORT_ID     = "ARG_REPORT_ID";

	private long mReportId;

	/**
	 * Keeps the report id in the arguments bundle rather than a field, so the value is still there
	 * when the system recreates the fragment from its saved arguments.
	 */
	public static EditSignatureFragment newInstance(long reportId)
	{
		EditSignatureFragment fragment = new EditSignatureFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_REPORT_ID, reportId);
		fragment.setArguments(args);
		return fragment;
	}

	public EditSignatureFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the argument is absent, mReportId keeps its default of 0.
		if ((getArguments() != null) && getArguments().containsKey(ARG_REPORT_ID))
			mReportId = getArguments().getLong(ARG_REPORT_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_edit_signature, container, false);
		// getDateInstance gives a formatter in the default date style for the current locale, and
		// the cast assumes that formatter is a SimpleDateFormat.
		mDateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
		mDateFormat.setCalendar( Calendar.getInstance() );

		getTextViewAndSetTypeFace(view, R.id.title, 1);
		getTextViewAndSetTypeFace(view, R.id.signature_title, 0);
		mSignatureView = (SignatureView) view.findViewById(R.id.signature);
		mSignatureLine = (ImageView) view.findViewById(R.id.signature_line);
        mSignatureLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mSignatureDateView = (TextView) view.findViewById(R.id.signature_date);
		mSignatureDateView.setTypeface(FontLoader.getTypeface(getActivity(), 2));
		final TextView signature_title = (TextView) view.findViewById(R.id.signature_title);
		signature_title.setTypeface(FontLoader.getTypeface(getActivity(), 0));
		// The date shown is the moment the view is built, not the moment the user taps done.
		mSignatureDateView.setText(mDateFormat.format(new Date()));
		getTextViewAndSetTypeFace(view, R.id.hint, 1);

		final ButtonRectangle doneButton = (ButtonRectangle) view.findViewById(R.id.done_button);
		doneButton.setRippleSpeed(60);
		doneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));
		doneButton.getTextView().setTextSize(20);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// setResult has to run before the activity finishes so that the caller receives
				// this intent.
				setResultsOk();

				// finishAfterTransition exists only from API 21 (Lollipop), so older devices
				// finish immediately.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					getActivity().finish();
				else
					getActivity().finishAfterTransition();
			}
		});

		return view;
	}

	private void setResultsOk()
	{
		Intent intent = new Intent();
		// An unsigned dialog still returns RESULT_OK, just with no "sig" extra, so the caller must
		// check for the extra rather than the result code.
		if (mSignatureView.hasUserSigned())
		{
			Log.d(TAG, "User has signed, send bitmap with result");
			Bitmap b = mSignatureView.getBitmap();

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 is ignored and the stroke pixels are
			// kept exactly.
			b.compress(Bitmap.CompressFormat.PNG, 100, stream);

			intent.putExtra("sig", stream.toByteArray());
		}
		else
		{
			Log.d(TAG, "User has not signed");
		}

		getActivity().setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Returns null and styles nothing when the id is not in the layout; typeFaceId is an index
	 * passed straight to FontLoader, and the call sites ignore the returned view.
	 */
	private TextView getTextViewAndSetTypeFace(View parentView, int textViewId, int typeFaceId)
	{
		TextView textView = (TextView) parentView.findViewById(textViewId);
		if (textView == null)
			return null;
		textView.setTypeface(FontLoader.getTypeface(getActivity(), typeFaceId));
		return textView;
	}
}
