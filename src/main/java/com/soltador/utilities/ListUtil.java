package com.soltador.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helpers for list views.
 */
public final class ListUtil
{
	private ListUtil()
	{
	}

	/**
	 * Sets the list's height to the sum of its rows' heights and dividers, so a list placed inside a
	 * scroll view shows all its rows. Does nothing without an adapter.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter adapter = listView.getAdapter();
		if(adapter == null)
		{
			return;
		}
		// Rows are measured without a width limit, so each row's height is taken at its own wanted
		// width.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View row = null;
		for(int i = 0; i < adapter.getCount(); i++)
		{
			// The previous row is passed back in, so the adapter may reuse one view for every row.
			row = adapter.getView(i, row, listView);
			if(row.getLayoutParams() == null)
			{
				// Rows without layout params are given MATCH_PARENT × WRAP_CONTENT before they are
				// measured.
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += row.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// There are dividers only between rows: 5 rows of 48 px with 1 px dividers give 244. An
		// empty adapter gives 0.
		int height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		if(params == null)
		{
			listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
		else
		{
			params.height = height;
			listView.setLayoutParams(params);
		}
		listView.requestLayout();
	}
}
