/*
 * Lets the user choose shims or chocks as the vertical adjustment method. Each row is a checkbox
 * with a label. A row tap calls setAdjustmentMethod to update the checkboxes and colours. It then
 * saves the "selected_adjustment_chocks" preference (true for chocks) and tells the listener.
 * Other code can call setAdjustmentMethod directly to restore a choice, which updates only the
 * views: it neither saves nor notifies. currentMethod starts null, so the first call always
 * updates the views.
 */
package com.soltador.common.view.cards;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;

public class VerticalAdjustmentCard extends FontHandlingFragment {
    public static final String TAG = VerticalAdjustmentCard.class.getSimpleName();

    private OnVerticalAdjustmentCardChangedListener mOnVerticalAdjustmentCardChangedListener;


    public void setListener(OnVerticalAdjustmentCardChangedListener onNotesCardChangedListener) {
        mOnVerticalAdjustmentCardChangedListener = onNotesCardChangedListener;
    }

    private CheckBox mShimsCheckbox;
    private TextView mShimsText;

    private CheckBox mChocksCheckbox;
    private TextView mChocksText;


    public static VerticalAdjustmentCard newInstance() {
        Bundle args = new Bundle();
        VerticalAdjustmentCard fragment = new VerticalAdjustmentCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vertical_adjustment_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);


        mShimsText = (TextView) setFont(view.findViewById(R.id.shims_text), FontHelper.FontStyle.BOLD);
        mShimsCheckbox = (CheckBox) view.findViewById(R.id.shims_check);

        // The order is views first, then a synchronous commit(), then the listener. The saved
        // preference is therefore already on disk when onAdjustmentMethodChanged runs.
        view.findViewById(R.id.shims_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAdjustmentMethod(AdjustmentMethod.SHIMS);
                SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                mSettings.edit().putBoolean("selected_adjustment_chocks", false).commit();

                if (mOnVerticalAdjustmentCardChangedListener != null)
                    mOnVerticalAdjustmentCardChangedListener.onAdjustmentMethodChanged(AdjustmentMethod.SHIMS);
            }
        });

        mChocksText = (TextView) setFont(view.findViewById(R.id.chocks_text), FontHelper.FontStyle.BOLD);
        mChocksCheckbox = (CheckBox) view.findViewById(R.id.chocks_check);

        view.findViewById(R.id.chocks_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAdjustmentMethod(AdjustmentMethod.CHOCKS);
                SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                mSettings.edit().putBoolean("selected_adjustment_chocks", true).commit();

                if (mOnVerticalAdjustmentCardChangedListener != null)
                    mOnVerticalAdjustmentCardChangedListener.onAdjustmentMethodChanged(AdjustmentMethod.CHOCKS);
            }
        });
    }

    /**
     * Null until the first setAdjustmentMethod call, so that call always applies, even for SHIMS.
     */
    private AdjustmentMethod currentMethod;

    public enum AdjustmentMethod {
        SHIMS, CHOCKS
    }

    ;

    /**
     * Repeating the current method does nothing. Passing null ticks shims and unticks chocks but
     * changes neither colour. For example, going from CHOCKS to null leaves the chocks label blue
     * and sets currentMethod to null.
     */
    public void setAdjustmentMethod(AdjustmentMethod method) {
        if (method != currentMethod) {

            boolean usesChocks = method == AdjustmentMethod.CHOCKS;

            Log.d("LOG_ADJUSTMENT", "USES CHOCKS =" + (usesChocks));

            mChocksCheckbox.setChecked(usesChocks);
            mShimsCheckbox.setChecked(!usesChocks);

            if (method == AdjustmentMethod.SHIMS) {

                mShimsText.setTextColor(this.getResources().getColor(R.color.skf_blue));
                mChocksText.setTextColor(this.getResources().getColor(R.color.black));

            } else if (method == AdjustmentMethod.CHOCKS) {

                mShimsText.setTextColor(this.getResources().getColor(R.color.black));
                mChocksText.setTextColor(this.getResources().getColor(R.color.skf_blue));

            }
            currentMethod = method;
        }
    }


    public interface OnVerticalAdjustmentCardChangedListener {
        void onCardClicked(VerticalAdjustmentCard verticalAdjustmentCard);

        /**
         * Fired from both row click handlers, after the preference has been saved.
         */
        void onAdjustmentMethodChanged(AdjustmentMethod adjustmentMethod);
    }
}
