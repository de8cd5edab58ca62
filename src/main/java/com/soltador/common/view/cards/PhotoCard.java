/*
 * Fragment card for a single photo with two states. When empty it shows a frame image and a select
 * button. When filled it shows a scaled thumbnail and a delete button. Taps on the image or the
 * select button ask the listener to add a photo, the delete button asks it to delete, and a tap on
 * the card body reports the card. None of these taps changes the state; the host calls setPhoto or
 * removePhoto, which keep the stored path and thumbnail in step with the views.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

public class PhotoCard extends FontHandlingFragment {

    public static final String TAG = PhotoCard.class.getSimpleName();

    public interface OnPhotoCardChangedInterface {

        void onAddPhoto();

        void onDeletePhoto();

        void onCardClicked(PhotoCard pictureCard);
    }

    /**
     * Null until setListener; each tap handler checks it and drops the event when unset.
     */
    private OnPhotoCardChangedInterface mOnPhotoCardChangedInterface;

    private TextView mSelectPhotoButton;

    private ImageView mPhoto;

    private ButtonFlat mDeleteButton;

    private Bitmap thumbnail;

    private String photoData;

    public void setListener(
            OnPhotoCardChangedInterface listener) {
        this.mOnPhotoCardChangedInterface = listener;
    }

    public static PhotoCard newInstance() {
        Bundle arguments = new Bundle();

        PhotoCard fragment = new PhotoCard();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.photo_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnPhotoCardChangedInterface) mOnPhotoCardChangedInterface.onCardClicked(PhotoCard.this);
            }
        });
        mPhoto = (ImageView) view.findViewById(R.id.machine_photo);
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

        // Fires onAddPhoto in both states, including when a photo is already shown.
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnPhotoCardChangedInterface)
                    mOnPhotoCardChangedInterface.onAddPhoto();
            }
        });
        mDeleteButton = (ButtonFlat) setFont(view.findViewById(R.id.delete_button), FontHelper.FontStyle.BOLD);
        mDeleteButton.setRippleSpeed(30.0f);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TestingPhoto3", "Deleting photo");
                if (null != mOnPhotoCardChangedInterface)
                    mOnPhotoCardChangedInterface.onDeletePhoto();
            }
        });
        mDeleteButton.getTextView().setTextSize(16.0f);
        setFont(mDeleteButton, FontHelper.FontStyle.LIGHT);
        mSelectPhotoButton = (TextView) setFont(view.findViewById(R.id.select_photo_button), FontHelper.FontStyle.BOLD);
        mSelectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnPhotoCardChangedInterface)
                    mOnPhotoCardChangedInterface.onAddPhoto();
            }
        });
    }

    /**
     * Needs the views from onViewCreated. A given thumbnail is rescaled to the thumbnail size.
     * When it is null, the image is read from path and scaled to the same size. Either way, the
     * stored thumbnail is the scaled bitmap, not the caller's.
     */
    public void setPhoto(String path, Bitmap thumbnail) {
        Log.d(TAG, "setPhoto(" + path + ", " + ((thumbnail != null) ? "thumbnail" : "null") + ")");
        Bitmap newImage;
        if(thumbnail != null) {
            Log.d("ImageQualityIssue", "thumbnail is not null"+path);
            newImage = ImageHelper.scaleBitmap(thumbnail, ImageHelper.getThumbnailSize());
        } else {
            Log.d("ImageQualityIssue", "thumbnail is null"+path);
            newImage =
                    ImageHelper.scaleBitmap(ImageHelper.readBitmap(path), ImageHelper.getThumbnailSize());
        }
        this.thumbnail = newImage;
        this.photoData = path;

        mPhoto.setImageBitmap(newImage);

        // Switches to the filled state; removePhoto does the reverse.
        mDeleteButton.setVisibility(View.VISIBLE);
        mSelectPhotoButton.setVisibility(View.GONE);
    }

    /**
     * The scaled bitmap from setPhoto, or null before any photo or after removePhoto.
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Path passed to setPhoto, null when no photo is set.
     */
    public String getFullPath() {
        return photoData;
    }

    public void removePhoto() {
        Log.d(TAG, "removePhoto()");
        // Stored data is cleared first so both getters report no photo; like setPhoto this needs
        // the views to exist.
        photoData = null;
        thumbnail = null;

        mPhoto.setImageBitmap(null);
        mPhoto.setImageResource(R.drawable.photo_frame);

        mDeleteButton.setVisibility(View.GONE);
        mSelectPhotoButton.setVisibility(View.VISIBLE);
    }

}
