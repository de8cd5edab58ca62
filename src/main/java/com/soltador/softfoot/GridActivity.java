/*
 * Report grid screen. It installs a report database helper and adds the grid fragment. It then
 * handles a launcher shortcut extra. Opening a report clears its unread flag through the reports
 * provider. Deleting a report asks for confirmation first and clears the ongoing measurement if it
 * belongs to that report. A result for request code 1 reads a report saved as JSON in the default
 * shared preferences and passes it to updateReport, then ends the ongoing measurement.
 */
package com.soltador.softfoot;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soltador.activity.MachineLibraryActivity;
import com.soltador.activity.ReportActivity;
import com.soltador.common.activity.AbstractGridActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.softfoot.fragment.ReportGridFragment;
import com.soltador.softfoot.helper.ReportFragmentHelper;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.dao.SoftFootDetailsDAO;
import com.soltador.softfoot.persistence.helper.ReportDBHelper;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.DialogUtil;
import com.soltador.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GridActivity extends AbstractGridActivity
{
	private static final String TAG = GridActivity.class.getSimpleName();

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The helper is set before super.onCreate runs, so the base class's creation code already
        // finds it.
        setReportDBHelper(new ReportDBHelper(new SoftFootDetailsDAO(this)));
        super.onCreate(savedInstanceState);

        // A fragment restored after a configuration change is found by its tag, so the grid is not
        // added a second time.
        if (this.getSupportFragmentManager().findFragmentByTag(ReportGridFragment.TAG) == null)
        {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.content, ReportGridFragment.newInstance(), ReportGridFragment.TAG);
			fragmentTransaction.commit();
		}

		// Launcher shortcuts exist only from API 25, the level at which
		// SoftFootApplication.addResumeShortcut can put the "shortcut" extra on the intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("shortcut"))
			{
				String shortcut = extras.getString("shortcut");
				extras.remove("shortcut");
                // The value sent by the resume shortcut is "resume_alignment".
                resolveShortcutAction(shortcut);
			}
		}
    }

	@Override
	public void onLibrarySelected()
	{
		Intent intent = new Intent(GridActivity.this, MachineLibraryActivity.class);
		// Request code 2 is not handled in onActivityResult here, so its result goes to the base
		// class.
		startActivityForResult(intent, 2);
	}

	@Override
    public void onReportSelected(boolean read, final long reportId)
    {
        // The read state is written only when read is false; the report opens in either case.
        if (!read)
        {
            // The report was read, so remove its UNREAD flag.
            markReportAsRead(reportId);
        }
		ReportActivity.startActivity(this, reportId);
    }

	@Override
	public void onDeleteReport(final long reportId)
	{
		AlertDialog deleteDialog = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getResources().getString(R.string.DeleteReportKey))
                .setNeutralButton(getResources().getString(R.string.CancelKey), null)
                .setPositiveButton(getResources().getString(R.string.DeleteReportKey), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Runs only for the positive button; the neutral button has no listener
                        // and just closes the dialog.
                        getReportDBHelper().delete(reportId);
                        // The ongoing measurement is matched by id; when the deleted report is
                        // that measurement, it is cleared so it can't be resumed.
                        if (((TksaApplication)(GridActivity.this.getApplication())).getOngoingMeasurement() != null
								&& reportId == ((TksaApplication)(GridActivity.this.getApplication())).getOngoingMeasurement().getId())
                        {
                            ((TksaApplication)(GridActivity.this.getApplication())).setMeasurement(null);
                        }
                    }
                })
                .create();
		deleteDialog.show();
		DialogUtil.fixDialogWidth(this, deleteDialog);
	}

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        // Only request 1 with RESULT_OK is handled here; every other code or result goes to the
        // base class.
        if (reqCode == 1 && resultCode == RESULT_OK)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            prefs.edit();

            // When the key is missing the empty default makes new JSONObject("") throw
            // JSONException. That is caught below, and the measurement is still cleared.
            String response = prefs.getString("myobject", "");

            Log.d(TAG, "json from SP " + response);
            Gson gson = new GsonBuilder()
                    .create();

            JSONObject jsonObject = null;
            try
            {
                jsonObject = new JSONObject(response);
                Log.d(TAG, "JSONOBject "+jsonObject.getString("machine"));
                // The "machine" field holds a JSON string, which Gson maps onto a SoftFootReport.
                SoftFootReport machine = gson.fromJson(jsonObject.getString("machine"), SoftFootReport.class);

                updateReport(machine, data, new ReportFragmentHelper());

            }
            catch (JSONException e)
            {
                // A parse failure is only printed; updateReport is skipped and no error reaches
                // the caller.
                e.printStackTrace();
            }
            // The saved measurement is over: it is no longer resumed or continued.
            ((TksaApplication) getApplication()).setMeasurement(null);
        }
        else
        {
            super.onActivityResult(reqCode, resultCode, data);
        }
    }

    /**
     * Mark a report as read.
     *
     * @param reportId the report ID.
     */
    private void markReportAsRead(long reportId)
    {
        Log.d(TAG, "markReportAsRead(" + reportId + ")");
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // The row is chosen by the id appended to the URI, e.g. id 42 gives REPORTS_URI/42, with
        // no selection; only the unread column is set, to 0.
        getContentResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId), values, null, null);
    }
}
