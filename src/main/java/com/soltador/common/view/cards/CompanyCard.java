/*
 * Fragment card for entering a company name and choosing or removing a logo photo. Taps on the
 * card, the logo, the select button and the delete button, plus finished edits of the name field,
 * are forwarded to the listener given to setListener. setCompanyName, setPhoto and removePhoto let
 * the host push state back in; they touch views found in onViewCreated, so the view must exist
 * first. Names are trimmed and compared with mCompanyName before anything happens, so repeated
 * values cause no work. FocusListener tracks the name field's focus and reports only changes
 * through onFocusChanged, using the shared mHasFocus flag.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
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

public class CompanyCard extends FontHandlingFragment {

    public static final String TAG = CompanyCard.class.getSimpleName();

    /**
     * Last focus state sent to the listener. It lives in the outer class, so every FocusListener
     * instance compares against the same value.
     */
    private boolean mHasFocus;

    private String mCompanyName;
    /**
     * Holds the string last passed to setPhoto. It is cleared to null by removePhoto and returned
     * by getFullPath.
     */
    private String photoData;

    private ImageView mPhoto;
    private TextView mSelectPhotoButton;
    private AutoUnfocusableEditText mCompanyNameInput;

    private ButtonFlat mDeleteButton;

    public interface OnCompanyCardChangedListener {
        void onAddPhoto();
        void onDeletePhoto();
        void onCompanyNameChanged(String companyName);
        void onCardClicked(CompanyCard card);
        void onFocusChanged(boolean hasFocus);
    }

    private OnCompanyCardChangedListener mOnCompanyCardChangedListener;

    public void setListener(OnCompanyCardChangedListener mOnCompanyCardChangedListener) {
        this.mOnCompanyCardChangedListener = mOnCompanyCardChangedListener;
    }

    public static CompanyCard newInstance() {
        Bundle bundle = new Bundle();
        CompanyCard card = new CompanyCard();
        card.setArguments(bundle);
        return card;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.company_card, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCompanyCardChangedListener != null) {
                    mOnCompanyCardChangedListener.onCardClicked(CompanyCard.this);
                }
            }
        });

        // Company name
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

        mCompanyNameInput = (AutoUnfocusableEditText) setFont(view.findViewById(R.id.name), FontHelper.FontStyle.MEDIUM);
        // Calls super first so the focus state is reported before a lost focus commits the trimmed
        // name.
        mCompanyNameInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    String companyName = mCompanyNameInput.getText().toString().trim();
                    updateCompanyName(companyName);
                }
            }
        });

        // Returning false leaves the Done action unconsumed, so the editor's default handling
        // still runs after the name is committed.
        mCompanyNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String companyName = mCompanyNameInput.getText().toString().trim();
                    updateCompanyName(companyName);
                }
                return false;
            }
        });


        mPhoto = (ImageView) view.findViewById(R.id.logo);
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCompanyCardChangedListener != null) {
                    mOnCompanyCardChangedListener.onAddPhoto();
                }
            }
        });

        // Both the button and its inner TextView get a delete listener, so a tap on either one
        // sends onDeletePhoto.
        mDeleteButton = (ButtonFlat) view.findViewById(R.id.delete);
        mDeleteButton.setRippleSpeed(30);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCompanyCardChangedListener != null) {
                    mOnCompanyCardChangedListener.onDeletePhoto();
                }
            }
        });
        mDeleteButton.getTextView().setTextSize(16);
        setFont(mDeleteButton, FontHelper.FontStyle.LIGHT);
        mDeleteButton.getTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCompanyCardChangedListener != null) {
                    mOnCompanyCardChangedListener.onDeletePhoto();
                }
            }
        });

        mSelectPhotoButton = (TextView) view.findViewById(R.id.logo_button);
        mSelectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCompanyCardChangedListener != null) {
                    mOnCompanyCardChangedListener.onAddPhoto();
                }
            }
        });
    }

    /**
     * Holds its own copy of the name field's focus and turns it into onFocusChanged calls only
     * when it differs from mHasFocus.
     */
    public class FocusListener implements View.OnFocusChangeListener {

        protected boolean mNameHasFocus = false;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // mNameHasFocus follows the name field's focus, so leaving the field sends
            // onFocusChanged(false).
            if (v.getId() == R.id.name) {
                mNameHasFocus = hasFocus;
            }

            // mHasFocus guards both branches, so repeated focus events with the same state send no
            // duplicate callbacks.
            if (mNameHasFocus) {
                if (mOnCompanyCardChangedListener != null && !mHasFocus) {
                    mHasFocus = true;
                    mOnCompanyCardChangedListener.onFocusChanged(mHasFocus);
                }
            } else {
                if (mOnCompanyCardChangedListener != null && mHasFocus) {
                    mHasFocus = false;
                    mOnCompanyCardChangedListener.onFocusChanged(mHasFocus);
                }
            }
        }
    };

    /**
     * Compares against the stored name, so the first commit fires even for an empty string, since
     * "" does not equal the initial null. For example, typing "  Acme " commits "Acme", notifies
     * the listener and rewrites the field with the trimmed text. Committing "Acme" again does
     * nothing.
     */
    private void updateCompanyName(String companyName) {
        if (!companyName.equals(mCompanyName)) {
            mCompanyName = companyName;

            if (mOnCompanyCardChangedListener != null) {
                mOnCompanyCardChangedListener.onCompanyNameChanged(companyName);
            }

            mCompanyNameInput.setText(companyName);
        }
    }

    /**
     * Host-side setter: it trims and updates the field but does not notify the listener. Storing
     * the name means a later focus loss with the same text sends no onCompanyNameChanged echo. A
     * null argument fails at trim().
     */
    public void setCompanyName(String companyName) {
        companyName = companyName.trim();
        if (!companyName.equals(mCompanyName)) {
            mCompanyName = companyName;

            mCompanyNameInput.setText(mCompanyName);
        }
    }

    /**
     * Reads and scales the image on the calling thread to ImageHelper.getThumbnailSize(). It then
     * shows the delete button and hides the select button, the reverse of removePhoto.
     */
    public void setPhoto(String photoData) {
        Log.d(TAG, "setPhoto(" + photoData + ")");

        Bitmap photo;
        photo = ImageHelper.readBitmap(photoData);
        photo = ImageHelper.scaleBitmap(photo, ImageHelper.getThumbnailSize());

        this.photoData = photoData;
        mPhoto.setImageBitmap(photo);

        mDeleteButton.setVisibility(View.VISIBLE);

        mSelectPhotoButton.setVisibility(View.GONE);
    }

    public String getFullPath() {
        return photoData;
    }

    /**
     * Clears the bitmap, restores the empty frame drawable and swaps the buttons back, so
     * getFullPath returns null afterwards.
     */
    public void removePhoto() {
        Log.d(TAG, "removePhoto()");
        photoData = null;
        mPhoto.setImageBitmap(null);
        mPhoto.setImageResource(R.drawable.photo_frame);

        mDeleteButton.setVisibility(View.GONE);

        mSelectPhotoButton.setVisibility(View.VISIBLE);
    }
}
