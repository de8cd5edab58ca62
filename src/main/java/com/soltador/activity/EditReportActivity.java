package com.soltador.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.activity.CommonEditReportActivity;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.softfoot.fragment.EditReportFragment;

/**
 * <p>
 *      Edit reports activity.
 * </p>
 */
public class EditReportActivity extends CommonEditReportActivity {

    /**
     * <p>
     *      Starts the edit report activity, in a specific report, for results.
     * </p>
     *
     * @param activity Activity context to start for result. Needed to correctly start for result.
     * @param requestCode Request code to set for the inner activity.
     * @param reportID Report ID to be edited.
     */
    public static void startActivityForResult(AppCompatActivity activity, int requestCode, long reportID){
        Intent intent = new Intent(activity, EditReportActivity.class);

        // The report ID travels under "EXTRA_REPORT_ID"; the receiving side must read that same
        // key.
        Bundle arguments = new Bundle();
        arguments.putLong("EXTRA_REPORT_ID", reportID);
        intent.putExtras(arguments);

        // The result comes back to the caller's onActivityResult with this request code.
        activity.startActivityForResult(intent, requestCode);
    }

    public EditReportActivity() {
        super();
    }

    @Override
    protected CommonEditReportFragment getEditReportFragment(long reportID) {
        // Supplies the fragment the common edit screen shows for the given report.
        return EditReportFragment.newInstance(reportID);
    }
}
