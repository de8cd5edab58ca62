/*
 * Shows a card with a report-name input, a soft-foot check row and a grid of report photos. User
 * actions go out through the listener only when they change the cached mReportName or
 * mSoftfootCheckPerformed. Values from the host come in through setReportName and
 * setSoftfootCheckPerformed, which update the cache and the widget without notifying. mPhotos is
 * the list handed to ExtraPhotosAdapter, and updatePhotosList refills it in place. Taps on photo
 * items are passed on as add or delete requests with their position. The public setters and
 * toggleSoftFoot use views bound in onViewCreated, so they need it to have run first.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.adapter.ExtraPhotosAdapter;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AdapterTableView;
import com.soltador.objects.ReportPicture;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class ReportInformationCard extends FontHandlingFragment {

    public static final String TAG = ReportInformationCard.class.getSimpleName();

    private OnReportInformationCardChangedListener mOnReportInformationCardChangedListener;
    private EditText mReportNameInput;
    private CheckBox mSoftfootCheckbox;
    private TableRow mSoftfootCheckRow;
    /**
     * Cached soft-foot state; the row click flips this value rather than reading the check box.
     */
    private boolean mSoftfootCheckPerformed;
    /**
     * Cached report name; it is null until the first update or set.
     */
    private String mReportName;
    private AdapterTableView<ReportPicture> mPhotosGrid;
    private ExtraPhotosAdapter mExtraPhotosAdapter;
    /**
     * The same list instance is given to the adapter, so it must be changed in place, never
     * reassigned.
     */
    private List<ReportPicture> mPhotos = new ArrayList<>();

    public void setListener(OnReportInformationCardChangedListener listener) {
        mOnReportInformationCardChangedListener = listener;
    }

    public static ReportInformationCard newInstance() {
        Bundle args = new Bundle();

        ReportInformationCard fragment = new ReportInformationCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_information_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportInformationCardChangedListener != null) {
                    mOnReportInformationCardChangedListener.onCardClicked(ReportInformationCard.this);
                }
            }
        });

        ValueFormatter.getInstance(getActivity());

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

        TextView reportNameTitle = (TextView) setFont(view.findViewById(R.id.report_name_title),
                FontHelper.FontStyle.BOLD);
        // A tap on the title label moves focus into the report-name input.
        reportNameTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mReportNameInput.hasFocus()) {
                    mReportNameInput.requestFocus();
                }
            }
        });



        mReportNameInput = (EditText) setFont(view.findViewById(R.id.report_name),
                FontHelper.FontStyle.LIGHT);
        mReportNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Focus loss and the Done action both pass the trimmed text to
                    // updateReportName, so an unchanged name is not reported twice.
                    final String reportName = mReportNameInput.getText().toString().trim();
                    updateReportName(reportName);
                }
            }
        });
        mReportNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mReportNameInput.hasFocus() &&
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    final String reportName = mReportNameInput.getText().toString().trim();
                    updateReportName(reportName);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for the key still runs.
                return false;
            }
        });

        setFont(view.findViewById(R.id.softfoot_check_title), FontHelper.FontStyle.BOLD);

        mSoftfootCheckbox = (CheckBox) view.findViewById(R.id.softfoot_check);
        mSoftfootCheckRow = (TableRow) view.findViewById(R.id.softfoot_check_row);
        // Example: the cached flag is false, so the box is set checked and
        // updateSoftfootCheck(true) stores true and notifies the listener.
        mSoftfootCheckRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !mSoftfootCheckPerformed;
                mSoftfootCheckbox.setChecked(checked);
                updateSoftfootCheck(checked);
            }
        });

        mPhotosGrid = (AdapterTableView<ReportPicture>) view.findViewById(R.id.photos_grid);
        // The number of columns comes from an integer resource.
        mPhotosGrid.setPhotosPerRow(getResources().getInteger(R.integer.extra_reports_per_row));
        mExtraPhotosAdapter = new ExtraPhotosAdapter(getActivity(), mPhotos);
        // A photo tap and a text tap both map to onAddPhoto at the same position; the button tap
        // maps to onDeletePhoto.
        mExtraPhotosAdapter.setOnPhotoClickedListener(new ExtraPhotosAdapter.OnPhotoClickedListener() {
            @Override
            public void onPhotoClicked(AdapterView<?> parent, View view, int position, long id) {
                if (mOnReportInformationCardChangedListener != null) {
                    mOnReportInformationCardChangedListener.onAddPhoto(position);
                }
            }
        });
        mExtraPhotosAdapter.setOnButtonClickedListener(new ExtraPhotosAdapter.OnButtonClickedListener() {
            @Override
            public void onButtonClicked(AdapterView<?> parent, View view, int position, long id) {
                if (mOnReportInformationCardChangedListener != null) {
                    mOnReportInformationCardChangedListener.onDeletePhoto(position);
                }
            }
        });
        mExtraPhotosAdapter.setOnTextClickedListener(new ExtraPhotosAdapter.OnTextClickedListener() {
            @Override
            public void onTextClicked(AdapterView<?> parent, View view, int position, long id) {
                if (mOnReportInformationCardChangedListener != null) {
                    mOnReportInformationCardChangedListener.onAddPhoto(position);
                }
            }
        });
        mPhotosGrid.setAdapter(mExtraPhotosAdapter);
    }

    /**
     * name is a non-null trimmed string. Because the cache starts null, the first call reports
     * even "": "".equals(null) is false.
     */
    private void updateReportName(String name) {
        if (!name.equals(mReportName)) {
            mReportName = name;
            if (mOnReportInformationCardChangedListener != null) {
                mOnReportInformationCardChangedListener.onReportNameChanged(name);
            }
        }
    }

    /**
     * Stores the new value and notifies only when it differs from the cached flag.
     */
    private void updateSoftfootCheck(boolean softfootCheck) {
        if (softfootCheck != mSoftfootCheckPerformed) {
            mSoftfootCheckPerformed = softfootCheck;
            if (mOnReportInformationCardChangedListener != null) {
                mOnReportInformationCardChangedListener.onSoftfootCheckChanged(softfootCheck);
            }
        }
    }

    /**
     * TextUtils.equals accepts nulls. The cache is updated but the listener is not called, so a
     * name set by the host is not echoed back.
     */
    public void setReportName(String name) {
        if (!TextUtils.equals(name, mReportName)) {
            mReportName = name;
            mReportNameInput.setText(name);
        }
    }

    /**
     * Syncs the cache and the check box without notifying the listener.
     */
    public void setSoftfootCheckPerformed(boolean softfootCheck) {
        if (softfootCheck != mSoftfootCheckPerformed) {
            mSoftfootCheckPerformed = softfootCheck;
            mSoftfootCheckbox.setChecked(softfootCheck);
        }
    }

    /**
     * Refills the shared list, then notifies the adapter. A null argument would make addAll throw.
     */
    public void updatePhotosList(List<ReportPicture> photos) {
        mPhotos.clear();
        mPhotos.addAll(photos);
        mExtraPhotosAdapter.notifyDataSetChanged();
    }

    /**
     * Accepts only GONE, INVISIBLE or VISIBLE and throws a RuntimeException for any other int.
     * setVisibility is skipped when the row already has that value.
     */
    public void toggleSoftFoot(int visibility) {
        if (visibility == View.GONE || visibility == View.INVISIBLE ||
                visibility == View.VISIBLE) {
            if (mSoftfootCheckRow.getVisibility() != visibility) {
                mSoftfootCheckRow.setVisibility(visibility);
            }
        } else {
            throw new RuntimeException("Cannot set any other visibility than VISIBLE, INVISIBLE, " +
                    "or GONE");
        }
    }

    /**
     * Callbacks the host implements; positions are the adapter positions of the tapped photo
     * items.
     */
    public interface OnReportInformationCardChangedListener {
        void onCardClicked(ReportInformationCard card);

        void onReportNameChanged(String reportName);

        void onSoftfootCheckChanged(boolean softfootCheck);

        void onAddPhoto(int position);

        void onDeletePhoto(int position);
    }

}
