/*
 * Fragment card showing a grid of report pictures through ExtraPhotosAdapter, with the count per
 * row taken from an integer resource. The card keeps one mPhotos list, which is passed to the
 * adapter; updateList refills that list and tells the adapter to redraw. Adapter events become
 * position-based callbacks. Tapping a photo or its text asks the listener to add a photo at that
 * position, tapping its button asks to delete it, and tapping the card body reports the card.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.soltador.common.R;
import com.soltador.common.adapter.ExtraPhotosAdapter;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AdapterTableView;
import com.soltador.objects.ReportPicture;

import java.util.ArrayList;
import java.util.List;

public class PhotosCard extends FontHandlingFragment {

    public static final String TAG = PhotosCard.class.getSimpleName();

    public interface OnPhotosCardChangedInterface {
        void onAddPhoto(int position);
        void onDeletePhoto(int position);
        void onCardClicked(PhotosCard photosCard);
    }

    private OnPhotosCardChangedInterface mOnPhotosCardChangedInterface;
    private AdapterTableView<ReportPicture> mPhotosGrid;

    private ExtraPhotosAdapter mExtraPhotosAdapter;

    /**
     * Passed to the adapter's constructor; updateList changes this instance in place instead of
     * assigning a new list.
     */
    private List<ReportPicture> mPhotos = new ArrayList<ReportPicture>();

    public void setListener(
            OnPhotosCardChangedInterface listener) {
        this.mOnPhotosCardChangedInterface = listener;
    }

    public static PhotosCard newInstance() {
        Bundle arguments = new Bundle();

        PhotosCard fragment = new PhotosCard();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.photos_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        mPhotosGrid = (AdapterTableView) view.findViewById(R.id.photos_grid);
        // Row width comes from resources, so it can differ by device configuration without code
        // changes.
        mPhotosGrid.setPhotosPerRow(getResources().getInteger(R.integer.extra_reports_per_row));

        mExtraPhotosAdapter = new ExtraPhotosAdapter(getActivity(), mPhotos);
        // Photo taps and text taps both map to onAddPhoto with the adapter's position, so the
        // listener cannot tell them apart.
        mExtraPhotosAdapter.setOnPhotoClickedListener(new ExtraPhotosAdapter.OnPhotoClickedListener() {
            @Override
            public void onPhotoClicked(AdapterView<?> adapterView, View view, int position, long l) {
                if (null != mOnPhotosCardChangedInterface) {
                    mOnPhotosCardChangedInterface.onAddPhoto(position);
                }
            }
        });
        mExtraPhotosAdapter.setOnButtonClickedListener(new ExtraPhotosAdapter.OnButtonClickedListener() {
            @Override
            public void onButtonClicked(AdapterView<?> adapterView, View view, int position, long l) {
                if (null != mOnPhotosCardChangedInterface) {
                    mOnPhotosCardChangedInterface.onDeletePhoto(position);
                }
            }
        });

        mExtraPhotosAdapter.setOnTextClickedListener(new ExtraPhotosAdapter.OnTextClickedListener() {
            @Override
            public void onTextClicked(AdapterView<?> adapterView, View view, int position, long l) {
                if (null != mOnPhotosCardChangedInterface) {
                    mOnPhotosCardChangedInterface.onAddPhoto(position);
                }
            }
        });

        mPhotosGrid.setAdapter(mExtraPhotosAdapter);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnPhotosCardChangedInterface) mOnPhotosCardChangedInterface.onCardClicked(PhotosCard.this);
            }
        });
    }

    /**
     * Call only after onViewCreated, since the adapter is created there. Old contents are replaced
     * by a copy of reportPictures, and an empty list clears the grid.
     */
    public void updateList(List<ReportPicture> reportPictures) {
        mPhotos.clear();
        mPhotos.addAll(reportPictures);
        mExtraPhotosAdapter.notifyDataSetChanged();
    }

}
