package com.soltador.common.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;

/**
 * Fragment shown in a dialog-style screen: a toolbar row with an "up" action on the left, title and
 * subtitle in the middle and a "next" action on the right, above the content layout that the
 * subclass names in {@link #getLayout()}.
 */
public abstract class ToolbarDialogFragment extends FontHandlingDialogFragment
{
	/**
	 * Whether the up action can be used.
	 */
	public enum State
	{
		ENABLED,
		DISABLED
	}

	private TextView mUp;
	private TextView mTitle;
	private TextView mSubTitle;
	private TextView mNext;
	private View mRefresh;
	private View mProgress;

	/**
	 * @return the layout shown below the toolbar row.
	 */
	protected abstract int getLayout();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_toolbar_dialog, container, false);
		// The subclass content is attached inside toolbar_dialog_content, below the toolbar row.
		inflater.inflate(getLayout(), (ViewGroup) view.findViewById(R.id.toolbar_dialog_content), true);

		mUp = (TextView) setFont(getActivity(), view.findViewById(R.id.toolbar_up), FontHelper.FontStyle.LIGHT);
		mTitle = (TextView) setFont(getActivity(), view.findViewById(R.id.toolbar_title), FontHelper.FontStyle.BOLD);
		mSubTitle = (TextView) setFont(getActivity(), view.findViewById(R.id.toolbar_sub_title), FontHelper.FontStyle.MEDIUM);
		mNext = (TextView) setFont(getActivity(), view.findViewById(R.id.toolbar_next), FontHelper.FontStyle.LIGHT);
		mRefresh = view.findViewById(R.id.toolbar_refresh);
		mProgress = view.findViewById(R.id.toolbar_progress);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The setters check for null, so calls between onDestroyView and the next onCreateView
		// change nothing.
		mUp = mTitle = mSubTitle = mNext = null;
		mRefresh = mProgress = null;
	}

	/**
	 * Shows the up action with the text; a null text hides it.
	 */
	protected void setUp(String text, View.OnClickListener listener)
	{
		setAction(mUp, text, listener, null);
	}

	protected void changeUpState(State state)
	{
		if (mUp != null)
		{
			mUp.setEnabled(state == State.ENABLED);
			// A disabled up action also fades to 40 % opacity.
			mUp.setAlpha(state == State.ENABLED ? 1f : 0.4f);
		}
	}

	protected void setTitle(int titleResId)
	{
		// getString needs the fragment to be attached.
		setTitle(getString(titleResId));
	}

	/**
	 * Shows the title; a null title hides it.
	 */
	protected void setTitle(String title)
	{
		setText(mTitle, title);
	}

	/**
	 * Shows the subtitle; a null subtitle hides it.
	 */
	protected void setSubTitle(String subTitle)
	{
		setText(mSubTitle, subTitle);
	}

	/**
	 * Shows the next action with the text and no listener; a null text hides it.
	 */
	protected void setNext(String text)
	{
		// A null listener also removes any listener set before.
		setNext(text, null);
	}

	protected void setNext(int textResId, View.OnClickListener listener)
	{
		setNext(getString(textResId), listener);
	}

	protected void setNext(String text, View.OnClickListener listener)
	{
		setAction(mNext, text, listener, null);
	}

	/**
	 * @param drawables left, top, right and bottom drawables shown with the text.
	 */
	protected void setNext(String text, View.OnClickListener listener, Drawable[] drawables)
	{
		setAction(mNext, text, listener, drawables);
	}

	/**
	 * Shows the refresh button with the listener; a null listener hides it.
	 */
	protected void setRefreshButton(View.OnClickListener listener)
	{
		if (mRefresh != null)
		{
			mRefresh.setOnClickListener(listener);
			mRefresh.setVisibility(listener == null ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Shows the busy indicator while the progress is 0 or more; a negative progress hides it.
	 */
	protected void setProgress(int progress)
	{
		if (mProgress != null)
		{
			mProgress.setVisibility(progress < 0 ? View.GONE : View.VISIBLE);
		}
	}

	private static void setText(TextView view, String text)
	{
		if (view == null)
		{
			return;
		}
		view.setText(text);
		// The text is set even when null, so a hidden view keeps no old text.
		view.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	private static void setAction(TextView view, String text, View.OnClickListener listener, Drawable[] drawables)
	{
		if (view == null)
		{
			return;
		}
		setText(view, text);
		view.setOnClickListener(listener);
		if (drawables != null)
		{
			// The array needs at least four entries; a null entry leaves that side empty.
			view.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
		}
		else
		{
			// A call without drawables removes any shown before.
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
}
