/*
 * Robolectric tests of the launcher's home grid. The grid shows fixed action tiles first, then
 * stored reports, then blank fillers. The static helpers are shared: startGrid launches the
 * activity the way the launcher would and polls until the tiles load, tileIds lists the adapter
 * ids in position order, and storeReport puts a report in the database. The tests identify tiles
 * by adapter id, because report tiles use the report's row id.
 */
package com.soltador.softfoot;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.soltador.activity.ReportActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonReportGridFragment;
import com.soltador.objects.MeasurementResult;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.dao.SoftFootDetailsDAO;
import com.soltador.softfoot.persistence.helper.ReportDBHelper;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts on its home grid; stored reports show as tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

	/**
	 * Starts the launcher activity as Android would and waits until the grid holds more than the
	 * given number of tiles (the reports query runs on a background thread).
	 */
	public static GridView startGrid(int moreThan) throws Exception {
		// Resolves the launcher entry through the package manager instead of naming the class, so
		// the test also checks that GridActivity is the manifest's launcher activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0).activityInfo.name;
		assertEquals(GridActivity.class.getName(), name);
		Activity activity = Robolectric.buildActivity(GridActivity.class, launcher).setup().get();
		GridView grid = activity.findViewById(R.id.reportGridView);
		// Polls up to 200 times: each pass idles the main looper and sleeps 10 ms so the
		// background query can post its result. The grid is returned even if the count was never
		// reached, and the caller's checks then fail.
		for (int i = 0; i < 200 && (grid.getAdapter() == null || grid.getAdapter().getCount() <= moreThan); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return grid;
	}

	/**
	 * Reads the adapter's item id at each position in order. A tile's position is then the index
	 * of its id in this list.
	 */
	public static List<Long> tileIds(GridView grid) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(grid.getAdapter().getItemId(i));
		}
		return ids;
	}

	/**
	 * Inserts a named report with an as-found result directly through the DAO helper and returns
	 * the id that insert gives. The tests expect that id as the tile's item id.
	 */
	static long storeReport(String name) {
		SoftFootReport report = new SoftFootReport();
		report.setName(name);
		MeasurementResult asFound = new SoftFootMeasurementResult();
		asFound.setHorizontalAngle(0.0002);
		report.setResultAsFound(asFound);
		return new ReportDBHelper(new SoftFootDetailsDAO(RuntimeEnvironment.getApplication())).insert(report);
	}

	@Test
	public void startShowsTheActionTiles() throws Exception {
		// More than three tiles means at least the four action tiles are there.
		GridView grid = startGrid(3);
		List<Long> ids = tileIds(grid);
		assertEquals(Long.valueOf(CommonReportGridFragment.ACTION_NEW_MEASUREMENT), ids.get(0));
		assertEquals(Long.valueOf(CommonReportGridFragment.ACTION_SETTINGS), ids.get(1));
		assertEquals(Long.valueOf(CommonReportGridFragment.ACTION_LIBRARY), ids.get(2));
		assertEquals(Long.valueOf(CommonReportGridFragment.ACTION_HELP), ids.get(3));
		// No measurement is ongoing, news are off and there are no reports: the rest are fillers.
		for (long id : ids.subList(4, ids.size())) {
			assertEquals(CommonReportGridFragment.BLANK_ITEM, id);
		}
		// Builds tile 0's view through the adapter to check its text, without relying on the
		// grid's layout.
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals("New measurement", ((TextView) tile.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void storedReportShowsAsUnreadTileAndOpensMarkedRead() throws Exception {
		long id = storeReport("Pump 7");
		// Waiting for more than four tiles makes sure the report tile has loaded after the four
		// action tiles.
		GridView grid = startGrid(4);
		List<Long> ids = tileIds(grid);
		int position = ids.indexOf(id);
		// Positions 0 to 3 are the action tiles, so a report can only appear at position 4 or
		// later.
		assertTrue("no tile for the report in " + ids, position >= 4);

		View tile = grid.getAdapter().getView(position, null, grid);
		assertEquals("Pump 7", ((TextView) tile.findViewById(R.id.name)).getText().toString());
		// The new banner is what marks an unread report.
		assertEquals(View.VISIBLE, tile.findViewById(R.id.new_banner).getVisibility());

		grid.performItemClick(tile, position, id);
		Intent started = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("EXTRA_REPORT_ID", -1));
		// Reads the unread column straight from the provider, which shows that opening the report
		// wrote 0 to the stored row.
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(ReportsProvider.REPORTS_URI,
				new String[] {"unread"}, "_id = ?", new String[] {String.valueOf(id)}, null);
		row.moveToFirst();
		assertEquals(0, row.getInt(0));
		row.close();
	}

	@Test
	public void newerReportsComeFirst() throws Exception {
		long older = storeReport("older");
		// Keeps the two inserts apart in time, so that their order between each other is fixed.
		Thread.sleep(5);
		long newer = storeReport("newer");
		// Five tiles or more means four actions plus at least one report. Both reports are
		// expected in the list.
		List<Long> ids = tileIds(startGrid(5));
		assertTrue(ids.indexOf(newer) < ids.indexOf(older));
	}

	@Test
	public void measurementTilesResumeOrStartTheMeasurement() throws Exception {
		TksaApplication app = (TksaApplication) RuntimeEnvironment.getApplication();
		// An ongoing measurement together with a stored bundle adds a resume tile in front of the
		// others, which moves New measurement to position 1.
		app.setMeasurement(new SoftFootReport());
		Bundle stored = new Bundle();
		stored.putInt("state", 7);
		// The stored bundle's values reach the resumed measurement intent as extras. For example,
		// state 7 below.
		app.setStoredBundle(stored);
		GridView grid = startGrid(4);
		ShadowActivity activity = shadowOf((Activity) grid.getContext());

		assertEquals(CommonReportGridFragment.ACTION_RESUME_MEASUREMENT, grid.getAdapter().getItemId(0));
		grid.performItemClick(null, 0, CommonReportGridFragment.ACTION_RESUME_MEASUREMENT);
		ShadowActivity.IntentForResult resumed = activity.getNextStartedActivityForResult();
		assertEquals("com.soltador.activity.MeasureActivity", resumed.intent.getComponent().getClassName());
		// Both tiles start the measurement screen for result, and the resume request uses code 1.
		assertEquals(1, resumed.requestCode);
		assertEquals(7, resumed.intent.getIntExtra("state", 0));

		grid.performItemClick(null, 1, CommonReportGridFragment.ACTION_NEW_MEASUREMENT);
		ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
		assertEquals("com.soltador.activity.MeasureActivity", started.intent.getComponent().getClassName());
		assertNull("a new measurement ends the ongoing one", app.getOngoingMeasurement());
		// A new measurement is started with no extras, so nothing from the stored bundle is
		// carried over.
		assertNull(started.intent.getExtras());
	}
}
