/*
 * A fragment card that inflates its layout, sets the fonts of its title and text, and makes the
 * whole root view clickable. Each tap is forwarded to the listener set from outside. While no
 * listener is set, taps are ignored.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

/**
 * Card linking to the Android settings page of this app; a tap anywhere on it notifies the
 * listener, which opens the page.
 */
public class AndroidSettingsCard extends FontHandlingFragment {
    public static final String TAG = AndroidSettingsCard.class.getSimpleName();

    private AndroidSettingsCardListener mListener;

    public interface AndroidSettingsCardListener {
        void onCardClicked(AndroidSettingsCard card);
    }

    /**
     * The card takes no parameters, so an empty arguments bundle is attached.
     */
    public static AndroidSettingsCard newInstance() {
        Bundle args = new Bundle();
        AndroidSettingsCard fragment = new AndroidSettingsCard();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(AndroidSettingsCardListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.android_settings_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        setFont(view.findViewById(R.id.android_settings_text), FontHelper.FontStyle.MEDIUM);
        // The click listener sits on the root view, so a tap anywhere on the card counts.
        // mListener is read at click time, so setListener may be called after the view exists.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Passes the card itself so that one listener can tell which card was tapped.
                    mListener.onCardClicked(AndroidSettingsCard.this);
                }
            }
        });
    }
}
