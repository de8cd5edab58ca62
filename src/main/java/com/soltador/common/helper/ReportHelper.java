/*
 * Renders views into a PDF with one page per view, writes it to a tksa11 folder on external
 * storage, and then shares or opens it through a FileProvider uri. shareReport and showPdf each
 * record the activity, then run CreatePdf through createPdf and wait for it to finish. Each then
 * rebuilds the file name from the application label and the report date, and that name must match
 * the one CreatePdf wrote. A chooser for picking a photo from the gallery or the camera is also
 * offered.
 */
package com.soltador.common.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.soltador.common.R;
import com.soltador.objects.CommonReport;
import com.soltador.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Class that helps sending measurement information as a pdf.
 *
 */
public class ReportHelper<T extends CommonReport> {

	private static final String TAG = ReportHelper.class.getSimpleName();
	private T mReport;

	/**
	 * shareReport, showPdf and CreatePdf all format mReport's date with this one pattern, which
	 * keeps their three file names equal.
	 */
	private DateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd-HH.mm.SS");
	/**
	 * Set before CreatePdf runs, because CreatePdf reads it to build the file name.
	 */
	private Activity mCurrentactivity;
	private static final String FILE_SUFFIX = ".pdf";
	private static String FILE_PREFIX = "Shaft alignment report ";
	/**
	 * Request code that returns in the activity's result callback for the photo chooser.
	 */
	private static final int ACTION_SELECT_PICTURE = 10;
	public static String packageName="";

	/**
	 * Uses the label resource when labelRes is non-zero, otherwise the manifest's plain label
	 * text.
	 */
	private static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}


	public ReportHelper(T report) {
		mReport = report;
	}

	/**
	 * Creates the PDF and, once it is written, builds the send intent for that file. The path and
	 * name must match those used in CreatePdf.
	 */
	public void shareReport(Activity context, View... views) {
		// Set activity
		mCurrentactivity = context;
		Log.d(TAG, "shareReport ");


		// Returns without sharing when no file was written.
		if (!createPdf(views)) {
			return;
		}
			Activity activity=(Activity) context;

			Log.d(TAG, "App Name " + getApplicationName(context));

			String filename = getApplicationName(context) + " report " + mDateFormat.format(mReport.getDate()) + ".pdf";
			File file = new File(Environment.getExternalStorageDirectory() + "/tksa11/" + filename);

			// The authority is the package name plus .provider and must match a FileProvider
			// declared in the manifest for getUriForFile to resolve the file.
			Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

     		Log.i(TAG, "Sending email with attached file /tksa11/" + filename);
	            Log.i(TAG, "that has uri "+ Uri.fromFile(file));

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("application/pdf");
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				// An empty recipient array leaves addressing to the user.
				emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.ReportFromKey) + " "+ getApplicationName(context));
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				// Every activity that can take the send intent is granted read and write access to
				// the uri, so whichever app handles it can open the file.
				List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		        for (ResolveInfo resolveInfo : resInfoList) {
		            activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        }

		        activity.startActivity(emailIntent);
	}

	/**
	 * Offers the gallery content picker with camera capture as an extra choice; the result comes
	 * back to the activity with request code ACTION_SELECT_PICTURE.
	 */
	public void onPhotoRequest(Activity activity) {
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		/** THIS CREATES AN INTENT FOR THE CAMERA ACTION. */
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		/** NOW COMBINE BOTH INTENTS USING A CHOOSER */
		Intent chooserIntent =
				Intent.createChooser(galleryIntent, activity.getResources()
						.getString(R.string.MachineInfoSelectPhotoKey));
		/** PUT THE CAMERA INTENT IN THE CHOOSER */
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				new Intent[] { cameraIntent });
		/** THEN START ACTIVITY AS NORMAL */
		activity.startActivityForResult(chooserIntent, ACTION_SELECT_PICTURE);

	}

	/**
	 * Tests the application label against the names in order and returns the first match, also
	 * storing it in the static FILE_PREFIX. A label containing both Vertical and Shaft Alignment
	 * yields Shaft Alignment report because that test comes first, and a label matching none
	 * yields TKSA 11 report.
	 */
	private String getFilePrefix(Activity activity){
		Log.d(TAG,"app name " + getApplicationName(activity));
		if(getApplicationName(activity).contains("Soft Foot")) {
			FILE_PREFIX = "Soft Foot report ";
			return "Soft Foot report ";
		}
		else if(getApplicationName(activity).contains("Shaft Alignment")) {
				FILE_PREFIX= "Shaft Alignment report ";
				return "Shaft Alignment report ";
			}
		else if(getApplicationName(activity).contains("Vertical")) {
			FILE_PREFIX= "Vertical Shaft Alignment report ";
			return "Vertical Shaft Alignment report ";
		}
		else if(getApplicationName(activity).contains("Spacer")) {
			FILE_PREFIX= "Spacer Shaft Alignment report ";
			return "Spacer Shaft Alignment report ";
		}
		else if(getApplicationName(activity).contains("Values")) {
			FILE_PREFIX= "Values report ";
			return "Values report ";
		}
		else if(getApplicationName(activity).contains("Machine Train")) {
			FILE_PREFIX= "Machine Train report ";
			return "Machine Train report ";
		}
		else{
			FILE_PREFIX="TKSA 11 report ";
			return "TKSA 11 report ";
		}
	}
	
	/**
	 * Views the PDF through the same FileProvider uri as shareReport once it is written; nothing
	 * starts when no activity can handle it.
	 */
	public void showPdf(Activity context, View... views) {
		Log.d(TAG, "@showPdf ");
		// Set activity
		mCurrentactivity = context;

		if (!createPdf(views)) {
			return;
		}

		String filename = getApplicationName(mCurrentactivity) + " report " + mDateFormat.format(mReport.getDate()) + ".pdf";
		File file = new File(Environment.getExternalStorageDirectory() + "/tksa11/" + filename);
		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

		Intent intentViewPdf = new Intent(Intent.ACTION_VIEW, uri);
		intentViewPdf.setDataAndType(uri, "application/pdf");
		intentViewPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// With no matching activity nothing starts, and an ActivityNotFoundException raised anyway
		// is ignored.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intentViewPdf, 0);

		try {
			if (list.size() > 0) {
				context.startActivity(intentViewPdf);
			}
		} catch (ActivityNotFoundException e) {
		}
	}


	/**
	 * Runs CreatePdf and waits for it, so no intent hands on a missing or half-written file.
	 *
	 * @return false when the file could not be written
	 */
	private boolean createPdf(View... views) {
		try {
			// get blocks the caller until doInBackground finishes; a null result means the file
			// could not be written.
			return new CreatePdf().execute(views).get() != null;
		} catch (InterruptedException | ExecutionException e) {
			Log.e(TAG, "Error generating file", e);
			return false;
		}
	}

	/**
	 * Builds the PDF in memory and closes it, then writes the bytes to the tksa11 folder. It
	 * returns the closed document as a success marker, or null when the file could not be opened
	 * or written.
	 */
	private class CreatePdf extends AsyncTask<View, Integer, PdfDocument> {

		@Override
		protected PdfDocument doInBackground(View... views) {
			Log.d(TAG, "doInBackGround ");

			PdfDocument document = new PdfDocument();

			for (View view : views) {
				// Each page takes the view's current laid-out size, so a 1080 by 1920 view gives a
				// 1080 by 1920 page; an unmeasured view reports zero width and height.
				int width = view.getWidth();
				int height = view.getHeight();
				Rect rect = new Rect(0, 0, width, height);
				
				// Create page info
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1)
						.setContentRect(rect)
						.create();

				// Draw view
				PdfDocument.Page page = document.startPage(pageInfo);
				view.draw(page.getCanvas());
				document.finishPage(page);
			}

			// write the document content
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// The document is serialized and closed before any file is opened, so a failure
				// here throws before anything reaches disk.
				document.writeTo(baos);

				// Finalize pdf
				document.close();

				baos.close();
			} catch (IOException e) {
				throw new RuntimeException("Error generating file", e);
			}

			//write to disk
			File myDir = new File(Environment.getExternalStorageDirectory() + "/tksa11");

			// mkdirs creates the tksa11 folder and any missing parents on first use.
			if (!myDir.exists()) {
				myDir.mkdirs();
			}

			String filename = getApplicationName(mCurrentactivity) + " report " + mDateFormat.format(mReport.getDate()) + FILE_SUFFIX;
			File file = new File(Environment.getExternalStorageDirectory() + "/tksa11", filename);
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(baos.toByteArray());
				fos.close();
				file.setReadable(true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			Log.i("CreatePdf", "Created pdf document /tksa11/" + filename);

			// The returned document is already closed; null above means no file was written.
			return document;
		}

	}
}
