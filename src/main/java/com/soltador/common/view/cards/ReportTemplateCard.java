/*
 * Fragment card that edits a report's company name, operator name and photo, and passes user
 * actions to one OnReportTemplateCardChangedListener set through setListener. Text in either name
 * field is trimmed and committed when the field loses focus or the keyboard's Done action fires; a
 * commit notifies only when the trimmed text differs from the stored name. The host pushes values
 * in through setCompanyName, setOperatorName and setPhoto, which update the views without
 * notifying and need onViewCreated to have run first. Photo and delete taps are only forwarded,
 * and the shown photo changes only through setPhoto.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AutoUnfocusableEditText;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

public class ReportTemplateCard extends FontHandlingFragment {
    public static final String TAG = ReportTemplateCard.class.getSimpleName();

    /**
     * True while the card has reported gained focus. It lives on the fragment, so both fields'
     * FocusListener instances share it, and onFocusChanged never gets the same value twice in a
     * row.
     */
    private boolean mHasFocus;
    private AutoUnfocusableEditText mCompanyNameInput;
    private AutoUnfocusableEditText mOperatorNameInput;
    private ImageView mPhoto;
    private ButtonFlat mDeleteButton;
    private TextView mSelectPhotoButton;
    /**
     * Last committed or set values, compared on each commit or set call to skip unchanged text.
     * Both are null until the first call.
     */
    private String mCompanyName;
    private String mOperatorName;
    /**
     * Name of the photo last shown by setPhoto; it is cleared when setPhoto gets null.
     */
    private String photoData;

    /**
     * May stay null. Every callback site checks it first, so without a listener the card still
     * works but reports nothing.
     */
    private OnReportTemplateCardChangedListener mOnReportTemplateCardChangedListener;

    /**
     * Name callbacks receive trimmed text. onAddPhoto and onDeletePhoto carry nothing, and the
     * card's image changes only when the host calls setPhoto.
     */
    public interface OnReportTemplateCardChangedListener {
        void onCardClicked(ReportTemplateCard card);

        void onFocusChanged(boolean gainedFocus);

        void onCompanyNameChanged(String companyName);

        void onOperatorNameChanged(String operatorName);

        void onAddPhoto();

        void onDeletePhoto();
    }

    public void setListener(OnReportTemplateCardChangedListener onReportTemplateCardChangedListener) {
        mOnReportTemplateCardChangedListener = onReportTemplateCardChangedListener;
    }

    public static ReportTemplateCard newInstance() {
        Bundle args = new Bundle();
        ReportTemplateCard fragment = new ReportTemplateCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_template_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A tap on the card background passes the card itself to the listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onCardClicked(ReportTemplateCard.this);
                }
            }
        });
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

        mCompanyNameInput = (AutoUnfocusableEditText) setFont(view.findViewById(R.id.company_name), FontHelper.FontStyle.MEDIUM);
        // The name is committed when the field loses focus, after FocusListener has reported the
        // focus change.
        mCompanyNameInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    String name = mCompanyNameInput.getText().toString().trim();
                    updateCompanyName(name);
                }
            }
        });
        // Done commits without waiting for focus loss. Returning false leaves the default Done
        // handling to the framework, so a later focus loss may commit the same text again, which
        // updateCompanyName drops as unchanged.
        mCompanyNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = mCompanyNameInput.getText().toString().trim();
                    updateCompanyName(name);
                }
                return false;
            }
        });

        mOperatorNameInput = (AutoUnfocusableEditText) setFont(view.findViewById(R.id.operator_name), FontHelper.FontStyle.MEDIUM);
        // Same rule as the company field: the operator name is committed on focus loss.
        mOperatorNameInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    String name = mOperatorNameInput.getText().toString().trim();
                    updateOperatorName(name);
                }
            }
        });
        mOperatorNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = mOperatorNameInput.getText().toString().trim();
                    updateOperatorName(name);
                }
                return false;
            }
        });

        mPhoto = (ImageView) view.findViewById(R.id.machine_photo);
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onAddPhoto();
                }
            }
        });
        // Delete is wired on both the flat button and its inner text view, so a tap landing on
        // either reports onDeletePhoto.
        mDeleteButton = (ButtonFlat) setFont(view.findViewById(R.id.delete_button), FontHelper.FontStyle.LIGHT);
        mDeleteButton.setRippleSpeed(30);
        mDeleteButton.getTextView().setTextSize(16);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onDeletePhoto();
                }
            }
        });
        mDeleteButton.getTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onDeletePhoto();
                }
            }
        });
        // This button and the photo image both report onAddPhoto. setPhoto decides whether this
        // button or the delete button is visible.
        mSelectPhotoButton = (TextView) setFont(view.findViewById(R.id.select_photo_button), FontHelper.FontStyle.BOLD);
        mSelectPhotoButton.setText(R.string.SettingsTitleCompanyLogoKey);
        mSelectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onAddPhoto();
                }
            }
        });
    }


    /**
     * The comparison is against the stored name, so the first commit after a null stored name
     * always notifies, even for an empty string. Example: stored "Alpha" and field " Alpha " trim
     * to "Alpha", which is equal, so nothing happens and the spaces stay in the field. Field "Beta
     * " commits "Beta", notifies, and rewrites the field without the space.
     */
    private void updateCompanyName(String companyName) {
        Log.d(TAG, "updateCompanyName(" + companyName + ")");
        if (!companyName.equals(mCompanyName)) {
            mCompanyName = companyName;
            if (mOnReportTemplateCardChangedListener != null) {
                mOnReportTemplateCardChangedListener.onCompanyNameChanged(mCompanyName);
            }
            mCompanyNameInput.setText(companyName);
        }
    }

    private void updateOperatorName(String operatorName) {
        Log.d(TAG, "updateOperatorName(" + operatorName + ")");
        if (!operatorName.equals(mOperatorName)) {
            mOperatorName = operatorName;
            if (mOnReportTemplateCardChangedListener != null) {
                mOnReportTemplateCardChangedListener.onOperatorNameChanged(mOperatorName);
            }
            mOperatorNameInput.setText(operatorName);
        }
    }

    /**
     * Raises onFocusChanged(true) once when either field is flagged, and false once when neither
     * is. Each flag follows its field's focus.
     */
    public class FocusListener implements View.OnFocusChangeListener {
        /**
         * Each field gets its own FocusListener instance, so each instance only ever updates the
         * flag whose id matches its field, and the other flag stays false. The outer mHasFocus is
         * what links the two.
         */
        protected boolean mCompanyNameHasFocus = false;
        protected boolean mOperatorNameHasFocus = false;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // A view with neither id leaves both flags unchanged but still re-runs the report
            // check below.
            if (v.getId() == R.id.company_name) {
                mCompanyNameHasFocus = hasFocus;
            } else if (v.getId() == R.id.operator_name) {
                mOperatorNameHasFocus = hasFocus;
            }
            if (mCompanyNameHasFocus || mOperatorNameHasFocus) {
                // mHasFocus changes only when a listener is set, so focus changes that happen with
                // no listener are not remembered.
                if (mOnReportTemplateCardChangedListener != null && !mHasFocus) {
                    mHasFocus = true;
                    mOnReportTemplateCardChangedListener.onFocusChanged(mHasFocus);
                }
            } else {
                if (mOnReportTemplateCardChangedListener != null && mHasFocus) {
                    mHasFocus = false;
                    mOnReportTemplateCardChangedListener.onFocusChanged(mHasFocus);
                }
            }
        }
    }


    /**
     * Host-side setter. It trims the value and skips it when it equals the stored name
     * (TextUtils.equals treats two nulls as equal). It updates the stored value and the field
     * without calling onCompanyNameChanged. Null is stored as null, whereas a user commit stores
     * at least an empty string. It uses mCompanyNameInput, so the view must already exist.
     */
    public void setCompanyName(String companyName) {
        Log.d(TAG, "setCompanyName(" + companyName + ")");
        if (companyName != null) {
            companyName = companyName.trim();
        }
        if (!TextUtils.equals(companyName, mCompanyName)) {
            mCompanyName = companyName;
            mCompanyNameInput.setText(companyName);
        }
    }

    /**
     * Same rules as setCompanyName, applied to the operator name.
     */
    public void setOperatorName(String operatorName) {
        Log.d(TAG, "setOperatorName(" + operatorName + ")");
        if (operatorName != null) {
            operatorName = operatorName.trim();
        }
        if (!TextUtils.equals(operatorName, mOperatorName)) {
            mOperatorName = operatorName;
            mOperatorNameInput.setText(operatorName);
        }
    }

    /**
     * A non-empty name loads the file through ImageHelper, scales it to thumbnail size and swaps
     * the select button for the delete button. Null restores the photo_frame placeholder and swaps
     * the buttons back. An empty string matches neither branch and leaves the card unchanged.
     */
    public void setPhoto(String photoName) {
        Log.d(TAG, "setPhoto(" + photoName + ")");
        if (!TextUtils.isEmpty(photoName)) {
            Bitmap bitmap = ImageHelper.readBitmap(photoName);
            bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getThumbnailSize());

            photoData = photoName;
            mPhoto.setImageBitmap(bitmap);
            mDeleteButton.setVisibility(View.VISIBLE);
            mSelectPhotoButton.setVisibility(View.GONE);
        } else if (photoName == null) {
            photoData = null;
            mPhoto.setImageBitmap(null);
            mPhoto.setImageResource(R.drawable.photo_frame);
            mDeleteButton.setVisibility(View.GONE);
            mSelectPhotoButton.setVisibility(View.VISIBLE);
        }
    }

}
