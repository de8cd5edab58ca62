package com.soltador.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * The app's three typefaces, by index: 0 bold, 1 medium, 2 light. They are the system's sans-serif
 * families, created once and shared.
 */
public final class FontLoader
{
	private static final Typeface[] TYPEFACES = new Typeface[3];

	private FontLoader()
	{
	}

	/**
	 * @param index 0 bold, 1 medium, 2 light; any other index gives the medium face.
	 */
	public static synchronized Typeface getTypeface(Context context, int index)
	{
		// An index outside 0..2 falls back to the medium face, index 1.
		if (index < 0 || index >= TYPEFACES.length)
		{
			index = 1;
		}
		// The method is synchronized, so each face is created once even when called from several
		// threads.
		if (TYPEFACES[index] == null)
		{
			switch (index)
			{
				case 0:
					TYPEFACES[index] = Typeface.create("sans-serif", Typeface.BOLD);
					break;
				case 1:
					TYPEFACES[index] = Typeface.create("sans-serif-medium", Typeface.NORMAL);
					break;
				// Only index 2 gets here.
				default:
					TYPEFACES[index] = Typeface.create("sans-serif-light", Typeface.NORMAL);
					break;
			}
		}
		return TYPEFACES[index];
	}

	/**
	 * Finds the text view inside the toolbar that shows the given text, e.g. the one the toolbar
	 * made for its title.
	 *
	 * @return the text view, or null if none shows the text.
	 */
	public static TextView getTextViewBasedOnText(CharSequence text, Toolbar toolbar)
	{
		return findTextView(text, toolbar);
	}

	private static TextView findTextView(CharSequence text, ViewGroup parent)
	{
		// Null text or a null parent gives null.
		if (text == null || parent == null)
		{
			return null;
		}
		// Searches depth first and returns the first match in child order.
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);
			// Texts are compared as plain strings, so spans and styling are ignored.
			if (child instanceof TextView && text.toString().equals(((TextView) child).getText().toString()))
			{
				return (TextView) child;
			}
			if (child instanceof ViewGroup)
			{
				TextView found = findTextView(text, (ViewGroup) child);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
