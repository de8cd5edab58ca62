/*
 * Abstract base fragment that lists machines from a database Cursor in a ListView through
 * MachineAdapter, together with a search field and a QR scan button. onCreateView builds the
 * adapter with a null cursor, a custom binder for the report count, and row listeners for deleting
 * (after confirmation), opening reports and opening a machine. onViewCreated then attaches the
 * adapter to the list and wires the search and QR views. Every row action reads the "machineUuid"
 * column at the row's position and hands the UUID to the OnMachineListListener, which onAttach
 * takes from the host activity. Subclasses feed rows through swapCursor and implement deletion and
 * search queries.
 */
package com.soltador.common.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.alertdialogpro.AlertDialogPro;
import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.adapter.MachineAdapter;
import com.soltador.common.view.SwipableLayout;
import com.soltador.utilities.Log;

public abstract class CommonMachineListFragment extends CommonMachineLibraryFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = CommonMachineListFragment.class.getSimpleName();

    private AppCompatImageView qrScan;
    private OnMachineListListener onMachineListListener;
    private ListView list;
    private MachineAdapter adapter;
    private SearchView searchView;
    private TextView mNoMachinesFoundText;

    /**
     * The host activity must implement this; onAttach enforces it with a ClassCastException.
     */
    public static interface OnMachineListListener {
        public void onSelectedMachine(String machineUuid);

        public void onSelectedMachineReports(String machineUuid);

        void onScanQrCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_machine_list, container, false);

        // Columns are matched to views by index: "machineid" goes to R.id.title and
        // "number_of_reports" to R.id.reports.
        String[] from = new String[]{"machineid", "number_of_reports"};
        int[] to = new int[]{R.id.title, R.id.reports};

        // The adapter starts without a cursor; rows appear only once a subclass calls swapCursor.
        adapter = new MachineAdapter(getActivity(), R.layout.machine_list_item, null, from, to, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the report-count column is bound here. Returning false for every other
                // column lets SimpleCursorAdapter bind the machine ID text in its default way.
                if (columnIndex == cursor.getColumnIndex("number_of_reports")) {
                    int numberOfReports = cursor.getInt(columnIndex);
                    StringBuilder builder = new StringBuilder();
                    // A count of zero still sets the zero-reports text but hides the view. A count
                    // of 3 instead picks the plural form for 3, adds the chevron and shows the
                    // view.
                    if (numberOfReports == 0) {
                        builder.append(getString(R.string.ZeroReportsKey));
                        view.setVisibility(View.GONE);
                    } else {
                        builder.append(getResources().getQuantityString(R.plurals.ReportsKey, numberOfReports, numberOfReports));
                        AppCompatTextView appCompatTextView = (AppCompatTextView) view.findViewById(R.id.reports);

                        Drawable drawableRight = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_skfblue_24px);
                        // From API 17 the drawable comes from AppCompatResources; below that it is
                        // built with VectorDrawableCompat. Both branches place it in the end slot.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            appCompatTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableRight, null);
                        } else {
                            Drawable drawable = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_right_skfblue_24px, null);
                            appCompatTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                        }
                        Drawable[] drawables = appCompatTextView.getCompoundDrawablesRelative();
                        // In the relative drawables array, index 2 is the end slot just set, so
                        // only the chevron is tinted.
                        drawables[2].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
                        view.setVisibility(View.VISIBLE);
                    }
                    ((TextView) view).setText(builder.toString());
                    return true;
                }
                return false;
            }
        });
        adapter.setOnItemDeleteClickedListener(new MachineAdapter.OnItemDeleteClickedListener() {
            @Override
            public void onItemDeleted(AdapterView<?> parent, final View view, final int position, long id) {
                Log.d(TAG, String.format(" onItemDeleted(?, ?, %s, %s)", position, id));
                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.DeleteMachineConfirmationKey))
                        .setPositiveButton(getResources().getString(R.string.DeleteMachineKey), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The swiped row is snapped closed before deletion, so its layout
                                // is not left open.
                                SwipableLayout swipeableView = (SwipableLayout) view.findViewById(R.id.swipeable);
                                swipeableView.toggleState(SwipableLayout.State.CLOSED);

                                // Adapter.getItem moves the shared cursor to this position, so the
                                // UUID read next belongs to the confirmed row.
                                Cursor cursor = (Cursor) adapter.getItem(position);
                                String machineUuid = cursor.getString(cursor.getColumnIndex("machineUuid"));
                                deleteMachine(machineUuid);
                                dialog.dismiss();
                            }
                        });
                // Cancelling the dialog animates the row closed, while confirming closes it
                // instantly.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SwipableLayout swipeableView = (SwipableLayout) view.findViewById(R.id.swipeable);
                        swipeableView.animateState(SwipableLayout.State.CLOSED);
                    }
                });
                builder.create().show();
            }
        });
        adapter.setOnItemReportsClickedListener(new MachineAdapter.OnItemReportsClickedListener() {
            @Override
            public void onItemReports(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, String.format(" onItemReports(?, ?, %s, %s)", position, id));
                Cursor cursor = (Cursor) adapter.getItem(position);
                String machineUuid = cursor.getString(cursor.getColumnIndex("machineUuid"));
                if (onMachineListListener != null) {
                    onMachineListListener.onSelectedMachineReports(machineUuid);
                }
            }
        });
        adapter.setOnMainItemClickedListener(new MachineAdapter.OnMainItemClickedListener() {
            @Override
            public void onItemOpened(AdapterView<?> parent, View view, int position, long id) {
                android.util.Log.d(TAG, "onItemOpened: id "+id);
                // The row id is stored globally before the selection is reported, so code reading
                // GlobalValues.mMachineLibraryReportID sees the opened machine.
                GlobalValues.mMachineLibraryReportID = id;
                Log.d(TAG, String.format(" onItemOpened(?, ?, %s, %s)", position, id));
                Cursor cursor = (Cursor) adapter.getItem(position);
                String machineUuid = cursor.getString(cursor.getColumnIndex("machineUuid"));
                if (onMachineListListener != null) {
                    onMachineListListener.onSelectedMachine(machineUuid);
                }
                // Marks the opened row as checked in the list, in addition to notifying the
                // listener.
                toggleSelected(position);
            }
        });

        return view;
    }

    /**
     * Looks up a row by UUID; a position of -1 leaves the selection unchanged. A
     * NullPointerException, for example when this is called before onCreateView has built the
     * adapter, is logged instead of thrown.
     */
    public void toggleSelected(String machineUuid) {
        try {
            int position = adapter.getPosition(machineUuid);
            if (position > -1) {
                toggleSelected(position);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void toggleSelected(int position) {
        // Needs the list that onViewCreated binds.
        list.setItemChecked(position, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // The search events are forwarded to the abstract query methods, and their boolean return
        // values pass straight back to SearchView.
        searchView = customizeSearchView(view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return CommonMachineListFragment.this.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return CommonMachineListFragment.this.onQueryTextChange(newText);
            }
        });
        mNoMachinesFoundText = (TextView) view.findViewById(R.id.no_machines_text);

        qrScan = (AppCompatImageView) view.findViewById(R.id.qr_scan);
        // The scan icon is tinted with the same colour resource as the report chevron.
        qrScan.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
        qrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on onAttach having set the listener; the scan request itself is handled
                // by the host.
                onMachineListListener.onScanQrCode();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            onMachineListListener = (OnMachineListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMachineListListener");
        }
    }

    private SearchView customizeSearchView(View rootView) {
        final SearchView searchView = (SearchView) rootView.findViewById(R.id.search);

        // The SearchView's internal views are found through framework ids resolved by name;
        // getIdentifier returns 0 when a name does not exist.
        int plateId = searchView.getContext().getResources().getIdentifier("android:id/search_bar", null, null);
        LinearLayout searchPlate = (LinearLayout) searchView.findViewById(plateId);
        // Animates layout changes inside the search plate, such as the close button appearing.
        searchPlate.setLayoutTransition(new LayoutTransition());

        int textId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = (TextView) searchView.findViewById(textId);
        searchTextView.setTextColor(getResources().getColor(R.color.list_text));

        int magGlassId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View magGlass = searchView.findViewById(magGlassId);
        // Only this lookup is null-checked, so a missing plate view simply keeps its default
        // background.
        if (magGlass != null) {
            magGlass.setBackgroundColor(getResources().getColor(R.color.base_gray_background));
        }

        int closeId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView cancelBtn = (ImageView) searchView.findViewById(closeId);
        cancelBtn.setImageResource(R.drawable.baseline_close_black_48dp);

        return searchView;
    }

    /**
     * A plain list click reports the selection, but unlike onItemOpened it neither stores the row
     * id nor checks the row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        String machineUuid = cursor.getString(cursor.getColumnIndex("machineUuid"));
        if (onMachineListListener != null) {
            onMachineListListener.onSelectedMachine(machineUuid);
        }
    }

    /**
     * The visibility changes only when it differs from the requested state.
     */
    protected void toggleNoMachinesText(boolean noMachines) {
        if (noMachines && mNoMachinesFoundText.getVisibility() != View.VISIBLE) {
            mNoMachinesFoundText.setVisibility(View.VISIBLE);
        } else if (!noMachines && mNoMachinesFoundText.getVisibility() != View.GONE) {
            mNoMachinesFoundText.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before onCreateView has created the adapter. An empty cursor shows the
     * no-machines text; a null or non-empty cursor hides it. CursorAdapter.swapCursor returns the
     * old cursor without closing it.
     */
    protected void swapCursor(Cursor cursor) {
        if (adapter!=null) {
            adapter.swapCursor(cursor);
            if (cursor!=null && cursor.getCount() <= 0) {
                toggleNoMachinesText(true);
            } else if (cursor == null || cursor.getCount() > 0) {
                toggleNoMachinesText(false);
            }
        }
    }

    /**
     * Called after the user confirms the dialog, with the UUID read from the deleted row.
     */
    protected abstract void deleteMachine(String uuid);

    protected abstract boolean onQueryTextSubmit(String query);

    protected abstract boolean onQueryTextChange(String query);
}
