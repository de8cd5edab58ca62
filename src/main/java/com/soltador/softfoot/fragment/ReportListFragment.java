/*
 * Lists reports from the reports provider in the base list. When the arguments carry
 * ARG_MACHINE_UUID, only that machine's reports are listed. The first load uses the fragment
 * arguments once the view exists, and loadArguments reruns it with new args. The cursor goes to
 * the base list through swapCursor and is cleared on reset.
 */
package com.soltador.softfoot.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.softfoot.persistence.contract.SoftFootDetailsContract;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;

public class ReportListFragment extends CommonReportListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = ReportListFragment.class.getSimpleName();

	public static final int REPORT_LIST_LOADER = 4001;

	public static ReportListFragment newInstance(Bundle args) {
		ReportListFragment fragment = new ReportListFragment();
		// Null args become an empty bundle, so the first load lists every report.
		fragment.setArguments(args != null ? args : new Bundle());
		
		return fragment;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The loader is destroyed only if it was started.
		if (getLoaderManager().getLoader(REPORT_LIST_LOADER) != null) {
			getLoaderManager()
					.destroyLoader(REPORT_LIST_LOADER);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		runQueryLoader(REPORT_LIST_LOADER, getArguments());
	}
	
	@Override
	public void loadArguments(Bundle args) {
		// A bundle without the uuid key clears the filter and lists every report.
		runQueryLoader(REPORT_LIST_LOADER, args);
	}
	
	@Override
	protected void runQueryLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = getLoaderManager().getLoader(loaderId);
		
		// An existing loader is restarted so that new args take effect; initLoader would keep the
		// first ones.
		if (loader == null || loader.isReset()) {
			getLoaderManager().initLoader(loaderId, args, this);
		} else {
			getLoaderManager().restartLoader(loaderId, args, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		switch (id) {
		case REPORT_LIST_LOADER: {
			// The filter is an exact match on machineUuid with the value bound as an argument. No
			// sort order is given, so the order is left to the provider.
			boolean hasFilter = args != null && args.containsKey("ARG_MACHINE_UUID");

			loader = new CursorLoader(getActivity(),
					ReportsProvider.REPORTS_URI,
					SoftFootDetailsContract.MINIMAL_COLUMNS,
					hasFilter ? "machineUuid = ?" : null,
					hasFilter ? new String[] { args.getString("ARG_MACHINE_UUID") } : null,
					null);

			break;
		}

		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == REPORT_LIST_LOADER) {
			swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == REPORT_LIST_LOADER) {
			swapCursor(null);
		}
	}
}
