/*
 * Builds a non-scrolling table from an ArrayAdapter. setAdapter and setPhotosPerRow both end in
 * rebuild, and the registered observer calls rebuild again on every change or invalidation. Each
 * rebuild strips the old rows and collects their adapter-made cells in display order, offering
 * cell i back to getView for position i. It then lays the items out a fixed number per row and
 * pads the last row with tagged blank views.
 */
package com.soltador.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * A table that shows every item of an adapter, a fixed number of cells per row, without scrolling
 * of its own (it sits inside the cards' scroll view). The table is rebuilt whenever the adapter
 * reports a change.
 *
 * @param <T> the adapter's item type
 */
public class AdapterTableView<T> extends TableLayout {

	/**
	 * Null until setAdapter is given one; rebuild then leaves the table empty.
	 */
	private ArrayAdapter<T> mAdapter;
	/**
	 * Never below one, because setPhotosPerRow clamps it; rebuild divides by it to decide where a
	 * row starts.
	 */
	private int mPhotosPerRow = 1;

	/** Tag of the blank views that pad the last row; they are never handed to the adapter. */
	private static final Object PADDING_TAG = new Object();

	/**
	 * Registered on the current adapter only; setAdapter moves it, so a replaced adapter no longer
	 * triggers rebuilds.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public AdapterTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param photosPerRow number of cells in each row, at least one
	 */
	public void setPhotosPerRow(int photosPerRow) {
		// A zero or negative count becomes one, which also keeps the modulo in rebuild from
		// dividing by zero.
		mPhotosPerRow = Math.max(1, photosPerRow);
		rebuild();
	}

	public void setAdapter(ArrayAdapter<T> adapter) {
		if (mAdapter != null) {
			// Unregistering before the swap stops the old adapter's later changes from rebuilding
			// this table.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Runs for a null adapter too, so clearing the adapter also empties the table.
		rebuild();
	}

	/**
	 * Lays the adapter's views out row by row; the cells of the previous build are handed back to
	 * the adapter for reuse.
	 */
	private void rebuild() {
		// Collected row by row, left to right, in the same order positions are laid out, so entry
		// i was the view for position i in the previous build.
		List<View> oldCells = new ArrayList<>();
		for (int r = 0; r < getChildCount(); r++) {
			View child = getChildAt(r);
			if (child instanceof TableRow) {
				TableRow row = (TableRow) child;
				for (int c = 0; c < row.getChildCount(); c++) {
					View cell = row.getChildAt(c);
					// Padding views are skipped so they never shift the indexes or reach getView
					// as a reusable item view.
					if (cell.getTag() != PADDING_TAG) {
						oldCells.add(cell);
					}
				}
				// The cells are detached first so getView can return them and they can be added to
				// a new row; a view still attached to a parent cannot be added to another.
				row.removeAllViews();
			}
		}
		removeAllViews();
		if (mAdapter == null) {
			return;
		}

		TableRow row = null;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// With three per row, positions 0, 3 and 6 each start a new row, so seven items give
			// rows of 3, 3 and 1.
			if (i % mPhotosPerRow == 0) {
				row = new TableRow(getContext());
				addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// When there are more items than before, the extra positions get null and the adapter
			// has to create a fresh view.
			View cell = mAdapter.getView(i, i < oldCells.size() ? oldCells.get(i) : null, row);
			// Width 0 with weight 1 splits the row width evenly among its cells.
			row.addView(cell, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		// Pads the last row so its cells keep the width of the others.
		if (row != null) {
			// Seven items at three per row leave one cell in the last row, so two blank views are
			// added. When the count divides evenly, nothing is added, and an empty adapter leaves
			// row null.
			while (row.getChildCount() < mPhotosPerRow) {
				View padding = new View(getContext());
				padding.setTag(PADDING_TAG);
				row.addView(padding, new TableRow.LayoutParams(0, 0, 1f));
			}
		}
	}
}
