/*
 * Fragment card with one selector text that reads as add or remove depending on whether a QR code
 * is set. The code string lives in the selector's view tag: setQrCode writes it and getQrCode
 * reads it back, and both need onViewCreated to have run. Tapping the selector reports
 * onCardClicked in either state, so the listener can tell them apart only through getQrCode.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class QrCodeCard extends FontHandlingFragment {

    public static final String TAG = QrCodeCard.class.getSimpleName();

    public interface OnQrCodeCardChangedListener {
        void onCardClicked(QrCodeCard qrCodeCard);
    }

    private OnQrCodeCardChangedListener mOnQrCodeCardChangedListener;

    private TextView mSelector;

    public void setListener(
            OnQrCodeCardChangedListener listener) {
        this.mOnQrCodeCardChangedListener = listener;
    }

    public static QrCodeCard newInstance() {
        Bundle arguments = new Bundle();

        QrCodeCard fragment = new QrCodeCard();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.qr_code_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.qr_code_name), FontHelper.FontStyle.BOLD);
        mSelector = (TextView) setFont(view.findViewById(R.id.qr_code_select), FontHelper.FontStyle.BOLD);

        // The click listener is attached only when the layout contains the select view.
        if (null != mSelector) {
            mSelector.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (null != mOnQrCodeCardChangedListener) {
                        mOnQrCodeCardChangedListener.onCardClicked(QrCodeCard.this);
                    }
                }
            });
        }
    }

    /**
     * Null and empty strings both count as no code, so the tag is cleared and the add text shown.
     * Example: setQrCode("") makes getQrCode return null, not "".
     */
    public void setQrCode(String qrCodeString) {
        if (!TextUtils.isEmpty(qrCodeString)) {
            mSelector.setText(R.string.RemoveQRCodeKey);
            mSelector.setTag(qrCodeString);
        }
        else {
            mSelector.setText(R.string.AddQRCodeKey);
            mSelector.setTag(null);
        }
    }

    /**
     * The tag written by setQrCode, or null when none was set or it was cleared.
     */
    public String getQrCode() {
        return (String) mSelector.getTag();
    }
}
