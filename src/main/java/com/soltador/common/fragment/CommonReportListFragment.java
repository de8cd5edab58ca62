package com.soltador.common.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.R;
import com.soltador.utilities.ImageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * In charge of displaying the report list of the currently selected Machine.
 *
 */
public abstract class CommonReportListFragment extends CommonMachineLibraryFragment implements AdapterView.OnItemClickListener
{
    /**
     * Tag built from the class name, so it follows the class through renames.
     */
    public static final String TAG = CommonReportListFragment.class.getSimpleName();

    /**
     * List view that display the report list.
     */
    private ListView list;

    /**
     * Adapter binding container for the list view's reports.
     */
    private SimpleCursorAdapter adapter;

    /**
     * Listener for selected back button and selected report.
     */
    private OnReportListListener onReportListListener;

    /**
     * Date formatting container.
     */
    private SimpleDateFormat simpleDateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Uses the default pattern and locale, so dates in the list follow the device's locale
        // settings.
        simpleDateFormat = new SimpleDateFormat();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_report_list, container, false);

        // conversion map from cursor columns,to layout's views.
        String[] from = new String[]{"name", "date", "thumbnail"};
        // Matches "from" by position: name goes to title, date to date, thumbnail to image. Both
        // arrays must keep the same order and length.
        int[] to = new int[]{R.id.title, R.id.date, R.id.image};

        // The adapter starts with no cursor and shows nothing until swapCursor supplies one. Flag
        // 0 registers no content observer, so new data appears only through swapCursor.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.report_list_item, null, from, to, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex)
            {
                // Returning true marks the column as bound here. Returning false leaves the view
                // to the adapter's default binding.
                if (columnIndex == cursor.getColumnIndex("name"))
                {
                    TextView title = (TextView) view;

                    // A NULL name falls back to the generic report label instead of an empty
                    // title.
                    if (cursor.isNull(columnIndex))
                        title.setText(getString(R.string.ReportKey));
                    else
                        title.setText(cursor.getString(columnIndex));

                    return true;
                }
                else if (columnIndex == cursor.getColumnIndex("date"))
                {
                    TextView date = (TextView) view;
                    // The column is read as a millisecond timestamp for java.util.Date.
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
                    // Converts 50dp to pixels against the 160 dpi baseline. For example, 480 dpi
                    // gives 50 * 3 = 150 px. The cast truncates any fraction.
                    final int intPixel = (int) (dp * ((float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));

                    // Read the blob now, the cursor moves on to other rows once binding returns.
                    final byte[] thumbnail = cursor.getBlob(columnIndex);
                    imageView.setTag(thumbnail);

                    // Decoding and scaling run off the UI thread, one new thread for each bound
                    // thumbnail.
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Create the final bitmap
                            final Bitmap final_bm = ImageHelper.scaleBitmap(ImageHelper.getSubSampledImage(thumbnail, 8), intPixel);

                            // The fragment may have been detached while decoding, and then there
                            // is no activity to post to.
                            if (getActivity() != null)
                            {
                                // ImageView may only be touched on the UI thread.
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Apply it to the view
                                        if (imageView.getTag() == thumbnail)
                                            imageView.setImageBitmap(final_bm);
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

        return view;
    }

    /**
     * Marks the list item at the given position as checked.
     *
     * @param listItem Position of the item in the list.
     */
    private void toggleSelected(final int listItem)
    {
        // Always checks the item; calling this again does not uncheck it.
        list.setItemChecked(listItem, true);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        AppCompatTextView backTextButton = view.findViewById(R.id.back);
        Drawable chevronLeft = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_left_white_24px);

        // Both branches set the same chevron as the start drawable. Below API 17 it is built
        // through VectorDrawableCompat.
        if (android.os.Build.VERSION.SDK_INT >= 17)
        {
            backTextButton.setCompoundDrawablesRelativeWithIntrinsicBounds(chevronLeft, null, null, null);
        }
        else
        {
            backTextButton.setCompoundDrawablesRelativeWithIntrinsicBounds(VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_left_white_24px, null), null, null, null);
        }
        // Index 0 is the start drawable set above. SRC_IN keeps the drawable's shape and paints it
        // in the brand blue.
        backTextButton.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));

        // Close the report list and return to the previous state.
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This stays null if attach never happened, so a click is then ignored.
                if (onReportListListener != null)
                    onReportListListener.onCloseReportsList();
            }
        });

        list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback
        try
        {
            // The host activity must implement the callback. Otherwise attaching fails at once
            // rather than on first use.
            this.onReportListListener = (OnReportListListener) activity;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnReportListListener");
        }
    }

    /**
     * Load the arguments passed to this fragment.
     *
     * @param args Arguments to read, files, directory, etc...
     */
    public abstract void loadArguments(final Bundle args);

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        if (onReportListListener != null)
        {
            // Listener for onSelectedReport, tell the container activity the information about the report.
            Cursor cursor = ((Cursor) adapter.getItem(position));
            // "unread" equal to 0 is reported as true, which the listener receives as fromCache.
            boolean unread = cursor.getInt(cursor.getColumnIndex("unread")) == 0;
            onReportListListener.onReportSelected(unread, id);
        }

        // Toggle the list element.
        toggleSelected(position);
    }

    /**
     * Swap cursor with the supply one.
     *
     * @param cursor New cursor to track data usually the new query result.
     */
    protected void swapCursor(final Cursor cursor)
    {
        // A cursor swapped in before onCreateView has built the adapter is dropped.
        if (adapter != null)
            adapter.swapCursor(cursor);
    }

    /**
     * Callbacks to the container activity for the report list.
     */
    public interface OnReportListListener
    {
        /**
         * Closes the list of reports.
         */
        void onCloseReportsList();

        /**
         * Called after the user selects a report.
         *
         * @param fromCache true if the report's "unread" column is 0.
         * @param id The report's id.
         */
        void onReportSelected(final boolean fromCache, final long id);
    }
}
