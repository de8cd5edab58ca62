/*
 * Shows a list of reports in a toolbar dialog and lets the user pick one. A subclass supplies the
 * rows through swapCursor and turns a tapped row into a report through getReport, which is then
 * passed to loadResult. Each row shows the name (or a fallback string when the name is null), the
 * formatted date, and a thumbnail decoded on a background thread. The host must implement
 * SelectReportListener, which onAttach enforces. The toolbar's back action cancels and finishes
 * the whole activity.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.helper.StringHelper;
import com.soltador.objects.CommonReport;
import com.soltador.objects.MeasurementResult;
import com.soltador.utilities.ImageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * In charge of selecting a report, this is displayed as a dialog.
 *
 * @param <T> The subclass of CommonReport
 * @param <C> The subclass of MeasurementResult
 */
public abstract class CommonSelectReportFragment<T extends CommonReport, C
        extends MeasurementResult> extends ToolbarDialogFragment
{
    public static final String TAG = CommonSelectReportFragment.class.getSimpleName();
    protected static final String ARG_TITLE = "ARG_TITLE";
    protected static final String ARG_MACHINE_UUID = "ARG_MACHINE_UUID";
    private SelectReportListener mActivity;
    private SimpleCursorAdapter mAdapter;
    private ListView mList;
    private SimpleDateFormat simpleDateFormat;
    protected String machineUuid = null;

    public interface SelectReportListener
    {
        void selectReport(CommonReport report, MeasurementResult result);
        void cancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation, because getArguments() is used without a null
        // check; the machine uuid is optional and stays null when absent.
        if (getArguments().containsKey(ARG_MACHINE_UUID))
        {
            machineUuid = getArguments().getString(ARG_MACHINE_UUID);
        }

        simpleDateFormat = new SimpleDateFormat();

        // conversion map from cursor columns,to layout's views.
        String[] from = new String[]{"name", "date", "thumbnail"};
        int[] to = new int[]{R.id.title, R.id.date, R.id.image};

        // The adapter starts with no cursor, so the list stays empty until swapCursor is called.
        // The flag registers a content observer so that data changes refresh the list.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.report_list_item, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex)
            {
                // Returning true marks the column as bound here; returning false lets
                // SimpleCursorAdapter apply its default binding for any other column.
                if (columnIndex == cursor.getColumnIndex("name"))
                {
                    TextView title = (TextView) view;

                    if (cursor.isNull(columnIndex))
                        title.setText(getString(R.string.ReportKey));
                    else
                        title.setText(cursor.getString(columnIndex));

                    return true;
                }
                else if (columnIndex == cursor.getColumnIndex("date"))
                {
                    TextView date = (TextView) view;
                    // The date column is read as milliseconds since the epoch, which is what Date
                    // expects.
                    long longDate = cursor.getLong(columnIndex);
                    date.setText(simpleDateFormat.format(new Date(longDate)));

                    return true;
                }
                else if (columnIndex == cursor.getColumnIndex("thumbnail"))
                {
                    final ImageView imageView = (ImageView) view;

                    // 50dp width in pixel.
                    float dp = 50f;

                    Resources r = getResources();
                    DisplayMetrics metrics = r.getDisplayMetrics();
                    // Converts 50dp to pixels; for example, densityDpi 480 over the default 160
                    // gives 50 * 3 = 150 pixels.
                    final int intPixel = (int) (dp * ((float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));

                    // Read the blob now, the cursor moves on to other rows once binding returns.
                    final byte[] thumbnail = cursor.getBlob(columnIndex);
                    // List rows are recycled, so the view's tag records which blob it was last
                    // bound to. The identity check in the UI callback then drops bitmaps from
                    // earlier binds.
                    imageView.setTag(R.id.image, thumbnail);

                    // Each bound thumbnail starts its own thread, which subsamples the blob by 8
                    // and scales it to intPixel, keeping decoding off the UI thread.
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bitmap final_bm = ImageHelper.scaleBitmap(ImageHelper.getSubSampledImage(thumbnail, 8), intPixel);

                            // The fragment may have been detached by the time decoding ends; in
                            // that case the bitmap is discarded.
                            if (getActivity() != null)
                            {
                                final Bitmap final_bitmap = final_bm;
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Apply it to the view
                                        if (imageView.getTag(R.id.image) == thumbnail)
                                            imageView.setImageBitmap(final_bitmap);
                                    }
                                });
                            }
                        }
                    });
                    thread.start();

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        try
        {
            this.mActivity = (SelectReportListener) context;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement SelectReportListener");
        }
    }

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_select_report;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The header text splits the string on single spaces and joins the parts with newlines, so
        // "A B" becomes two lines.
        setUp(StringHelper.join(getString(R.string.HotAlignmentCheckKey).split(" "), "\n"), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Back cancels the host activity itself, not just this dialog, and reports
                // RESULT_CANCELED to its caller.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        setTitle(getArguments().getString(ARG_TITLE));
        // Only the title is shown; the subtitle and the next action are cleared.
        setSubTitle(null);
        setNext(null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mList = view.findViewById(R.id.list);
        // mAdapter already exists here because onCreate runs before the view is created.
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // getItem returns the adapter's cursor moved to the tapped row, so getReport must
                // read that row before the cursor moves again.
                loadResult(getReport((Cursor) mAdapter.getItem(position)));
            }
        });
    }

    /**
     * Swap cursor with the supply one.
     *
     * @param cursor New cursor to track data usually the new query result.
     */
    protected void swapCursor(final Cursor cursor)
    {
        // Calls made before onCreate builds the adapter are ignored, not queued.
        if (mAdapter != null)
            mAdapter.swapCursor(cursor);
    }

    /**
     * Builds a report from the cursor's current row.
     */
    protected abstract T getReport(Cursor cursor);

    /**
     * Handles the report the user picked from the list.
     */
    protected abstract void loadResult(final T report);
}
