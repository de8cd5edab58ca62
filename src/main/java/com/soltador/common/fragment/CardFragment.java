/*
 * Base for toolbar dialog fragments that host a set of child card fragments inside a scroll view.
 * Subclasses add their cards in addCards, called from onCreate, through addCardFragments. That
 * method tags each child with its simple class name and records the tag. getCard looks cards up by
 * the same tag, and onStart marks every recorded card as visible to the user.
 */
package com.soltador.common.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.soltador.common.R;
import com.soltador.utilities.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class CardFragment<T> extends ToolbarDialogFragment
{

	public static final String TAG = CardFragment.class.getSimpleName();

	/**
	 * Tags of the children this instance added, in add order; onStart walks this list.
	 */
	private List<String> fragmentTags = new ArrayList<>();

	private ScrollView mScrollView;

	/**
	 * The method's own T hides the class T, so the caller picks the result type and the cast is
	 * unchecked.
	 */
	protected <T> T getCard(Class<? extends Fragment> clazz)
	{
		// Is attached
		if(!isAdded())
		{
			return null;
		}
		// The lookup uses the simple class name, matching the tag set in addCardFragments, so only
		// one card per class can be found.
		return (T)getChildFragmentManager().findFragmentByTag(clazz.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");
		addCards();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		for(int i = 0; i < fragmentTags.size(); i++)
		{
			getChildFragmentManager().findFragmentByTag(fragmentTags.get(i)).setUserVisibleHint(true);
		}
	}

	@Override
	protected int getLayout()
	{
		return R.layout.fragment_for_cards;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mScrollView = (ScrollView)view.findViewById(R.id.scroll_view);
	}

	protected abstract void addCards();

	protected abstract void updateCards(T t);

	/**
	 * @param fragments the Fragments that needs to be added.
	 */
	protected void addCardFragments(Fragment... fragments)
	{
		final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for(int i = 0; i < fragments.length; i++)
		{
			String tag = fragments[i].getClass().getSimpleName();

			// If a fragment with the tag already exists, do not re-add it.
			if(getChildFragmentManager().findFragmentByTag(tag) == null)
			{
				fragmentTags.add(tag);
				transaction.add(R.id.card_container, fragments[i], tag);
			}
		}
		// One transaction covers all the given fragments; commit() runs asynchronously, so getCard
		// can return null until it has executed.
		transaction.commit();
	}

	protected void scrollToTop()
	{
		if(mScrollView != null)
		{
			// Jumps to the top at once, without animation.
			mScrollView.scrollTo(0, 0);
		}

	}

	@Override
	public void onDetach()
	{
		Log.e(TAG, "onDetach()");
		super.onDetach();

		// Clear the child fragment manager through reflection
		try
		{
			// The framework Fragment field is looked up by name; if it is absent or inaccessible,
			// onDetach throws a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch(NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		} catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}
}
