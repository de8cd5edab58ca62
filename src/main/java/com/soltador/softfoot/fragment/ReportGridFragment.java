/*
 * Shows reports in a grid, newest first, after a block of header tiles. Each load merges four
 * cursors in order: an ongoing-measurement tile, the shared action rows, filler rows that pad the
 * header out to a full grid row, and the report rows. The first load waits for the grid's first
 * layout because the filler count depends on the view width. onResume restarts the loader once it
 * exists.
 */
package com.soltador.softfoot.fragment;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.common.fragment.CommonReportGridFragment;
import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.softfoot.R;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.contract.SoftFootDetailsContract;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;

import java.util.Date;

public class ReportGridFragment extends CommonReportGridFragment<SoftFootReport, SoftFootMachine> implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int REPORTS_LOADER = 1;	
	public static final String TAG = ReportGridFragment.class.getSimpleName();
	/**
	 * Static, so it lasts for the process and marks the news row as already added to the shared
	 * COMMON_ACTIONS_CURSOR.
	 */
	private static boolean sNewsRowAdded;
	
	public static ReportGridFragment newInstance() {
		Bundle args = new Bundle();
		// Read by CommonReportGridFragment.onItemClick; anything but "multipleSelection" opens the report.
		args.putString("edttext", "");
		ReportGridFragment fragment = new ReportGridFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// COMMON_ACTIONS_CURSOR is shared by all instances, so the news row is added only once.
		if ( getResources().getBoolean(R.bool.showNewsIcon) == true && !sNewsRowAdded ) {
			sNewsRowAdded = true;
	        COMMON_ACTIONS_CURSOR.addRow(
					new Object[] { -6, 0, 0, 0, false, new Date().getTime(), null, null });
		}
		
		GridView reportGridView = (GridView) view.findViewById(R.id.reportGridView);
		// Waiting for layout gives the view a width before onLoadFinished calls
		// getView().getWidth(). The listener removes itself, so this runs once per view.
		reportGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				reportGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				runQueryLoader(REPORTS_LOADER, getArguments());
			}
		});
        	        
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// restartLoader acts only once the loader exists, so before the first layout this does
		// nothing.
		restartLoader();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (getSupportLoaderManager().getLoader(REPORTS_LOADER) != null) {
			getSupportLoaderManager().destroyLoader(REPORTS_LOADER);
		}
	}
	
	private void runQueryLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = getSupportLoaderManager().getLoader(loaderId);
		
		if (loader == null || loader.isReset()) {
			getSupportLoaderManager().initLoader(loaderId, args, this);
		} else {
			getSupportLoaderManager().restartLoader(loaderId, args, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		
		switch (id) {
			case REPORTS_LOADER: {				
				loader = new CursorLoader(getActivity(),
						ReportsProvider.REPORTS_URI,
						SoftFootDetailsContract.MINIMAL_COLUMNS,
						null, null, "date DESC");
				break;
			}
			
			default:
				break;
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == REPORTS_LOADER) {
			// The -1 row is the ongoing-measurement tile, added only while a measurement is
			// ongoing.
			MatrixCursor measurementsCursor = new MatrixCursor(CommonMeasurementDetailsContract.MINIMAL_COLUMNS);
			if (isMeasurementOngoing()) {
				measurementsCursor.addRow(new Object[] {
						-1, 0, 0, 0, false, 0, null, null });
			}

			
			// The header is the measurement tile plus the shared action rows.
			int totalRows = measurementsCursor.getCount() + COMMON_ACTIONS_CURSOR.getCount();

			MatrixCursor fillerCursor = new MatrixCursor(CommonMeasurementDetailsContract.MINIMAL_COLUMNS);
			// The column count is derived from the view width, the thumbnail width and the
			// spacing.
			int maxCols = getNumberOfColumns(getView().getWidth(), mReportThumbWidth, mReportThumbSpacing);

			// Examples with 4 columns: 3 header rows give 1 filler, so the reports start on a new
			// grid row. 6 header rows drop to 2 here and get 2 fillers.
			if (totalRows > maxCols) {
				totalRows -= maxCols;
			}

			int numFill = maxCols - totalRows;

			for (int filler = 0; filler < numFill; filler++) {
				// Rows with -1000 in the first column are the filler tiles.
				fillerCursor.addRow(new Object[] {
						-1000, 0, 0, 0, false, 0, null, null });
			}

			// The merge order fixes the grid positions: measurement tile, actions, fillers, then
			// reports.
			swapCursor(new MergeCursor(new Cursor[] { measurementsCursor, COMMON_ACTIONS_CURSOR, fillerCursor, cursor }));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == REPORTS_LOADER) {
			swapCursor(null);
		}
	}

	@Override
	public void restartLoader() {
		// The base class restarts first. The report loader then restarts with null args, which
		// onCreateLoader does not read.
		super.restartLoader();

		if (getSupportLoaderManager().getLoader(REPORTS_LOADER) != null) {
			getSupportLoaderManager().restartLoader(REPORTS_LOADER, null, this);
		}
	}
}
