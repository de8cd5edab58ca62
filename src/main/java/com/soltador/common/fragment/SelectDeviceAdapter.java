package com.soltador.common.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;

/**
 * Rows of the unit lists in device selection: the unit's name and serial number. The row's check
 * mark is left to the fragment, which marks the selected row.
 */
public class SelectDeviceAdapter extends ArrayAdapter<MeasuringUnit> {

    private final int mLayout;

    /**
     * The layout must hold the TextViews unit_name and unit_serial.
     */
    public SelectDeviceAdapter(Context context, int layout) {
        super(context, layout);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only a missing one is inflated, so scrolling does not build
        // a view for every item.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        MeasuringUnit unit = getItem(position);
        ((TextView) row.findViewById(R.id.unit_name)).setText(unit.getName());
        ((TextView) row.findViewById(R.id.unit_serial)).setText(unit.getSerialNo());
        return row;
    }
}
