/*
 * Shows a captured signature image and its date on a card, and shows a "not signed" hint while the
 * app's ongoing measurement is the temporary report. newInstance puts the report id in the
 * fragment arguments, and onCreate reads it back and builds the date format. onViewCreated looks
 * up the views, which setSignature and setIsSigned then write to, so those two must only be called
 * once the view exists. Taps on the card go to the registered listener, and the getters return
 * whatever setSignature last stored.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignatureCard extends FontHandlingFragment {
    public static final String TAG = SignatureCard.class.getSimpleName();

    private static final String ARG_REPORT_ID = "ARG_REPORT_ID";

    /**
     * Optional click callback; the click handler checks it for null, so the card works without
     * one.
     */
    private OnSignatureCardChangedListener mOnNotesCardChangedListener;

    private ImageView mSignatureView;
    private ImageView mSignatureLine;
    private String mFilePath;

    private long mReportId;

    public void setListener(OnSignatureCardChangedListener onNotesCardChangedListener) {
        mOnNotesCardChangedListener = onNotesCardChangedListener;
    }

    private Date mSignatureDate = null;
    private SimpleDateFormat mDateFormat;
    private TextView mSignatureDateView;
    View mView;

    public static SignatureCard newInstance(long reportID) {
        Bundle args = new Bundle();
        args.putLong(ARG_REPORT_ID, reportID);
        SignatureCard fragment = new SignatureCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Date-only format in the default locale, used by setSignature to render the signature
        // date.
        mDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        mDateFormat.setCalendar(Calendar.getInstance());
        // When the argument is missing, mReportId keeps its default of 0.
        if (getArguments() != null && getArguments().containsKey(ARG_REPORT_ID)) {
            mReportId = getArguments().getLong(ARG_REPORT_ID);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signature_card, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "mReportID " + mReportId);
        mView = view;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnNotesCardChangedListener != null)
                    mOnNotesCardChangedListener.onCardClicked(SignatureCard.this);
            }
        });

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        mSignatureView = (ImageView) view.findViewById(R.id.image);
        mSignatureLine = (ImageView) view.findViewById(R.id.line);
        mSignatureLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mSignatureDateView = (TextView) setFont(view.findViewById(R.id.date), FontHelper.FontStyle.LIGHT);

        //show the "not signed" hint while the ongoing measurement is the temporary report
        try {
            // The hint shows only when the ongoing measurement's id equals the temporary report
            // id. If the activity, application state or ongoing measurement is null, the
            // NullPointerException is caught and the hint is hidden. In the else branch, the hint
            // keeps whatever visibility the layout gives it.
            if (((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getId() == GlobalValues.tempReportID) {
                Log.d(TAG, "IN IF " + mReportId);
                view.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "IN ELSE " + mReportId );
            }
        } catch (NullPointerException e){
            Log.d(TAG, "Exception");
            e.printStackTrace();
            view.findViewById(R.id.hint).setVisibility(View.GONE);
        }


    }

    /**
     * This can only hide the hint; passing false leaves it as it is. It uses mView, so it needs
     * onViewCreated to have run first.
     */
    public void setIsSigned(boolean isSigned){
        if (isSigned){
            mView.findViewById(R.id.hint).setVisibility(View.GONE);
        }
    }

    /**
     * Both arguments are stored even when the views are cleared. For example, setSignature(date,
     * "") blanks the image and the date text, but getSignatureFile then returns "" and
     * getSignatureDate returns the date. Only a non-null date together with a non-empty path loads
     * the bitmap from that file path.
     */
    public void setSignature(Date signatureDate, String file) {
        mSignatureDate = signatureDate;
        mFilePath = file;

        if (signatureDate == null || TextUtils.isEmpty(file)) {
            mSignatureView.setImageBitmap(null);
            mSignatureView.setImageResource(0);
            mSignatureDateView.setText(null);
        } else {
            Bitmap bitmap = ImageHelper.readBitmap(file);
            mSignatureView.setImageBitmap(bitmap);
            mSignatureDateView.setText(mDateFormat.format(signatureDate));
        }
    }


    public String getSignatureFile(){
        return mFilePath;
    }

    public Date getSignatureDate() {
        return mSignatureDate;
    }

    public interface OnSignatureCardChangedListener {
        void onCardClicked(SignatureCard notesCard);
    }
}
