/*
 * Supports a measurement screen by building a report from the default shared preferences and the
 * application's current machine, and registering that report with the application. It waits in the
 * background for the application's scenes and hands one to a GL surface view. It saves the GL
 * surface as a scaled miniature image, shows or hides the GL view by the fragment back stack, and
 * locks orientation to the current axis. createReport and updateReportInfo read the same
 * preference keys and defaults, so any change to them belongs in both.
 */
package com.soltador.common.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.soltador.common.application.TksaApplication;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Company;
import com.soltador.objects.Machine;
import com.soltador.objects.Report;
import com.soltador.opengllib.AbstractGLSurfaceView;
import com.soltador.opengllib.OpenGLUtil;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;
import java.nio.IntBuffer;

/**
 * Class that contains methods to deal with common problems in
 * the activity to take measurements.
 * 
 *
 */
public class MeasureActivityHelper<T extends CommonReport> {

	/**
	 * Base name passed to ImageHelper.generateFullPath for the miniature written by
	 * takeScreenshotOnExit.
	 */
	public static final String MEASUREMENT_MINIATURE = "measurement_miniature";

	private Activity mActivity;
	
	public MeasureActivityHelper(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Creates a new report and stores it in the application.
	 */
	public CommonReport createReport(Class<? extends CommonReport> reportClass) {
		// Create report
		CommonReport report = null;
		// A null class, or one that reflection cannot instantiate (for example one without an
		// accessible no-argument constructor), leaves report null, so a plain Report is used
		// instead.
		if (reportClass != null) {
			try {
				report = reportClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		if (report == null) {
			report = new Report();
		}

		// Get preferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Absent keys fall back to no gap and to a null company, operator and logo file.
		report.setUsesGap(preferences.getBoolean("angular_error_gap", false));
		report.setDisplayUnit(ValueFormatter.getInstance(mActivity).getDisplayUnit());

		Company company = report.getCompany();
		company.setCompany(preferences.getString("company", null));
		company.setOperator(preferences.getString("operator", null));
		company.setLogoFilename(preferences.getString("company_logo_file", null));
		
		// Get machine
		Machine machine = ((TksaApplication)mActivity.getApplication()).getMachine();
		
		// If no machine already set, use defaults
		if (machine == null) {
			// With no machine held by the application, the report's own machine takes its four
			// lengths from preferences, defaulting to 0.1, 0.1, 0.2 and 0.3.
			machine = report.getMachine();
			machine.setLengthSToC(preferences.getFloat("s_to_c", 0.1f));
			machine.setLengthCToM(preferences.getFloat("c_to_m", 0.1f));
			machine.setLengthMToF1(preferences.getFloat("m_to_f1", 0.2f));
			machine.setLengthF1ToF2(preferences.getFloat("f1_to_f2", 0.3f));
		}
		else {
			// Otherwise the application's machine object itself is attached, so edits through
			// either reference are seen by both.
			report.setMachine(machine);
		}

		// Remove reference to database id if no uuid
		if (TextUtils.isEmpty(machine.getMachineUuid())) {
			// A machine with an empty uuid keeps no database id.
			machine.setMachineId(null);
		
			// Remove machine photo, if any
			if (machine.getPhotoData() != null) {
				deleteMachinePhoto();
			}
		}

		// Store report in application
		((TksaApplication)mActivity.getApplication()).setMeasurement(report);
		return report;
	}
	
	/**
	 * Polls the application on a background thread until hasLoadedAllScenes is true, then sets the
	 * scene on the view from the UI thread; a null scene raises NullPointerException there.
	 */
	public void loadGLScene(final AbstractGLSurfaceView glSurfaceView) {
		new AsyncTask<String, Integer, Node>() {
			@Override
			protected Node doInBackground(String... params) {

				// Wait until all scenes are loaded
				while (!((TksaApplication)mActivity.getApplication()).hasLoadedAllScenes()) {
				}

				return ((TksaApplication)mActivity.getApplication()).getScene();
			}

			@Override
			protected void onPostExecute(Node result) {
				super.onPostExecute(result);

				if (result == null) {
					throw new NullPointerException("Scene is null");
				}

				glSurfaceView.setScene(result);
			}
		}.execute();
	}
	
	/**
	 * Refreshes an existing report from the same keys and defaults as createReport, leaving its
	 * machine untouched.
	 */
	public void updateReportInfo(T report) {
		// Get preferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		report.setUsesGap(preferences.getBoolean("angular_error_gap", false));
		report.setDisplayUnit(ValueFormatter.getInstance(mActivity).getDisplayUnit());

		Company company = report.getCompany();
		company.setCompany(preferences.getString("company", null));
		company.setOperator(preferences.getString("operator", null));
		company.setLogoFilename(preferences.getString("company_logo_file", null));
	}

	public void checkGLViewOnTop(AbstractGLSurfaceView view) {
		// The GL view is visible only while the fragment back stack is empty, so any pushed
		// fragment hides it.
		if (mActivity.getFragmentManager().getBackStackEntryCount() == 0) {
			
			view.setVisible(true);
		}
		else {
			view.setVisible(false);
		}
	}
	
	public void takeScreenshotOnExit() {
		// Pixels are read on the calling thread, while the bitmap is built, scaled and stored
		// later on the UI thread.
		final IntBuffer intBuffer = OpenGLUtil.readPixels(0, 0);

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = OpenGLUtil.createBitmapFromIntBuffer(intBuffer, 0, 0);
				String path = ImageHelper.generateFullPath(mActivity, MEASUREMENT_MINIATURE);
				ImageHelper.storeImage(ImageHelper.scaleBitmap(bitmap, ImageHelper.getMeasurementMiniSize()), path);
			}
		});
	}

	public void lockOrientation() {
		WindowManager windowService = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowService.getDefaultDisplay().getRotation();;
		// A display turned 90 or 270 degrees is locked to sensor landscape and any other rotation
		// to sensor portrait, so the sensor can still flip the screen 180 degrees within that
		// axis.
		switch (rotation) {
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		default:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		}
	}
	
	public void deleteMachinePhoto() {
	    Machine machine = ((TksaApplication)mActivity.getApplication()).getMachine();
	    if (!TextUtils.isEmpty(machine.getPhotoData())) {
		String fullPath = ImageHelper.generateFullPath(mActivity, machine.getPhotoData());
		File file = new File(fullPath);
	    }

	    Log.d("TestingPhoto2", "Deleting photo");
	    // Photo data and thumbnail are cleared on the application's machine, not on a report's.
	    machine.setPhotoData(null);
	    machine.setThumbnail(null);
	}
	
	protected Activity getActivity() {
		return mActivity;
	}
	
}
