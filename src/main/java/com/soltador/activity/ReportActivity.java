/*
 * Shows one report by hosting a ReportFragment for the report id passed in the launch intent. It
 * installs a ReportDBHelper before base creation. It maps the base class's delete and unsign hooks
 * onto the reports content provider. Edit requests open EditReportActivity, except in the zero
 * state, where the signature warning is shown instead.
 */
package com.soltador.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.soltador.common.activity.CommonReportActivity;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.common.fragment.IReportFragmentListener;
import com.soltador.softfoot.R;
import com.soltador.softfoot.fragment.ReportFragment;
import com.soltador.softfoot.persistence.dao.SoftFootDetailsDAO;
import com.soltador.softfoot.persistence.helper.ReportDBHelper;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;

public class ReportActivity extends CommonReportActivity implements IReportFragmentListener,
        CommonEditReportFragment.IFragmentListener {
    public static void startActivity(Activity activity, long reportId) {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("EXTRA_REPORT_ID", reportId);

        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper is installed before super.onCreate, so it is already set when the base
        // class's creation runs.
        setReportDBHelper(new ReportDBHelper(new SoftFootDetailsDAO(this)));

        super.onCreate(savedInstanceState);

        // Checking the tag keeps a recreated activity from adding a second ReportFragment on top
        // of the restored one.
        if (getSupportFragmentManager().findFragmentByTag(ReportFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ReportFragment.newInstance(mReportId),
                            ReportFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected View[] getPages() {
        View sv = findViewById(R.id.report_view);

        // The page list has two entries only when the extra photos page is visible. For example,
        // with no extra photos the result is just page 1.
        boolean showExtraPage = sv.findViewById(R.id.report_extra_photos_page).getVisibility() == View.VISIBLE;

        View[] pages = new View[showExtraPage ? 2 : 1];
        pages[0] = sv.findViewById(com.soltador.common.R.id.report_page_1);
        if (showExtraPage) {
            pages[1] = sv.findViewById(R.id.report_extra_photos_page);
        }
        return pages;
    }

    @Override
    protected void deleteReport(long reportId) {
        getContentResolver().delete(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId), null, null);
    }

    @Override
    protected void removeSignature(long reportId) {
        ContentValues values = new ContentValues();
        // Removing a signature clears both its date and its data, so the report row keeps neither
        // part.
        values.putNull("signaturedate");
        values.putNull("signaturedata");
        getContentResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId), values, null, null);
    }

    @Override
    public void onEditReport(boolean zeroState) {
        if (zeroState) {
            // In the zero state no edit screen opens; only the signature warning for this report
            // appears.
            showSignatureWarning(mReportId);
        } else {
            EditReportActivity.startActivityForResult(this, 12234, mReportId);
        }
    }
}
