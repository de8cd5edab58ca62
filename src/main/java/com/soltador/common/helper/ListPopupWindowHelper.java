/*
 * Finds the width a popup list needs by measuring every adapter item view without constraints and
 * returning the largest measured width.
 */
package com.soltador.common.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

public class ListPopupWindowHelper
{
    public static int measureContentWidth(Context context, ArrayAdapter adapter)
    {
        ViewGroup measureParent = null;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        // UNSPECIFIED lets each item report its natural width instead of one limited by a parent.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED);

        final int count = adapter.getCount();

        for (int i = 0; i < count; i++)
        {
            final int positionType = adapter.getItemViewType(i);

            // A view is only reused for items of the same view type. For example, with types 0, 0,
            // 1 the third item gets null and the adapter creates a new view.
            if (positionType != itemType)
            {
                itemType = positionType;
                itemView = null;
            }

            // The parent is created only once an item exists, so an empty adapter returns 0
            // without creating it.
            if (measureParent == null)
            {
                measureParent = new FrameLayout(context);
            }

            itemView = adapter.getView(i, itemView, measureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth)
            {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }
}
