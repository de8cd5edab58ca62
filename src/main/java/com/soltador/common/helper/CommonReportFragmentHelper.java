package com.soltador.common.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.view.ResultTableItemView;
import com.soltador.objects.CommonReport;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ImageHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Helper class that handles the content of a report.
 *
 * @param <T> the report implementation to handle
 */
public abstract class CommonReportFragmentHelper<T extends CommonReport> {

    /**
     * Report listener.
     */
    private ReportLayoutInflatedListener mReportLayoutInflatedListener;

    /**
     * A List item can have a bold state or not bold. Depending on the state put the correct font.
     */
    protected enum UseBold {
        /**
         * Use a bold font/typeface
         */
        Yes,
        /**
         * Do not use a bold font/typeface
         */
        No;
    }

    /**
     * Set the report listener
     *
     * @param listener a listener to retrieve the report view when it is inflated
     */
    public void setReportLayoutInflatedListener(ReportLayoutInflatedListener listener) {
        mReportLayoutInflatedListener = listener;
    }

    public ReportLayoutInflatedListener getReportLayoutInflatedListener() {
        return mReportLayoutInflatedListener;
    }


    /**
     * @see #createReportView(Context, ViewGroup)
     */
    @Deprecated
    public abstract View createReportView(Context context, T report, ViewGroup parent);

    /**
     * This method is called when a report view should be created.
     *
     * @param context the context to inflate the view from
     * @param parent  the parent view
     */
    public abstract void createReportView(Context context, ViewGroup parent);

    /**
     * Update the report values.
     *
     * @param context the context used by the report (probably the activity context)
     * @param report  the report to visualize
     * @param view    the parent view
     */
    @Deprecated
    public void updateReportValues(Context context, T report, View view) {
        ((TextView) view.findViewById(R.id.machine_id)).setText(report.getMachine().getMachineId());
        ((TextView) setFont(context, view.findViewById(R.id.company), FontHelper.FontStyle.LIGHT)).setText(report.getCompany().getCompany());
        ((TextView) setFont(context, view.findViewById(R.id.operator), FontHelper.FontStyle.LIGHT)).setText(report.getCompany().getOperator());
        ((TextView) setFont(context, view.findViewById(R.id.notes), FontHelper.FontStyle.LIGHT)).setText(report.getNotes());
        // Without a photo, resource 0 clears any image that was shown before.
        if (report.getMachine().getPhotoData() != null) {
            ((ImageView) view.findViewById(R.id.machine_photo)).setImageBitmap(BitmapFactory.decodeFile(
                    ImageHelper.generateFullPath(context, report.getMachine().getPhotoData())));
        } else {
            ((ImageView) view.findViewById(R.id.machine_photo)).setImageResource(0);
        }

        //Set date and time
        SimpleDateFormat sdf = new SimpleDateFormat();
        Calendar calendar = Calendar.getInstance();
        sdf.setCalendar(calendar);
        // The returned string is not used, so this call has no effect on the formatting.
        sdf.toLocalizedPattern();
        //Set time
        ((TextView) setFont(context, view.findViewById(R.id.date), FontHelper.FontStyle.LIGHT))
                .setText(sdf.format(report.getDate()));

        /* set the signature if available */
        if (report.getSignatureFile() != null) {
            ((ImageView) view.findViewById(R.id.signature_image)).setImageBitmap(BitmapFactory.decodeFile(report.getSignatureFile()));
            DateFormat dateFormat = SimpleDateFormat.getDateInstance();
            calendar = Calendar.getInstance();
            dateFormat.setCalendar(calendar);
            ((TextView) setFont(context, view.findViewById(R.id.signature_date), FontHelper.FontStyle.LIGHT)).setText(dateFormat.format(report.getSignatureDate()));
        }
    }

    /**
     * Attaches the report data to the view(group). All data is set and the view(group) is filled
     * with data.
     * This method is preferred above {@link #updateReportValues(android.content.Context, CommonReport, android.view.View)}.
     *
     * @param view   the root viewgroup which was setup prior with {@link #createReportView(android.content.Context, android.view.ViewGroup)}
     * @param report the report to attach
     */
    public abstract void attachReportData(View view, T report);

    /**
     * Sets the font on a certain view
     *
     * @param context   the context for creating the font
     * @param textView  the view to set the font on
     * @param fontStyle the style of the font
     * @return the view on which the font is set on. (Helper method that can be used to chain construction)
     */
    protected View setFont(Context context, View textView, FontHelper.FontStyle fontStyle) {
        // Returns the same view so a caller can cast it and chain setText onto it.
        FontHelper.setFont(context, textView, fontStyle);
        return textView;
    }

    /**
     * @see #setResultItem(Context, View, String, double, double, UseBold)
     */
    protected void setResultItem(Context context, View view, String itemName, double itemValue, double acceptedValue) {
        setResultItem(context, view, itemName, itemValue, acceptedValue, UseBold.Yes);
    }

    /**
     * Set an result item with a label name and a value
     *
     * @param context       the context to use to inflate the layout
     * @param view          the view to set the result on
     * @param itemName      the name of the item
     * @param itemValue     the value of the item
     * @param acceptedValue the accepted value (between -this and +this)
     */
    protected void setResultItem(Context context, View view, String itemName, double itemValue, double acceptedValue, UseBold useBold) {
        ResultTableItemView tableItemView = (ResultTableItemView) view;
        // A value passes only when it lies strictly inside the band; with acceptedValue 0.05, the
        // values -0.04 and 0.04 pass, while 0.05 and -0.05 fail.
        tableItemView.setValue(itemName, Math.abs(itemValue) < acceptedValue);
        if (useBold == UseBold.Yes) {
            // Typeface index 0 is used for bold and index 2 for regular, the same as in the
            // setTitleItem overloads.
            tableItemView.setTypeface(FontLoader.getTypeface(context, 0));
        } else {
            tableItemView.setTypeface(FontLoader.getTypeface(context, 2));
        }
    }

    /**
     * @see #setTitleItem(Context, View, String, UseBold)
     */
    protected void setTitleItem(Context context, View view, String itemName) {
        setTitleItem(context, view, itemName, UseBold.Yes);
    }

    /**
     * Sets the title item
     *
     * @param context  the context to use for creating the view
     * @param view     the view
     * @param itemName the name of the item
     * @param useBold  use a bold font or not
     */
    protected void setTitleItem(Context context, View view, String itemName, UseBold useBold) {
        // view has to be a ResultTableItemView, or this cast throws a ClassCastException.
        ResultTableItemView tableItemView = (ResultTableItemView) view;
        tableItemView.setValue(itemName);
        if (useBold == UseBold.Yes) {
            tableItemView.setTypeface(FontLoader.getTypeface(context, 0));
        } else {
            tableItemView.setTypeface(FontLoader.getTypeface(context, 2));
        }
    }

    /**
     * @see #setTitleItem(Context, View, String, boolean, UseBold)
     */
    protected void setTitleItem(Context context, View view, String itemName, boolean safeValue) {
        setTitleItem(context, view, itemName, safeValue, UseBold.Yes);
    }

    /**
     * Sets the title item
     *
     * @param context   the context to use for creating the view
     * @param view      the view
     * @param itemName  the name of the item
     * @param safeValue indicates if the value is in safe range or not
     * @param useBold   use a bold font or not
     */
    protected void setTitleItem(Context context, View view, String itemName, boolean safeValue, UseBold useBold) {
        ResultTableItemView tableItemView = (ResultTableItemView) view;
        // Unlike setResultItem, the pass flag is taken as given here and nothing is compared.
        tableItemView.setValue(itemName, safeValue);
        if (useBold == UseBold.Yes) {
            tableItemView.setTypeface(FontLoader.getTypeface(context, 0));
        } else {
            tableItemView.setTypeface(FontLoader.getTypeface(context, 2));
        }
    }

    /**
     * Sets the text and font on the view. The font is based on the bold flag
     *
     * @param context   the context used for constructing the font
     * @param textView  the view
     * @param labelName the name of the label
     * @param bold      true if bold content should be made
     */
    protected void setTextAndFont(Context context, View textView, String labelName, boolean bold) {
        ((TextView) FontHelper.setFont(context, textView, bold ? FontHelper.FontStyle.BOLD : FontHelper.FontStyle.LIGHT)).setText(labelName);
    }

    /**
     * Sets the font on the view.
     *
     * @param context  the context used for constructing the font
     * @param textView the view
     * @param bold     true if bold content should be made
     */
    protected void setFont(Context context, View textView, boolean bold) {
        FontHelper.setFont(context, textView, bold ? FontHelper.FontStyle.BOLD : FontHelper.FontStyle.LIGHT);
    }

    /**
     * Interface that can be used to be notified when a fragment is inflated.
     */
    public interface ReportLayoutInflatedListener {

        /**
         * Called when the layout is inflated.
         *
         * @param reportView the view that results from that rendering
         */
        void onReportLayoutInflated(View reportView);
    }

}
