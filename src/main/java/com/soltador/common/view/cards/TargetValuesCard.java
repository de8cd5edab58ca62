/*
 * Shows an on/off selector for target values and persists the choice in the default
 * SharedPreferences under TARGET_VALUES_IS_ON. setUsersTargetValues writes the preference and also
 * mirrors the value in the selector's text, colour and tag. usesTargetValues reads that tag back,
 * so setUsersTargetValues must run first; otherwise the null tag fails when it is unboxed. Taps on
 * the card go to the listener, which handles the actual toggling.
 */
package com.soltador.common.view.cards;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;

public class TargetValuesCard extends FontHandlingFragment {
    public static final String TAG = TargetValuesCard.class.getSimpleName();

    private static final String ARG_COUPLINGS = "ARG_COUPLINGS";

    private OnTargetValuesCardChangedListener mOnTargetValuesCardChangedListener;
    private AppCompatTextView mSelector;

    public void setListener(OnTargetValuesCardChangedListener onTargetValuesCardChangedListener) {
        mOnTargetValuesCardChangedListener = onTargetValuesCardChangedListener;
    }

    /**
     * Public preference key, so other code can read the same saved flag.
     */
    public static final String TARGET_VALUES_IS_ON = "is_target_values_ON";


    public static TargetValuesCard newInstance(int couplings) {
        Bundle args = new Bundle();
        args.putInt(ARG_COUPLINGS, couplings);
        TargetValuesCard fragment = new TargetValuesCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.target_values_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTargetValuesCardChangedListener != null)
                    mOnTargetValuesCardChangedListener.onCardClicked(TargetValuesCard.this);
            }
        });

        setFont(view.findViewById(R.id.target_values_title), FontHelper.FontStyle.BOLD);

        mSelector = (AppCompatTextView) setFont(view.findViewById(R.id.target_values_select), FontHelper.FontStyle.BOLD);

        // Chevron icon drawn at the end side of the selector text.
        Drawable arrowRight = AppCompatResources.getDrawable(getContext(), R.drawable.ic_chevron_right_lightgrey_24px);

        // On API 17 and up the drawable loaded through AppCompatResources is used. Below that, a
        // VectorDrawableCompat is built from the same resource id.
        if (Build.VERSION.SDK_INT >= 17) {
            mSelector.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowRight, null);
        } else {
            VectorDrawableCompat arrowRightCompat = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_chevron_right_lightgrey_24px, null);
            mSelector.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowRightCompat, null);
        }
    }

    /**
     * The preference is saved with apply(), which writes to disk asynchronously. On gives the "On"
     * text in blue and off gives the "Off" text in black. In both cases the Boolean is stored as
     * the selector's tag for usesTargetValues.
     */
    public void setUsersTargetValues(boolean lbTargetValues)
    {
        Log.d("MachineCoupling", "@setUsersTargetValues " + lbTargetValues);
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (lbTargetValues) {
            mSettings.edit().putBoolean(TARGET_VALUES_IS_ON, true).apply();

            mSelector.setText(getResources().getText(R.string.OnKey));
            mSelector.setTextColor(this.getResources().getColor(R.color.skf_blue));
            mSelector.setTag(lbTargetValues);
        }
        else {
            mSettings.edit().putBoolean(TARGET_VALUES_IS_ON, false).apply();

            mSelector.setText(getResources().getText(R.string.OffKey));
            mSelector.setTextColor(this.getResources().getColor(R.color.black));
            mSelector.setTag(lbTargetValues);
        }
    }

    public boolean usesTargetValues() {
        // Unboxes the Boolean tag set by setUsersTargetValues.
        return (boolean) mSelector.getTag();
    }

    public interface OnTargetValuesCardChangedListener {
        /**
         * onCardClicked is fired from the card's click handler in onViewCreated.
         */
        void onCardClicked(TargetValuesCard targetValuesCard);

        void onNew_Target_Horizontal_Offset(double Horizontal_Offset);
    }
}
