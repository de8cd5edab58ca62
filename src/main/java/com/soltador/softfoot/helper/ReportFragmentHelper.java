/*
 * Builds the printed report layout for a soft-foot report and fills it with company, operator,
 * notes, machine lengths, serial numbers, result and signature images, and an extra-photos page.
 * The three-argument createReportView inflates synchronously into the parent, fills part of the
 * layout and leaves the rest to the inherited updateReportValues. The two-argument form inflates
 * off the main thread and passes the view to the inherited inflate listener. attachReportData then
 * fills every field and resets those without data, so one view can be refilled for another report;
 * it also stores the machine UUID in the static GlobalValues.
 */
package com.soltador.softfoot.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.soltador.GlobalValues;
import com.soltador.common.helper.CommonReportFragmentHelper;
import com.soltador.objects.IMeasurementResult;
import com.soltador.objects.ReportPicture;
import com.soltador.softfoot.R;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportFragmentHelper extends CommonReportFragmentHelper<SoftFootReport> {

    @Override
    public View createReportView(Context context, SoftFootReport report, final ViewGroup parent) {
        View view;

        // With a non-null parent the layout is attached to it and the parent itself is returned,
        // so the lookups below search everything under the parent.
        view = View.inflate(context, R.layout.report, parent);

        // The report's display unit decides how the four machine lengths below are formatted.
        ValueFormatter.DisplayUnit unit = report.getDisplayUnit();
        ValueFormatter formatter = ValueFormatter.getInstance(context);

        setTextAndFont(context, view.findViewById(R.id.company), report.getCompany().getCompany(), false);

        setTextAndFont(context, view.findViewById(R.id.operator), report.getCompany().getOperator(), false);

        setTextAndFont(context, view.findViewById(R.id.notes), report.getNotes(), false);



        // The logo is stored as a file name and resolved to a full path; a file that cannot be
        // decoded yields a null bitmap and an empty image.
        if(report.getCompany().getLogoFilename() != null) {
            ImageView corporateLogo = view.findViewById(R.id.corporate_logo);
            corporateLogo.setImageBitmap(BitmapFactory.decodeFile(ImageHelper.generateFullPath(context, report.getCompany().getLogoFilename())));
        } else {
            view.findViewById(R.id.corporate_logo).setVisibility(View.GONE);
        }

        // Serialnumbers
        if(report.getSerialDeviceUnitS() != null) {
            // Only the S serial is null-checked, and it alone decides whether both serial fields
            // are written; concatenating with an empty string turns each value into text.
            setTextAndFont(context, view.findViewById(R.id.serial_no_unit_s), ""+report.getSerialDeviceUnitS(), false);
            setTextAndFont(context, view.findViewById(R.id.serial_no_unit_m), ""+report.getSerialDeviceUnitM(), false);
        }




        // OUR MACHINE
        setTextAndFont(context, view.findViewById(R.id.length_stoc), formatter.fromDistanceValue(report.getMachine().getLengthSToC(), false, unit), false);
        setTextAndFont(context, view.findViewById(R.id.length_ctom), formatter.fromDistanceValue(report.getMachine().getLengthCToM(), false, unit), false);
        setTextAndFont(context, view.findViewById(R.id.length_f1), formatter.fromDistanceValue(report.getMachine().getLengthMToF1(), false, unit), false);
        setTextAndFont(context, view.findViewById(R.id.length_f2), formatter.fromDistanceValue(report.getMachine().getLengthF1ToF2(), false, unit), false);


        // RESULTS AS FOUND / AS CORRECTED
        if(report.getResultAsFound() != null) {
            // Result image data goes straight to decodeFile without generateFullPath, so it must
            // already be a complete file path, unlike the logo and the machine photo.
            IMeasurementResult result = report.getResultAsFound();
            ImageView asFound = view.findViewById(R.id.result_found_image);
            asFound.setImageBitmap(BitmapFactory.decodeFile(result.getImageData()));
        }
        if(report.getResultAsCorrected() != null) {
            IMeasurementResult result = report.getResultAsCorrected();
            ImageView asCorrected = view.findViewById(R.id.result_corrected_image);
            asCorrected.setImageBitmap(BitmapFactory.decodeFile(result.getImageData()));
        }

        // Fonts are applied once the texts are set, and the inherited updateReportValues runs last
        // on the same view.
        applyFont(context, view);
        updateReportValues(context, report, view);

        return view;
    }

    @Override
    public void createReportView(Context context, final ViewGroup parent) {
        // AsyncLayoutInflater builds the layout off the main thread and delivers it on the main
        // thread; the parent only supplies layout parameters and the view is not attached, so
        // adding it to the screen is left to whoever receives it.
        AsyncLayoutInflater asyncLayoutInflater = new AsyncLayoutInflater(context);
        asyncLayoutInflater.inflate(R.layout.report, parent,
                new AsyncLayoutInflater.OnInflateFinishedListener() {
                    @Override
                    public void onInflateFinished(View view, int i, ViewGroup viewGroup) {
                        // The listener is fetched only when inflation finishes, so it must be set
                        // by then.
                        getReportLayoutInflatedListener().onReportLayoutInflated(view);
                    }
                });
    }

    @Override
    public void attachReportData(View view, SoftFootReport report) {
        // Everything is resolved through the view's own context, so this method works on a view
        // made by either createReportView.
        Context context = view.getContext();
        ValueFormatter.DisplayUnit unit = report.getDisplayUnit();
        ValueFormatter formatter = ValueFormatter.getInstance(context);

        // Company logo
        if(report.getCompany().getLogoFilename() != null) {
            ImageView corporateLogo = view.findViewById(R.id.corporate_logo);
            corporateLogo.setImageBitmap(BitmapFactory.decodeFile(ImageHelper.generateFullPath(context, report.getCompany().getLogoFilename())));
            // Visibility is set back to visible because a previous report shown in the same view
            // may have hidden the logo.
            view.findViewById(R.id.corporate_logo).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.corporate_logo).setVisibility(View.GONE);
        }
        // Name
        if(!TextUtils.isEmpty(report.getName())) {
            setTextAndFont(context, view.findViewById(R.id.report_name), report.getName(), true);
            view.findViewById(R.id.report_name).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.report_name).setVisibility(View.GONE);
        }

        // Machine ID
        setTextAndFont(context, view.findViewById(R.id.machine_id), report.getMachine().getMachineId(), false);

        // Date
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setCalendar(Calendar.getInstance());
        dateFormat.toLocalizedPattern();
        String reportDate = dateFormat.format(report.getDate());
        setTextAndFont(context, view.findViewById(R.id.date), reportDate, false);

        // COMPANY NAME
        setTextAndFont(context, view.findViewById(R.id.company), report.getCompany().getCompany(), false);
        // OPERATOR
        setTextAndFont(context, view.findViewById(R.id.operator), report.getCompany().getOperator(), false);
        // Notes
        setTextAndFont(context, view.findViewById(R.id.notes), report.getNotes(), false);

        // OUR MACHINE
        setTextAndFont(context, view.findViewById(R.id.length_stoc), formatter.fromDistanceValue(report.getMachine().getLengthSToC(), false, unit), false);
        setTextAndFont(context, view.findViewById(R.id.length_ctom), formatter.fromDistanceValue(report.getMachine().getLengthCToM(), false, unit), false);
        setTextAndFont(context, view.findViewById(R.id.length_f1), formatter.fromDistanceValue(report.getMachine().getLengthMToF1(), false, unit), false);
        setTextAndFont(context, view.findViewById(R.id.length_f2), formatter.fromDistanceValue(report.getMachine().getLengthF1ToF2(), false, unit), false);

        // Serialnumbers
        if (report.getSerialDeviceUnitS() != null) {
            setTextAndFont(context, view.findViewById(R.id.serial_no_unit_s), "" + report.getSerialDeviceUnitS(), false);
            setTextAndFont(context, view.findViewById(R.id.serial_no_unit_m), "" + report.getSerialDeviceUnitM(), false);
        } else {
            ((TextView)view.findViewById(R.id.serial_no_unit_s)).setText(null);
            ((TextView)view.findViewById(R.id.serial_no_unit_m)).setText(null);
        }

        // PHOTO OF MACHINE
        view.findViewById(R.id.soft_foot_check_row).setVisibility(View.GONE);
        if(!TextUtils.isEmpty(report.getMachine().getPhotoData())) {
            ImageView machinePhoto = view.findViewById(R.id.machine_photo);
            machinePhoto.setImageBitmap(BitmapFactory.decodeFile(ImageHelper.generateFullPath(context, report.getMachine().getPhotoData())));
            view.findViewById(R.id.machine_photo).setVisibility(View.VISIBLE);
        } else {
            ((ImageView)view.findViewById(R.id.machine_photo)).setImageBitmap(null);
            ((ImageView)view.findViewById(R.id.machine_photo)).setImageResource(R.drawable.photo_frame);
            view.findViewById(R.id.machine_photo).setVisibility(View.GONE);
        }

        // RESULTS AS FOUND / AS CORRECTED
        if(report.getResultAsFound() != null) {
            IMeasurementResult result = report.getResultAsFound();
            ImageView asFound = view.findViewById(R.id.result_found_image);
            asFound.setImageBitmap(BitmapFactory.decodeFile(result.getImageData()));
        } else {
            ((ImageView)view.findViewById(R.id.result_found_image)).setImageBitmap(null);
        }
        if(report.getResultAsCorrected() != null) {
            IMeasurementResult result = report.getResultAsCorrected();
            ImageView asCorrected = view.findViewById(R.id.result_corrected_image);
            asCorrected.setImageBitmap(BitmapFactory.decodeFile(result.getImageData()));
        } else {
            ((ImageView)view.findViewById(R.id.result_corrected_image)).setImageBitmap(null);
        }

        // SIGNATURE:
        if(report.getSignatureFile() != null) {
            ImageView signature = view.findViewById(R.id.signature_image);
            signature.setImageBitmap(BitmapFactory.decodeFile(report.getSignatureFile()));
            DateFormat myDateFormat = SimpleDateFormat.getDateInstance();
            myDateFormat.setCalendar(Calendar.getInstance());
            String signatureDate = myDateFormat.format(report.getSignatureDate());
            setTextAndFont(context, view.findViewById(R.id.signature_date), signatureDate, false);
        } else {
            ((ImageView)view.findViewById(R.id.signature_image)).setImageBitmap(null);
            ((TextView)view.findViewById(R.id.signature_date)).setText(null);
        }

        // Fonts are applied to the main-page views before the extra-photos page is filled.
        applyFont(context, view);

        //Report_extra_photos_page
        View reportExtraPhotos = view.findViewById(R.id.report_extra_photos_page);

        // init variables
        boolean hasExtraPhotoToDisplay = false;


        // Set Report name
        if(!TextUtils.isEmpty(report.getName())) {
            setTextAndFont(context, reportExtraPhotos.findViewById(R.id.report_name),
                    report.getName(), true);
            reportExtraPhotos.findViewById(R.id.report_name).setVisibility(View.VISIBLE);
        } else {
            reportExtraPhotos.findViewById(R.id.report_name).setVisibility(View.GONE);
        }

        // Set Company Logo
        if(report.getCompany().getLogoFilename() != null) {
            ImageView corporateLogo = reportExtraPhotos.findViewById(R.id.corporate_logo);
            corporateLogo.setImageBitmap(BitmapFactory.decodeFile(ImageHelper.generateFullPath(context, report.getCompany().getLogoFilename())));
            reportExtraPhotos.findViewById(R.id.corporate_logo).setVisibility(View.VISIBLE);
        } else {
            reportExtraPhotos.findViewById(R.id.corporate_logo).setVisibility(View.GONE);
        }

        // Machine ID
        setTextAndFont(context, reportExtraPhotos.findViewById(R.id.machine_id),
                report.getMachine().getMachineId(), false);

        // Every call overwrites this shared static with the current report's machine UUID, so it
        // holds the value of the last report attached.
        GlobalValues.reportMachineUUID = report.getMachine().getMachineUuid();


        // Date
        setTextAndFont(context, (TextView) reportExtraPhotos.findViewById(R.id.date), reportDate, false);

        // Set machine Id
        setTextAndFont(context, (TextView) reportExtraPhotos.findViewById(R.id.machine_id), report.getMachine().getMachineId(), false);

        // Extra Photos
        if (report.getExtraPhotos().size() > 0) {

            TableLayout photosTable = (TableLayout)view.findViewById(R.id.report_extra_photos);
            // The column count comes from an integer resource, so the grid shape can differ per
            // configuration.
            int columns = context.getResources().getInteger(R.integer.extra_reports_per_row);
            // Every cell is cleared first, so a reused view keeps no photo of an earlier report and
            // a picture whose file is missing leaves its cell empty.
            for (int r = 0; r < photosTable.getChildCount(); r++) {
                TableRow tableRow = (TableRow) photosTable.getChildAt(r);
                for (int c = 0; c < tableRow.getChildCount(); c++) {
                    ((ImageView) tableRow.getChildAt(c)).setImageBitmap(null);
                }
            }
            for(int k=0; k<report.getExtraPhotos().size(); k++) {
                // Each entry is cast to ReportPicture; null entries and entries without photo data
                // are skipped.
                ReportPicture picture = (ReportPicture) report.getExtraPhotos().get(k);

                if (picture != null && !TextUtils.isEmpty(picture.getPhotoData())) {
                    String picturePath = ImageHelper.generateFullPath(context, picture.getPhotoData());
                    // Pictures whose file is missing are skipped and leave their cleared cell
                    // empty.
                    if (new File(picturePath).exists()) {
                        hasExtraPhotoToDisplay = true;

                        // existing photos are placed by their own index
                        int index = picture.getPhotoIndex();
                        // The index maps row by row onto the table: with three columns, index 4
                        // gives row 1 (4 / 3) and column 1 (4 % 3). An index past the last row
                        // finds no TableRow, so indices must stay below rows times columns.
                        int row = index / columns;
                        int column = index % columns;
                        ImageView photo = (ImageView)((TableRow)photosTable.getChildAt(row)).getChildAt(column);
                        photo.setImageBitmap(BitmapFactory.decodeFile(picturePath));
                    }
                }
            }
        }

        // Set visibility of report extra photos
        if(!hasExtraPhotoToDisplay) {
            reportExtraPhotos.setVisibility(View.GONE);
        } else {
            reportExtraPhotos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the inherited setFont to a fixed list of title and label views by id, passing each
     * id's boolean flag through unchanged.
     */
    private void applyFont(Context context, View view) {
        setFont(context, view.findViewById(R.id.report_title), true);
        setFont(context, view.findViewById(R.id.report_subtitle), true);
        setFont(context, view.findViewById(R.id.machine_id_title), true);
        setFont(context, view.findViewById(R.id.machine_id), false);
        setFont(context, view.findViewById(R.id.company_title), true);
        setFont(context, view.findViewById(R.id.operator_title), true);
        setFont(context, view.findViewById(R.id.notes_title), true);
        setFont(context, view.findViewById(R.id.reportserialnumber_s_title), true);
        setFont(context, view.findViewById(R.id.reportserialnumber_m_title), true);
        setFont(context, view.findViewById(R.id.soft_foot_check_title), true);
        setFont(context, view.findViewById(R.id.date_title), true);
        setFont(context, view.findViewById(R.id.results_title), true);
        setFont(context, view.findViewById(R.id.signature_title), true);
        setFont(context, view.findViewById(R.id.as_found_title), false);
        setFont(context, view.findViewById(R.id.as_corrected_title), false);
    }
}
