/*
 * Cursor adapter for a list of machines. Beyond SimpleCursorAdapter's column-to-view binding, it
 * wires per-row taps on the title, the reports label and the delete icon to three optional
 * listeners. bindView captures the cursor position and row id at bind time, and each listener
 * field is read only when tapped, so listeners can be set or replaced after rows are shown.
 * getPosition scans the adapter's current cursor for a machine UUID.
 */
package com.soltador.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.R;
import com.soltador.objects.Machine;

import java.util.UUID;

public class MachineAdapter extends SimpleCursorAdapter implements Filterable {
    private OnItemDeleteClickedListener mOnItemDeleteClickedListener;
    private OnItemReportsClickedListener mOnItemReportsClickedListener;
    private OnMainItemClickedListener mOnMainItemClickedListener;

    public MachineAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // The cursor is already on this row, so its position is the row's list position; the click
        // handlers keep these values until the row is bound again.
        final int position = cursor.getPosition();
        final long id = getItemId(position);

        view.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnMainItemClickedListener != null) {
                    mOnMainItemClickedListener.onItemOpened(null, view, position, id);
                }
            }
        });

        // The cursor must carry a number_of_reports column, and its value decides whether the
        // reports label responds to taps.
        int reportCount = cursor.getInt(cursor.getColumnIndex("number_of_reports"));
        final AppCompatTextView reports = (AppCompatTextView) view.findViewById(R.id.reports);
        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_chevron_right_skfblue_24px);
        // API 17 and later get the chevron through AppCompatResources, and older versions build it
        // with VectorDrawableCompat; either way it sits at the end side of the reports label.
        if(Build.VERSION.SDK_INT >= 17) {
            reports.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        } else {
            VectorDrawableCompat drawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_chevron_right_skfblue_24px, null);
            reports.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableCompat, null);
        }
        // With a count of 0 the listener is cleared, so a recycled row that once had reports shows
        // the chevron but ignores taps.
        if(reportCount > 0) {
            reports.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnItemReportsClickedListener != null) {
                        mOnItemReportsClickedListener.onItemReports(null, view, position, id);
                    }
                }
            });
        } else {
            reports.setOnClickListener(null);
        }

        ImageView delete = (ImageView) view.findViewById(R.id.delete);
        // The delete icon is tinted white on every bind.
        delete.setColorFilter(ContextCompat.getColor(context, R.color.white));
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemDeleteClickedListener != null) {
                    mOnItemDeleteClickedListener.onItemDeleted(null, view, position, id);
                }
            }
        });
    }

    public OnItemDeleteClickedListener getOnItemDeleteClickedListener() {
        return mOnItemDeleteClickedListener;
    }

    public void setOnItemDeleteClickedListener(OnItemDeleteClickedListener listener) {
        mOnItemDeleteClickedListener = listener;
    }

    public OnItemReportsClickedListener getOnItemReportsClickedListener() {
        return mOnItemReportsClickedListener;
    }

    public void setOnItemReportsClickedListener(OnItemReportsClickedListener listener) {
        mOnItemReportsClickedListener = listener;
    }

    public OnMainItemClickedListener getOnMainItemClickedListener() {
        return mOnMainItemClickedListener;
    }

    public void setOnMainItemClickedListener(OnMainItemClickedListener listener) {
        mOnMainItemClickedListener = listener;
    }

    /**
     * Gets the position of the first occurrence of a machine with the specified UUID
     * @param machineUuid the UUID of the machine that should be found (the same UUID as in the db)
     * @return the position of a machine with the UUID <code>machineUuid</code>, -1 if such was not found
     */
    public int getPosition(String machineUuid) {
        // Null or empty input is invalid; otherwise UUID.fromString checks the format, so for
        // example "abc" throws IllegalArgumentException and the method returns -1 without touching
        // the cursor.
        boolean valid = !TextUtils.isEmpty(machineUuid);
        if(valid) {
            try{
                UUID.fromString(machineUuid);
            } catch (IllegalArgumentException iae) {
                valid = false;
            }
        }

        //If not valid return -1
        if(!valid || getCursor() == null) {
            return -1;
        }

        //Go through the cursor, until we find the machine with the required UUID
        Cursor cursor = getCursor();
        // Scanning moves the adapter's own cursor and leaves it on the match or past the last row;
        // an empty cursor returns -1 at once.
        if(!cursor.moveToFirst()) {
            return -1;
        }
        do {
            // Each row is turned into a Machine only to read its UUID. The match uses
            // case-sensitive equals, so the uppercase form of a stored lowercase UUID passes
            // validation but is not found.
            Machine machine = new Machine(cursor);
            if(machine.getMachineUuid().equals(machineUuid)) {
                return cursor.getPosition();
            }
        } while(cursor.moveToNext());

        return -1;
    }

    /**
     * All three listeners receive a null AdapterView, the whole row view rather than the tapped
     * child, the row position, and the id from getItemId.
     */
    public interface OnItemDeleteClickedListener {
        void onItemDeleted(AdapterView<?> adapterView, View view, int i, long l);
    }

    public interface OnItemReportsClickedListener {
        void onItemReports(AdapterView<?> adapterView, View view, int i, long l);
    }

    public interface OnMainItemClickedListener {
        void onItemOpened(AdapterView<?> adapterView, View view, int i, long l);
    }
}
