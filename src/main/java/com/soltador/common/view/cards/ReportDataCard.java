/*
 * Shows an editable card for report name, company name and operator name, plus a row with a check
 * box tied to a machine description. newInstance stores a report id in the arguments and onCreate
 * reads it back. onViewCreated binds the views and adds focus listeners. When a field loses focus
 * with changed trimmed text, the listener is told once per new value. The host pushes values back
 * with the setters and manages the machine row with showCheckBox and hideCheckBox. Apart from
 * getIsUpdateMachineID and getMachineID, the getters, setters and row methods read view fields
 * that are assigned only in onViewCreated, so they need that to have run.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class ReportDataCard extends FontHandlingFragment {

    public static final String TAG = ReportDataCard.class.getSimpleName();
    /**
     * Key that newInstance writes the report id under and that onCreate reads it back from.
     */
    private static final String ARG_REPORT_ID = "ARG_REPORT_ID";
    /**
     * Set through setListener; the card-click and text-change paths skip their notification while
     * this is null.
     */
    private OnReportDataCardChangedListener mOnReportDataCardChangedListener;

    private EditText mReportNameInput;
    private EditText mCompanyNameInput;
    private EditText mOperatorNameInput;
    /**
     * Stays 0 when the fragment has no arguments or they lack ARG_REPORT_ID.
     */
    private long mReportId;
    /**
     * Last trimmed value reported for each field. These start null and are treated as "" on the
     * first focus loss, so leaving a field empty the first time raises no notification.
     */
    private String currentReportName;
    private String currentCompanyName;
    private String currentOperatorName;
    private TextView mUpdateMachineIDTextView;
    private CheckBox mUpdateMachineIDChkBox;
    private TableRow mUpdateMachineIDTableRow;

    /**
     * Machine description stored by showCheckBox; it is null until then and is what getMachineID
     * returns.
     */
    String mMachineID_toBeUpdated;

    public void setListener(OnReportDataCardChangedListener listener) {
        mOnReportDataCardChangedListener = listener;
    }

    public static ReportDataCard newInstance(long reportId) {
        Bundle args = new Bundle();
        args.putLong(ARG_REPORT_ID, reportId);
        ReportDataCard fragment = new ReportDataCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is read only when arguments exist and contain the key; otherwise mReportId keeps
        // its default.
        if (getArguments() != null) {
            Log.d(TAG, "onCreate: report id before if" + getArguments().containsKey(ARG_REPORT_ID));
            if (getArguments().containsKey(ARG_REPORT_ID)) {
                Log.d(TAG, "onCreate: report id " + getArguments().containsKey(ARG_REPORT_ID));
                mReportId = getArguments().getLong(ARG_REPORT_ID);
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_data_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap anywhere on the card's root view is forwarded as onCardClicked with this card.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportDataCardChangedListener != null) {
                    mOnReportDataCardChangedListener.onCardClicked(ReportDataCard.this);
                }
            }
        });
        mUpdateMachineIDTableRow = (TableRow) view.findViewById(R.id.updateMachineID_table_row);
        mUpdateMachineIDTextView = (TextView) view.findViewById(R.id.report_id_update);
        // The row is made visible on every view creation; hideCheckBox is the only method here
        // that hides it.
        mUpdateMachineIDTableRow.setVisibility(View.VISIBLE);
        mUpdateMachineIDChkBox = (CheckBox) view.findViewById(R.id.machineID_ChkBox);
        // If the box is already checked here, the listener gets needsUpdate true with
        // mMachineID_toBeUpdated, which holds what showCheckBox last stored, or null.
        if (mUpdateMachineIDChkBox.isChecked()) {
            Log.d(TAG, "onViewCreated: isChecked true ");
            mOnReportDataCardChangedListener.onMachineIDNeedsToBeUpdated(true, mMachineID_toBeUpdated);
        }


        setFont(view.findViewById(R.id.report_name_text), FontHelper.FontStyle.MEDIUM);

        // setFont returns the view it styled, which is cast back to its concrete type.
        mReportNameInput = (EditText) setFont(view.findViewById(R.id.report_name_input), FontHelper.FontStyle.MEDIUM);
        mReportNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Example: the stored value is "" and the field holds "  Pump A ". The trimmed
                // "Pump A" differs, so it is stored and reported; blurring again without editing
                // sends nothing.
                if (!hasFocus) {
                    if (currentReportName == null) {
                        currentReportName = "";
                    }
                    if (!currentReportName.equals(mReportNameInput.getText().toString().trim())) {
                        currentReportName = mReportNameInput.getText().toString().trim();
                        if (mOnReportDataCardChangedListener != null) {
                            mOnReportDataCardChangedListener.onReportNameChanged(currentReportName);
                        }
                    }
                }
            }
        });

        setFont(view.findViewById(R.id.company_name_text), FontHelper.FontStyle.MEDIUM);

        mCompanyNameInput = (EditText) setFont(view.findViewById(R.id.company_name_input),
                FontHelper.FontStyle.MEDIUM);
        mCompanyNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (currentCompanyName == null) {
                        currentCompanyName = "";
                    }
                    if (!currentCompanyName.equals(mCompanyNameInput.getText().toString().trim())) {
                        currentCompanyName = mCompanyNameInput.getText().toString().trim();
                        if (mOnReportDataCardChangedListener != null) {
                            mOnReportDataCardChangedListener.onCompanyNameChanged(currentCompanyName);
                        }
                    }
                }
            }
        });

        setFont(view.findViewById(R.id.operator_name_text), FontHelper.FontStyle.MEDIUM);

        mOperatorNameInput = (EditText) setFont(view.findViewById(R.id.operator_name_input),
                FontHelper.FontStyle.MEDIUM);
        mOperatorNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (currentOperatorName == null) {
                        currentOperatorName = "";
                    }
                    if (!currentOperatorName.equals(mOperatorNameInput.getText().toString().trim())) {
                        currentOperatorName = mOperatorNameInput.getText().toString().trim();
                        if (mOnReportDataCardChangedListener != null) {
                            mOnReportDataCardChangedListener.onOperatorNameChanged(currentOperatorName);
                        }
                    }
                }
            }
        });
    }

    /**
     * Null-safe: returns false before onViewCreated has bound the check box.
     */
    public boolean getIsUpdateMachineID() {
        Log.d(TAG, "getIsUpdateMachineID ");
        if (mUpdateMachineIDChkBox != null) {
            return mUpdateMachineIDChkBox.isChecked();
        } else {
            return false;
        }
    }

    /**
     * Returns the raw, untrimmed text, unlike the trimmed values sent through the listener.
     */
    public String getReportName() {
        return mReportNameInput.getText().toString();
    }

    public String getCompanyName() {
        return mCompanyNameInput.getText().toString();
    }

    public String getOperatorName() {
        return mOperatorNameInput.getText().toString();
    }

    /**
     * Example: the field shows "Pump A " and name is "Pump A"; the trimmed text equals name, so
     * setText is skipped. currentReportName is not updated here, so a later focus loss compares
     * against the previously reported value.
     */
    public void setReportName(String name) {
        // Only update the EditText when the trimmed text differs
        if (!mReportNameInput.getText().toString().trim().equals(name)) {
            mReportNameInput.setText(name);
        }
    }

    public String getMachineID() {
        return mMachineID_toBeUpdated;
    }

    /**
     * Makes the row visible and records machineDesc. The listener is told only if the box is
     * already checked; otherwise the value is just kept for getMachineID.
     */
    public void showCheckBox(String machineDesc) {
        Log.d(TAG, "showCheckBox " + machineDesc);
        mUpdateMachineIDTableRow.setVisibility(View.VISIBLE);
        mMachineID_toBeUpdated = machineDesc;
        if (mUpdateMachineIDChkBox.isChecked()) {
            Log.d(TAG, "onViewCreated: isChecked true ");
            mOnReportDataCardChangedListener.onMachineIDNeedsToBeUpdated(true, mMachineID_toBeUpdated);
        }
    }
    /**
     * GONE removes the row from layout; the stored machine description and the box's checked state
     * are left as they are.
     */
    public void hideCheckBox(){
        mUpdateMachineIDTableRow.setVisibility(View.GONE);
    }

    /**
     * Same trimmed comparison as setReportName; currentCompanyName is not changed here.
     */
    public void setCompanyName(String name) {
        // Only update the EditText when the trimmed text differs
        if (!mCompanyNameInput.getText().toString().trim().equals(name)) {
            mCompanyNameInput.setText(name);
        }
    }

    /**
     * Same trimmed comparison as setReportName; currentOperatorName is not changed here.
     */
    public void setOperatorName(String name) {
        // Only update the EditText when the trimmed text differs
        if (!mOperatorNameInput.getText().toString().trim().equals(name)) {
            mOperatorNameInput.setText(name);
        }
    }

    /**
     * Callbacks the host implements to receive clicks, name edits and machine-id update requests
     * from this card.
     */
    public interface OnReportDataCardChangedListener {
        void onCardClicked(ReportDataCard card);

        void onReportNameChanged(String reportName);

        void onCompanyNameChanged(String companyName);

        void onOperatorNameChanged(String operatorName);

        void onMachineIDNeedsToBeUpdated(boolean needsUpdate, String machineID);
    }
}
