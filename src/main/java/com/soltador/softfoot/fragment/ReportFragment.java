/*
 * Loads one report by id from the reports provider and builds a SoftFootReport from the returned
 * rows for the base report view. The first row is the report itself. Later rows are measurement
 * results, recognised by a horizontalangle column, or extra photos, recognised by a photoIndex
 * column. The extra photo list is padded with nulls up to the configured maximum so that each
 * photo can be set at its index. The extra photos page becomes visible only when at least one slot
 * holds a photo.
 */
package com.soltador.softfoot.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.objects.ReportPicture;
import com.soltador.softfoot.R;
import com.soltador.softfoot.helper.ReportFragmentHelper;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.Log;

public class ReportFragment extends CommonReportFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int REPORT_ID_LOADER = 4542;
	
	/**
	 * Puts the id under ARG_REPORT_ID, the same key that onCreate and loadArguments check.
	 */
	@Deprecated
	public static ReportFragment newInstance(long reportId) {
		ReportFragment fragment = new ReportFragment();
		
		Bundle args = new Bundle();
		args.putLong("ARG_REPORT_ID", reportId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public static ReportFragment newInstance(Bundle args) {
		ReportFragment fragment = new ReportFragment();
		// Null args become an empty bundle, so getArguments is never null for a fragment built
		// here.
		fragment.setArguments(args != null ? args : new Bundle());
		
		return fragment;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is set before any load starts.
		setFragmentHelper(new ReportFragmentHelper());
		
		// Without a report id nothing loads here; loadArguments can start the load later.
		if (getArguments() != null && getArguments().containsKey("ARG_REPORT_ID")) {
			runQueryLoader(REPORT_ID_LOADER, getArguments());
		}
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (getLoaderManager().getLoader(REPORT_ID_LOADER) != null) {
			getLoaderManager().destroyLoader(REPORT_ID_LOADER);
		}
	}
	
	@Override
	public void loadArguments(Bundle args) {
		// Logs the word "args" or null, not the bundle contents.
		Log.d(TAG, "loadArguments(" + (args != null ? "args" : args) + ")");
		if (args != null && args.containsKey("ARG_REPORT_ID")) {
			runQueryLoader(REPORT_ID_LOADER, args);
		}
	}
	
	@Override
	protected void showOnlyThumbnailViews() {
		View page = mReportView.findViewById(R.id.report_extra_photos_page);
		page.setVisibility(View.GONE);		
	}
	
	@Override
	protected void showEntireReport() {
		// The page is shown as soon as one non-null slot is found; padding nulls do not count. If
		// every slot is null, the page keeps its current visibility.
		for (int i=0; i < getReport().getExtraPhotos().size(); i++) {
			if (getReport().getExtraPhotos().get(i) != null) {
				View page = mReportView.findViewById(R.id.report_extra_photos_page);
				page.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	@Override
	protected void updateThumbnail(long reportId, ContentValues values) {
		// ignore_notifications is added to the caller's ContentValues itself before the update of
		// the row at REPORTS_URI/reportId.
		values.put("ignore_notifications", true);
		getActivity()
		.getContentResolver().update(
				ContentUris.withAppendedId(
						ReportsProvider.REPORTS_URI,
						reportId),
				values, null, null);
	}
	
	@Override
	public void runQueryLoader(int loaderId, Bundle args) {
		Log.d(TAG, "runQueryLoader(" + loaderId + ", args)");
		// The report loader is created the first time and restarted after that, so new args
		// replace the old report id.
		if (getLoaderManager().getLoader(loaderId) == null) {
			getLoaderManager().initLoader(REPORT_ID_LOADER, args, this);
		} else {
			getLoaderManager().restartLoader(REPORT_ID_LOADER, args, this);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
			case REPORT_ID_LOADER: {
				// args must hold ARG_REPORT_ID; both callers check for the key before starting the
				// loader. A null projection asks for every column.
				loader = new CursorLoader(getActivity(),
						ContentUris.withAppendedId(ReportsProvider.REPORTS_URI,
								args.getLong("ARG_REPORT_ID")), 
								null, null, null, null);
				break;
			}
			
			default:
				break;
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case REPORT_ID_LOADER: {
				// An empty cursor sets no report.
				if (cursor.moveToFirst()) {
					SoftFootReport report = new SoftFootReport(cursor);
					// If setting the title throws ClassCastException, the error is ignored and the
					// report still loads.
					try{
						if (!TextUtils.isEmpty(report.getName())){
							getReportActivity().setToolbarTitle(report.getName());
						}
						else{
							getReportActivity().setToolbarTitle(R.string.ReportKey);
						}
					}
					catch ( ClassCastException exc ) {}

					// Padding example: with a maximum of 4 and 1 stored photo, 3 nulls are added
					// and the size becomes 4. The if guard keeps the do-while from adding a slot
					// when the list is already full.
					if (report.getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos)) {
						do {
							report.getExtraPhotos().add(null);
						} while (report.getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos));
					}
					
					// Only rows after the report row are read here, and a single row can pass both
					// column checks.
					if (cursor.moveToNext()) {
						do {							
							// SoftFoot Measurement Result Data
							if (cursor.getColumnIndex("horizontalangle") > -1) {
								long measurementId = cursor.getLong(cursor.getColumnIndex("_id"));
								if (measurementId == report.getAsFoundId()) {
									report.setResultAsFound(new SoftFootMeasurementResult(cursor));
								} else if (measurementId == report.getAsCorrectedId()) {
									report.setResultAsCorrected(new SoftFootMeasurementResult(cursor));
								}								
							}
							
							if (cursor.getColumnIndex("photoIndex") > -1) {
								ReportPicture photo = new ReportPicture(cursor);
								// A photo replaces the slot at its index, so the index must be
								// below the padded size.
								report.getExtraPhotos().set(photo.getPhotoIndex(), photo);
							}
						} while (cursor.moveToNext());
					}
					setReport(report);
				}
				
				break;
			}
			
			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// No cursor is kept, so a reset needs no action.
		switch (loader.getId()) {
			case REPORT_ID_LOADER: {
				
				break;
			}
			
			default:
				break;
		}
	}
}
