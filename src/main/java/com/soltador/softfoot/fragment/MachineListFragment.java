/*
 * Lists saved machines from the machines provider, using their row id, machine id and uuid,
 * optionally filtered by search text, and deletes machines by uuid. Both search callbacks build an
 * optional query bundle and rerun the same list loader. onLoadFinished hands the cursor to the
 * base list through swapCursor, and onLoaderReset clears it.
 */
package com.soltador.softfoot.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;

public class MachineListFragment extends CommonMachineListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = MachineListFragment.class.getSimpleName();

	/**
	 * Search text is stored under this key, and its presence in the loader args turns on the LIKE
	 * filter.
	 */
	public static final String ARG_QUERY = "ARG_QUERY";

	public static final int MACHINE_LIST_LOADER = 9001;

	public static MachineListFragment newInstance(Bundle args) {
		MachineListFragment fragment = new MachineListFragment();

		if (args != null) {
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The first load runs with null args, so it lists every machine.
		runQueryLoader(MACHINE_LIST_LOADER, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (getLoaderManager().getLoader(MACHINE_LIST_LOADER) != null) {
			getLoaderManager().destroyLoader(MACHINE_LIST_LOADER);
		}
	}

	@Override
	protected void runQueryLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = getLoaderManager().getLoader(loaderId);

		// An existing loader is restarted so that new search args replace the old ones; initLoader
		// would keep the first args.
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
		case MACHINE_LIST_LOADER: {
			// The filter applies only when the key is present. Empty text never adds the key, so
			// it shows the full list.
			boolean hasFilter = args != null
					&& args.containsKey(MachineListFragment.ARG_QUERY);

			// The text is wrapped as a substring pattern and bound as an argument, so "pump"
			// becomes "%pump%" and matches "main pump 2". Results are sorted by machine id,
			// ascending.
			loader = new CursorLoader(getActivity(),
					MachinesProvider.MACHINES_URI, new String[] { "_id",
							"machineid", "machineUuid" },
					hasFilter ? "machines.machineid LIKE ? " : null,
					hasFilter ? new String[] { ("%" + args
							.getString(MachineListFragment.ARG_QUERY) + "%") }
							: null, "machineid ASC");
			break;
		}

		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == MACHINE_LIST_LOADER) {
			swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == MACHINE_LIST_LOADER) {
			swapCursor(null);
		}
	}

	@Override
	protected boolean onQueryTextSubmit(String query) {
		Bundle args = null;

		// Empty or null text leaves args null, which clears the filter.
		if (!TextUtils.isEmpty(query)) {
			args = new Bundle();
			args.putString(ARG_QUERY, query);
		}

		runQueryLoader(MACHINE_LIST_LOADER, args);

		return true;
	}

	@Override
	protected boolean onQueryTextChange(String newText) {
		Bundle args = null;

		// This builds the same args as a submit, so the list follows each change to the text.
		if (!TextUtils.isEmpty(newText)) {
			args = new Bundle();
			args.putString(ARG_QUERY, newText);
		}

		runQueryLoader(MACHINE_LIST_LOADER, args);

		return true;
	}

	@Override
	protected void deleteMachine(String machineUuid) {
		// Only the row addressed by the uuid path segment is deleted; no selection is passed.
		getActivity()
				.getContentResolver()
				.delete(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid),
						null, null);
	}
}
