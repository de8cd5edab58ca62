/*
 * Builds an AlertDialog through its own Builder, which stores a title, a message and up to three
 * buttons and passes only the ones that were set to the new dialog in create. Typefaces are
 * applied in onStart, after super.onStart, where the dialog's title, message and button views are
 * looked up. Each lookup is checked for null, so parts that were never set are skipped.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltador.utilities.FontLoader;

/**
 * An alert dialog that shows its title, message and buttons in the app's typefaces.
 */
public class SkfAlertDialog extends AlertDialog
{
	/**
	 * Protected, so instances come from Builder.create or from a subclass.
	 */
	protected SkfAlertDialog(Context context, int themeResId)
	{
		super(context, themeResId);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The title view comes from the appcompat layout and the message from the platform id;
		// either may be absent when that part was not set.
		TextView title = findViewById(androidx.appcompat.R.id.alertTitle);
		if (title != null)
		{
			title.setTypeface(FontLoader.getTypeface(getContext(), 0));
		}
		TextView message = findViewById(android.R.id.message);
		if (message != null)
		{
			message.setTypeface(FontLoader.getTypeface(getContext(), 2));
		}
		// One loop over the three button kinds; getButton returns null for a button that was never
		// added, and the null check skips it.
		for (int which : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL})
		{
			Button button = getButton(which);
			if (button != null)
			{
				button.setTypeface(FontLoader.getTypeface(getContext(), 1));
			}
		}
	}

	/**
	 * Collects the title, message and buttons and creates the dialog with them.
	 */
	public static class Builder
	{
		private final Context mContext;
		private final int mThemeResId;
		/**
		 * Each text field stays null until its setter is called; create then leaves that part out.
		 */
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private String mNegativeText;
		private String mNeutralText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;
		private DialogInterface.OnClickListener mNeutralListener;

		public Builder(Context context, int themeResId)
		{
			mContext = context;
			mThemeResId = themeResId;
		}

		public Builder setTitle(String title)
		{
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message)
		{
			mMessage = message;
			return this;
		}

		/**
		 * @param listener may be null: the button then only closes the dialog.
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener)
		{
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener)
		{
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener)
		{
			mNeutralText = text;
			mNeutralListener = listener;
			return this;
		}

		/**
		 * A part is added only when its text is non-null, so a button whose text is null is
		 * dropped even if it has a listener, while text with a null listener still adds the
		 * button. Each call creates a new dialog from the current fields.
		 */
		public SkfAlertDialog create()
		{
			SkfAlertDialog dialog = new SkfAlertDialog(mContext, mThemeResId);
			if (mTitle != null)
			{
				dialog.setTitle(mTitle);
			}
			if (mMessage != null)
			{
				dialog.setMessage(mMessage);
			}
			if (mPositiveText != null)
			{
				dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
			}
			if (mNegativeText != null)
			{
				dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
			}
			if (mNeutralText != null)
			{
				dialog.setButton(BUTTON_NEUTRAL, mNeutralText, mNeutralListener);
			}
			return dialog;
		}
	}
}
