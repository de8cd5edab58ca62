package com.soltador.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Cursor adapter for the machine dropdown; the cursor must hold the "machineid" column.
 */
public class SimpleMachineCursorAdapter extends SimpleCursorAdapter {

    public SimpleMachineCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Tells whether a machine in the cursor has exactly this machine id. The cursor's position is
     * kept.
     *
     * @param machineId the machine id to look for.
     * @return true if a row's "machineid" equals machineId.
     */
    public boolean isItemPresent(String machineId) {
        Cursor cursor = getCursor();
        if (cursor == null || machineId == null) {
            return false;
        }
        // -1 when the cursor has no "machineid" column; the search then finds nothing.
        int column = cursor.getColumnIndex("machineid");
        // May be -1, before the first row; moveToPosition accepts that.
        int position = cursor.getPosition();
        boolean present = false;
        try {
            if (column > -1 && cursor.moveToFirst()) {
                do {
                    // Exact, case-sensitive match; a null cell never matches.
                    if (machineId.equals(cursor.getString(column))) {
                        present = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Restored in finally, so the adapter's position survives even when reading a row
            // throws.
            cursor.moveToPosition(position);
        }
        return present;
    }
}
