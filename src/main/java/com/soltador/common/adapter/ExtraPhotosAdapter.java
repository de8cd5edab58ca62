/*
 * Array adapter that shows one photo card per ReportPicture and reports taps on parts of the card
 * to three optional listeners. getView reuses a row's ViewHolder or inflates photo_card_item and
 * creates one. It then picks one of two states: a scaled image with a delete button, or a
 * placeholder frame with a select-photo label. Each listener field is read when a tap happens, not
 * when the row is bound, so a listener set later still affects rows already on screen. Listeners
 * receive a null AdapterView, the tapped view, the position and the item id.
 */
package com.soltador.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;
import com.soltador.objects.ReportPicture;
import com.soltador.utilities.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class ExtraPhotosAdapter extends ArrayAdapter<ReportPicture> {
    /**
     * The constructor replaces this with the caller's list itself, not a copy, so getItem and
     * getCount reflect changes the caller makes to that list.
     */
    private List<ReportPicture> photos = new ArrayList<>();
    private OnPhotoClickedListener mOnPhotoClickedListener;
    private OnTextClickedListener mOnTextClickedListener;
    private OnButtonClickedListener mOnButtonClickedListener;

    public ExtraPhotosAdapter(Context context, List<ReportPicture> objects) {
        super(context, R.layout.photo_card_item, objects);
        photos = objects;
    }

    @Override
    public ReportPicture getItem(int position) {
        return photos.get(position);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ReportPicture item = getItem(position);
        // ArrayAdapter's getItemId returns the position, so id equals position here.
        final long id = getItemId(position);
        ViewHolder holder;
        // Inflated rows keep their ViewHolder in the tag, so reused rows skip the findViewById
        // calls.
        if(v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.photo_card_item, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        Bitmap bitmap = null;

        // A stored thumbnail is used first. Otherwise a non-empty photoData is turned into a full
        // path, and the image is read and scaled synchronously inside getView. A null item, or one
        // with neither, leaves bitmap null and shows the placeholder.
        if(item != null) {
            if(item.getThumbnail() != null) {
                bitmap = ImageHelper.scaleBitmap(item.getThumbnail(), ImageHelper.getThumbnailSize());
            } else if(!TextUtils.isEmpty(item.getPhotoData())) {
                bitmap = ImageHelper.scaleBitmap(ImageHelper.readBitmap(ImageHelper.generateFullPath(v.getContext(), item.getPhotoData())), ImageHelper.getThumbnailSize());
            }
        }

        // Each branch sets every view's image, visibility and listener, so a recycled row never
        // keeps the state of the item it showed before.
        if(bitmap != null) {
            holder.reportPhoto.setImageBitmap(bitmap);
            holder.reportPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnPhotoClickedListener != null) {
                        mOnPhotoClickedListener.onPhotoClicked(null, v, position, id);
                    }
                }
            });
            // The progress bar is hidden in both states, and nothing in this adapter shows it.
            holder.selectPhotoButton.setVisibility(View.GONE);
            holder.selectPhotoButton.setOnClickListener(null);
            holder.progressBar.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnButtonClickedListener != null) {
                        mOnButtonClickedListener.onButtonClicked(null, v, position, id);
                    }
                }
            });
        } else {
            holder.reportPhoto.setImageBitmap(null);
            holder.reportPhoto.setImageResource(R.drawable.photo_frame);
            // Tapping the empty frame still reaches the photo listener, as in the filled state.
            holder.reportPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnPhotoClickedListener != null) {
                        mOnPhotoClickedListener.onPhotoClicked(null, v, position, id);
                    }
                }
            });

            holder.selectPhotoButton.setVisibility(View.VISIBLE);
            // Only in the empty state does the select label forward taps, and they go to the text
            // listener.
            holder.selectPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnTextClickedListener != null) {
                        mOnTextClickedListener.onTextClicked(null, v, position, id);
                    }
                }
            });

            holder.progressBar.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(null);
        }

        return v;
    }

    public void setOnPhotoClickedListener(OnPhotoClickedListener listener) {
        mOnPhotoClickedListener = listener;

    }

    public void setOnTextClickedListener(OnTextClickedListener listener) {
        mOnTextClickedListener = listener;
    }

    /**
     * The delete button in the filled state calls this listener; with null, delete taps do
     * nothing.
     */
    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        mOnButtonClickedListener = listener;
    }

    /**
     * Holds the four card views, looked up once per inflated row. The select label and delete
     * button get the medium font here, so recycled rows keep it.
     */
    private static class ViewHolder {
        ButtonFlat deleteButton;
        ImageView reportPhoto;
        TextView selectPhotoButton;
        ProgressBar progressBar;

        public ViewHolder(View v) {
            selectPhotoButton = (TextView)v.findViewById(R.id.select_photo_button);
            FontHelper.setFont(v.getContext(), selectPhotoButton, FontHelper.FontStyle.MEDIUM);
            reportPhoto = (ImageView)v.findViewById(R.id.machine_photo);
            progressBar = (ProgressBar)v.findViewById(R.id.photo_progressbar);
            deleteButton = (ButtonFlat)v.findViewById(R.id.delete_button);
            FontHelper.setFont(v.getContext(), deleteButton, FontHelper.FontStyle.MEDIUM);
        }
    }

    public interface OnPhotoClickedListener {
        void onPhotoClicked(AdapterView<?> adapterView, View view, int i, long l);
    }

    public interface OnTextClickedListener {
        void onTextClicked(AdapterView<?> adapterView, View view, int i, long l);
    }

    public interface OnButtonClickedListener {
        void onButtonClicked(AdapterView<?> adapterView, View view, int i, long l);
    }
}
