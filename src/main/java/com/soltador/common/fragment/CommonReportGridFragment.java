/*
 * Shows a grid of report tiles together with action tiles, backed by one cursor adapter, and sends
 * taps to the hosting activity through IReportGridFragmentListener, which onAttach requires. Row
 * ids decide what a tap means: the negative ACTION_ constants are actions and positive ids are
 * reports. Subclasses load data and pass it in with swapCursor or changeCursor; swapCursor then
 * sizes the columns from the fragment's width in refreshGridView. On a configuration change the
 * grid is hidden and restartLoader, a subclass hook, runs shortly after, so the grid is laid out
 * again for the new width.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.soltador.common.R;
import com.soltador.common.adapter.ReportGridViewAdapter;
import com.soltador.common.application.TksaApplication;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.utilities.Log;

import java.util.Date;
import java.util.List;

public abstract class CommonReportGridFragment<T extends CommonReport<M>, M extends Machine> extends Fragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Negative values used as row id of the common action items
	 */
	public static final int BLANK_ITEM = -1000;
	public static final int ACTION_APP_NEWS = -6;
	public static final int ACTION_HELP = -5;
	public static final int ACTION_LIBRARY = -4;
	public static final int ACTION_SETTINGS = -3;
	public static final int ACTION_NEW_MEASUREMENT = -2;
	public static final int ACTION_RESUME_MEASUREMENT = -1;

	private static final int COLUMNS_PORTRAIT = 4;
	private static final int COLUMNS_LANDSCAPE = 6;

	private static final String TAG = CommonReportGridFragment.class.getSimpleName();

	private IReportGridFragmentListener mListener;

	private GridView mGridView;

	/**
	 * Static and shared by all instances; it holds the new-measurement, settings, library and help
	 * tiles, while resume and app-news ids are not added here.
	 */
	public static final MatrixCursor COMMON_ACTIONS_CURSOR = new MatrixCursor(CommonMeasurementDetailsContract.MINIMAL_COLUMNS);

	private ReportGridViewAdapter mAdapter;

	protected int mReportThumbWidth;
	protected int mReportThumbHeight;
	protected int mReportThumbSpacing;

	static {
		// The first value is the row id the grid passes to onItemClick; the timestamp is taken
		// once when the class loads.
		COMMON_ACTIONS_CURSOR.addRow(new Object[] { ACTION_NEW_MEASUREMENT, 0, 0, 0, false, new Date().getTime(), null, null });
		COMMON_ACTIONS_CURSOR.addRow(new Object[] { ACTION_SETTINGS, 0, 0, 0, false, new Date().getTime(), null, null });
		COMMON_ACTIONS_CURSOR.addRow(new Object[] { ACTION_LIBRARY, 0, 0, 0, false, new Date().getTime(), null, null });
		COMMON_ACTIONS_CURSOR.addRow(new Object[] { ACTION_HELP, 0, 0, 0, false, new Date().getTime(), null, null });
	}

	public interface IReportGridFragmentListener {
		void onNewMeasurement(Machine machine);

		void onResumeMeasurement() throws ClassNotFoundException;

		void onReportSelected(boolean read, long id);
		
		void onReportMultiSelected(long id);
		
		void onDeleteSelectedReports();

		void onSettingsSelected();

		void onLibrarySelected();

		void onHelpSelected();

		void onAppNewsSelected();

		void onDeleteReport(long id);
	}


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");

		mReportThumbWidth = getResources().getDimensionPixelSize(R.dimen.report_thumbnail_width);
		mReportThumbHeight = getResources().getDimensionPixelSize(R.dimen.report_thumbnail_height);
		mReportThumbSpacing = getResources().getDimensionPixelSize(R.dimen.report_grid_spacing);
		// Created without a cursor; data arrives later through swapCursor or changeCursor.
		mAdapter = new ReportGridViewAdapter(getActivity(), null, false);
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v(TAG, "onAttach()");
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Casting at attach time makes a host without the listener fail at once rather than on
			// the first tap.
			mListener = (IReportGridFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_report_grid, container, false);

		mGridView = (GridView) view.findViewById(R.id.reportGridView);

		return view;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.v(TAG, "onViewCreated()");
		// Setting adapter and listener for the gridview
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "onConfigurationChanged()");
		// The grid stays invisible until refreshGridView runs after the reload and makes it
		// visible again.
		mGridView.setVisibility(View.INVISIBLE);

		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				restartLoader();
			}
		}, 30l);
	}

	/**
	 * Does nothing by default; subclasses that load data override it to reload after a
	 * configuration change.
	 */
	protected void restartLoader() {}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemClick() " + id);

		// Ids that match no action and are not positive, such as BLANK_ITEM or 0, do nothing.
		if (id == ACTION_RESUME_MEASUREMENT) {
			try {
				mListener.onResumeMeasurement();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
		} else if (id == ACTION_NEW_MEASUREMENT) {
			mListener.onNewMeasurement(null);
		} else if (id == ACTION_SETTINGS) {
			mListener.onSettingsSelected();
		} else if (id == ACTION_LIBRARY) {
			mListener.onLibrarySelected();
		} else if (id == ACTION_HELP) {
			mListener.onHelpSelected();
		} else if (id == ACTION_APP_NEWS) {
			mListener.onAppNewsSelected();
		} else if (id > 0) {
			try {
				// An "edttext" argument of "multipleSelection" turns taps into multi-selection;
				// missing arguments or a missing key throw a NullPointerException, which is caught
				// below, so the tap is dropped.
				if (getArguments().get("edttext").toString().equalsIgnoreCase("multipleSelection")) {
					mListener.onReportMultiSelected(id);
				} else {
					Cursor cursor = (Cursor) mAdapter.getItem(position);
					boolean read = false;
					// An "unread" value of 0 marks the report as read.
					if (cursor.getInt(cursor.getColumnIndex("unread")) == 0) {
						read = true;
					}
					mListener.onReportSelected(read, id);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
	}

	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on a report tile offers to delete that report.
		if (id > 0) {
			mListener.onDeleteReport(id);
		}
		// Returning true consumes the long press for every tile.
		return true;
	}

	protected void refreshGridView() {
		Log.v(TAG, "refreshGridView()");
		try {
			mGridView.setVisibility(View.VISIBLE);
			// Example: a width of 1000 px, thumbnails of 200 px and spacing of 20 px give
			// (1000-20)/(200+20) = 4 columns, a column width of 1000/4-20 = 230 and an item height
			// of 250.
			int gridviewWidth = getView().getWidth();
			int numberOfColumns = getNumberOfColumns(gridviewWidth, mReportThumbWidth, mReportThumbSpacing);
			int columnWidth = (gridviewWidth / numberOfColumns) - mReportThumbSpacing;
			int columnHeight = columnWidth + mReportThumbSpacing;
			mAdapter.setItemHeight(columnHeight);

			mGridView.setNumColumns(numberOfColumns);
			Log.v(TAG, "refreshGridView() columns: " + numberOfColumns + " columnWidth: " + columnWidth);
		} catch (ArithmeticException e) {
			// On a failed calculation it falls back to fixed counts: 6 columns in landscape, 4 in
			// portrait.
			Log.e(TAG, "Failed to refresh the grid view, there was probably a division by zero", e);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mGridView.setNumColumns(COLUMNS_LANDSCAPE);
			} else {
				mGridView.setNumColumns(COLUMNS_PORTRAIT);
			}
		}
	}

	protected int getNumberOfColumns(int width, int columnWidth, int padding) {
		Log.v(TAG, "getNumberOfColumns()");
		// The integer division already truncates, so floor has no effect; max keeps at least one
		// column, even for a width of 0.
		return (int) Math.max(Math.floor((width - padding) / (columnWidth + padding)), 1);
	}

	protected LoaderManager getSupportLoaderManager() {
		return getActivity() != null ? getActivity().getSupportLoaderManager() : null;
	}

	protected void swapCursor(Cursor cursor) {
		Log.v(TAG, "swapCursor()");
		if (mAdapter != null) {
			mAdapter.swapCursor(cursor);
			// The grid rebuilds its item views, and the columns are resized only when resumed,
			// because refreshGridView needs the measured view width.
			mAdapter.notifyDataSetInvalidated();

			if (isResumed()) {
				refreshGridView();
			}
		}
	}

	protected void changeCursor(Cursor cursor) {
		Log.v(TAG, "changeCursor()");
		if (mAdapter != null) {
			mAdapter.changeCursor(cursor);
		}
	}

	protected GridView getGridView() {
		return mGridView;
	}

	protected boolean isMeasurementOngoing() {
		// A measurement is ongoing while the application object holds one.
		return ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement() != null;
	}

	protected Cursor getReport(int position) {
		Log.v(TAG, "getReport() " + position);
		// Returns the adapter's own cursor moved to the position, so later moves on it shift the
		// adapter's cursor as well.
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}

	protected Cursor getCursor() {
		Log.v(TAG, "getCursor()");
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToFirst();
		return cursor;
	}

	public void setSelectedReports(List<Long> notesToSelect) {
		Log.d(TAG, "setSelectedReports()");
		if (mAdapter != null) {
			// Ignored when the adapter does not exist yet, before onCreate.
			mAdapter.setSelectedReports(notesToSelect);
		}
	}

}
