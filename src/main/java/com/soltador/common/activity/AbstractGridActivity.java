package com.soltador.common.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonReportGridFragment;
import com.soltador.common.helper.CommonReportFragmentHelper;
import com.soltador.common.helper.ReportDBHelperInterface;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: a toolbar above the grid of actions and reports (added by the subclass into
 * R.id.content). It routes the grid's tiles to their screens. The measurement, settings, help and
 * apps screens are started by class name, so this common code needs none of them to build; the
 * subclass opens the machine library and the reports.
 */
public abstract class AbstractGridActivity extends ToolbarActivity
		implements CommonReportGridFragment.IReportGridFragmentListener
{
	private static final String TAG = AbstractGridActivity.class.getSimpleName();

	/**
	 * Request code of the measurement screen; its result arrives in onActivityResult.
	 */
	protected static final int REQUEST_MEASUREMENT = 1;
	/**
	 * Request code of the machine library, which may hand back a machine to measure.
	 */
	protected static final int REQUEST_LIBRARY = 2;

	/**
	 * These screens are looked up by name at runtime. A renamed or moved class is not caught at
	 * build time, only logged when opened.
	 */
	private static final String MEASURE_ACTIVITY = "com.soltador.activity.MeasureActivity";
	private static final String SETTINGS_ACTIVITY = "com.soltador.activity.SettingsActivity";
	private static final String HELP_ACTIVITY = "com.soltador.common.activity.HelpActivity";
	private static final String APPS_ACTIVITY = "com.soltador.common.activity.CommonAppsActivity";

	/**
	 * Compared with equals on this constant, so a null or unknown shortcut does nothing.
	 */
	private static final String SHORTCUT_RESUME = "resume_alignment";

	private ReportDBHelperInterface mReportDBHelper;

	/**
	 * Ids of the reports selected in the grid. Emptied after a delete.
	 */
	private final List<Long> mSelectedReports = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid);
		setupToolbar(false);
		setToolbarTitle(R.string.app_name);
		setToolbarSubTitle(null);
	}

	public void setReportDBHelper(ReportDBHelperInterface reportDBHelper)
	{
		mReportDBHelper = reportDBHelper;
	}

	public ReportDBHelperInterface getReportDBHelper()
	{
		return mReportDBHelper;
	}

	protected TksaApplication getTksaApplication()
	{
		return (TksaApplication) getApplication();
	}

	/**
	 * Runs the action of an app shortcut; "resume_alignment" resumes the measurement.
	 */
	protected void resolveShortcutAction(String shortcut)
	{
		Log.d(TAG, "resolveShortcutAction(" + shortcut + ")");
		if (SHORTCUT_RESUME.equals(shortcut))
		{
			try
			{
				onResumeMeasurement();
			}
			catch (ClassNotFoundException e)
			{
				Log.e(TAG, "The measurement screen is missing", e);
			}
		}
	}

	/**
	 * Ends any ongoing measurement and starts a new one on the machine (a new machine if null).
	 */
	@Override
	public void onNewMeasurement(Machine machine)
	{
		Log.d(TAG, "onNewMeasurement()");
		// Clearing the measurement and stored bundle before starting keeps the measurement screen
		// from picking up the previous measurement's state.
		getTksaApplication().setMeasurement(null);
		getTksaApplication().setMachine(machine);
		getTksaApplication().setStoredBundle(null);
		try
		{
			startActivityForResult(new Intent(this, Class.forName(MEASURE_ACTIVITY)), REQUEST_MEASUREMENT);
		}
		catch (ClassNotFoundException e)
		{
			Log.e(TAG, "The measurement screen is missing", e);
		}
	}

	/**
	 * Reopens the measurement screen with the state it stored; without an ongoing measurement (for
	 * example after the process was ended) a new measurement starts.
	 */
	@Override
	public void onResumeMeasurement() throws ClassNotFoundException
	{
		Log.d(TAG, "onResumeMeasurement()");
		// With nothing to resume, a new measurement starts on a new machine. The return keeps the
		// screen from being started a second time.
		if (getTksaApplication().getOngoingMeasurement() == null)
		{
			onNewMeasurement(null);
			return;
		}
		Intent intent = new Intent(this, Class.forName(MEASURE_ACTIVITY));
		Bundle storedBundle = getTksaApplication().getStoredBundle();
		// Without a stored bundle the screen opens with no extras.
		if (storedBundle != null)
		{
			intent.putExtras(storedBundle);
		}
		startActivityForResult(intent, REQUEST_MEASUREMENT);
	}

	@Override
	public void onSettingsSelected()
	{
		startActivityByName(SETTINGS_ACTIVITY);
	}

	@Override
	public void onHelpSelected()
	{
		startActivityByName(HELP_ACTIVITY);
	}

	/**
	 * Marks the news as read, which hides the tile's banner, and shows the app family's apps.
	 */
	@Override
	public void onAppNewsSelected()
	{
		// apply writes asynchronously, so the apps screen starts without waiting for the flag to
		// be saved.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("NewsViewed", true).apply();
		startActivityByName(APPS_ACTIVITY);
	}

	/**
	 * Adds the report to the selection, or removes it when it is selected already.
	 */
	@Override
	public void onReportMultiSelected(long id)
	{
		// id is a long, so it boxes to Long and calls remove(Object). An int would pick remove(int
		// index) instead. A false return means the id was not selected, so it is added.
		if (!mSelectedReports.remove(id))
		{
			mSelectedReports.add(id);
		}
		CommonReportGridFragment fragment = findGridFragment();
		if (fragment != null)
		{
			fragment.setSelectedReports(mSelectedReports);
		}
	}

	/**
	 * Deletes the selected reports.
	 */
	@Override
	public void onDeleteSelectedReports()
	{
		// Expects the helper set through setReportDBHelper before any delete.
		for (long id : mSelectedReports)
		{
			mReportDBHelper.delete(id);
		}
		// The now-empty list is passed on so the grid drops its selection marks.
		mSelectedReports.clear();
		CommonReportGridFragment fragment = findGridFragment();
		if (fragment != null)
		{
			fragment.setSelectedReports(mSelectedReports);
		}
	}

	private CommonReportGridFragment findGridFragment()
	{
		// The fragment in R.id.content must be a CommonReportGridFragment, or the cast throws; the
		// result is null when no fragment is there.
		return (CommonReportGridFragment) getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private void startActivityByName(String className)
	{
		try
		{
			startActivity(new Intent(this, Class.forName(className)));
		}
		catch (ClassNotFoundException e)
		{
			Log.e(TAG, "The screen " + className + " is missing", e);
		}
	}

	/**
	 * A machine picked in the machine library starts a new measurement on it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only machine library results are handled here; results of REQUEST_MEASUREMENT pass
		// through unhandled.
		if (requestCode == REQUEST_LIBRARY && resultCode == RESULT_OK && data != null
				&& data.hasExtra(CommonMachineLibraryActivity.EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT))
		{
			onNewMeasurement((Machine) data.getParcelableExtra(CommonMachineLibraryActivity.EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT));
		}
	}

	/**
	 * Renders the report of the finished measurement and stores it as the report's thumbnail, so
	 * its tile shows it. The report passed in was saved as JSON before it was stored, so its id is
	 * not the stored one; the application's ongoing measurement, which the measurement screen
	 * stored, is rendered when it is of the same kind.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends CommonReport> void updateReport(T report, Intent data, CommonReportFragmentHelper<T> helper)
	{
		CommonReport<?> ongoing = getTksaApplication().getOngoingMeasurement();
		// The isInstance check guards the unchecked cast. An ongoing report of another type falls
		// back to the report passed in.
		T stored = ongoing != null && report.getClass().isInstance(ongoing) ? (T) ongoing : report;
		// An id of 0 or below means the report has no database row to update.
		if (stored.getId() <= 0 || mReportDBHelper == null)
		{
			Log.w(TAG, "updateReport(): the report is not stored");
			return;
		}
		View reportView = helper.createReportView(this, stored, new FrameLayout(this));
		Bitmap bitmap = ImageHelper.getBitmapFromView(reportView);
		int a4Height = (int) getResources().getDimension(R.dimen.height_of_a4);
		// Keeps only the top A4 height. For example, a 3000-pixel-tall render with a 1754-pixel A4
		// height keeps rows 0 to 1753.
		if (bitmap.getHeight() > a4Height)
		{
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), a4Height);
		}
		// The stored thumbnail is scaled to the thumbnail width taken from the dimension resource.
		stored.setThumbnail(ImageHelper.scaleBitmap(bitmap, (int) getResources().getDimension(R.dimen.report_thumbnail_bitmap_width)));
		mReportDBHelper.updateThumbnail(stored);
	}
}
