/*
 * Turns help items into grid tiles, reusing a recycled view only when it is already a GridHelpView
 * and creating a new one otherwise.
 */
package com.soltador.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.soltador.common.view.GridHelpView;

/**
 * Shows HelpItems as GridHelpView tiles.
 */
public class HelpAdapter extends ArrayAdapter<HelpItem> {

	public HelpAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridHelpView view = convertView instanceof GridHelpView ? (GridHelpView) convertView : new GridHelpView(getContext());
		view.setItem(getItem(position));
		return view;
	}
}
