/*
 * Backs a screen for editing one report of type T. The report and machine data come from loaders
 * that the subclass runs. The screen builds five cards: report data, notes, machine photo, extra
 * photos and signature. The card listeners write each edit into mReport, and unless a signature
 * was captured in this session they also clear the existing signature. Photo removals are shown
 * with an undo snackbar and only delete the file once it hides. The done button reads the cards
 * into ContentValues, compares the extra photos with originalListOfPhotos, passes everything to
 * updateReport and finishes the host activity with RESULT_OK.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.cards.NotesCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.PhotosCard;
import com.soltador.common.view.cards.ReportDataCard;
import com.soltador.common.view.cards.SignatureCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.CommonReport;
import com.soltador.objects.ReportPicture;
import com.soltador.utilities.ImageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply the loaders and the persistence through runQueryLoader and updateReport. The
 * host activity must implement IFragmentListener, because the card listeners cast getActivity() to
 * it.
 */
public abstract class CommonEditReportFragment<T extends CommonReport> extends CardFragment<T> implements View.OnClickListener
{

    public static final String TAG = CommonEditReportFragment.class.getSimpleName();

    /**
     * Both loader ids are started from onCreate with the fragment arguments, only when the report
     * id argument is present.
     */
    protected static final int MACHINE_ID_LOADER = 3422;

    protected static final int REPORT_ID_LOADER = 3423;

    /**
     * Argument key whose value is read with getLong as the id of the report to edit.
     */
    protected static final String ARG_REPORT_ID = "ARG_REPORT_ID";

    /**
     * Stays -1 when no report id argument was given, and that -1 is then what updateReport
     * receives.
     */
    private long mReportId = -1;

    /**
     * Reassigned from mReportId in every lifecycle step; it is only read for logging and for the
     * SignatureCard.newInstance call in onStart.
     */
    private long tempReportID;

    /**
     * Assigned only in updateCards; the listeners, setters and performDoneAction all dereference
     * it, so they depend on updateCards having run first.
     */
    private T mReport;

    /**
     * Becomes true only in setSignatureData. Once true, later content edits keep the signature,
     * and updateSignatureCard marks the card as signed.
     */
    private boolean mNewSignature;

    /**
     * Holds the latest undo snackbar so its undo click can detach the hide listener before the
     * file would be deleted.
     */
    private MySnackbar mUndoDeleteSnackbar;

    /**
     * List of photos that were in the original DB
     */
    protected List<ReportPicture> originalListOfPhotos;

    /**
     * The photo callbacks use the IPhotoRequester methods and the signature card click uses
     * onSignatureRequest, all through getActivity().
     */
    public interface IFragmentListener extends IPhotoRequester
    {
        public void onSignatureRequest();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The global id is written even when the argument is missing, so GlobalValues.tempReportID
        // is -1 in that case; addCards reads this global for ReportDataCard.
        if ((getArguments() != null) && getArguments().containsKey(ARG_REPORT_ID)) {
            mReportId = getArguments().getLong(ARG_REPORT_ID);
            Log.d(TAG, "onCreate: mReportId "+mReportId);
            tempReportID=mReportId;

            // The report loader is started before the machine loader, and both get the same
            // arguments bundle.
            runQueryLoader(REPORT_ID_LOADER, getArguments());

            runQueryLoader(MACHINE_ID_LOADER, getArguments());
        }
        GlobalValues.tempReportID=mReportId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tempReportID=mReportId;
        Log.d(TAG, "onCreateView: tempReportID "+tempReportID);
        return inflater.inflate(R.layout.fragment_edit_report, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tempReportID=mReportId;
        Log.d(TAG, "onViewCreated: tempReportID "+tempReportID);
        setFont(getActivity(), view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        // setFont returns the view it styled, which is cast so the ripple speed and text size can
        // be set; the fragment itself handles the click in onClick.
        ButtonRectangle doneButton = (ButtonRectangle) setFont(getActivity(), view.findViewById(R.id.done_button), FontHelper.FontStyle.LIGHT);
        doneButton.setRippleSpeed(60);
        doneButton.getTextView().setTextSize(20f);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        // Listeners are attached on every start, and any card that getCard cannot find is skipped.
        super.onStart();
        tempReportID=mReportId;
        Log.d(TAG, "onStart: tempReportID "+tempReportID);
        SignatureCard.newInstance(tempReportID);
        ReportDataCard reportDataCard = (ReportDataCard) getCard(ReportDataCard.class);


        if (reportDataCard != null) {
            // Sets the listener for the report data card changes
            reportDataCard.setListener(new ReportDataCard.OnReportDataCardChangedListener() {

                @Override
                public void onReportNameChanged(String newName) {
                    // Editing the name of a report loaded with a signature clears its signature
                    // date and file, so the card shows it unsigned; after a fresh signature in
                    // this session the signature is kept.
                    mReport.setName(newName);

                    // Only initialize the signature date to null if
                    // a new signature hasn't been taken
                    if (!mNewSignature) {
                        mReport.setSignatureDate(null);
                        mReport.setSignatureFile(null);

                        updateSignatureCard(mReport);
                    }
                }

                @Override
                public void onCompanyNameChanged(String newCompany) {
                    mReport.getCompany().setCompany(newCompany);

                    // Only initialize the signature date to null if
                    // a new signature hasn't been taken
                    if (!mNewSignature) {
                        mReport.setSignatureDate(null);
                        mReport.setSignatureFile(null);

                        updateSignatureCard(mReport);
                    }
                }

                @Override
                public void onOperatorNameChanged(String newOperator) {
                    mReport.getCompany().setOperator(newOperator);

                    // Only initialize the signature date to null if
                    // a new signature hasn't been taken
                    if (!mNewSignature) {
                        mReport.setSignatureDate(null);
                        mReport.setSignatureFile(null);

                        updateSignatureCard(mReport);
                    }
                }

                @Override
                public void onMachineIDNeedsToBeUpdated(boolean isNeedsToBeUpdated, String mid) {
                    com.soltador.utilities.Log.d(TAG, "onMachineIDNeedsToBeUpdated: isNeedsToBeUpdated "+isNeedsToBeUpdated);
                    if (isNeedsToBeUpdated) {
                        com.soltador.utilities.Log.d(TAG, "onMachineIDNeedsToBeUpdated: mid "+mid);
                        mReport.getMachine().setMachineId(mid);
                    }
                }

                @Override
                public void onCardClicked(ReportDataCard fragment) {
                    // Does nothing
                }

            });
        }
        NotesCard notesCard = (NotesCard) getCard(NotesCard.class);


        if (notesCard != null) {
            notesCard.setListener(new NotesCard.OnNotesCardChangedListener() {

                @Override
                public void onNotesChanged(String newNotes) {
                    mReport.setNotes(newNotes);

                    // Only initialize the signature date to null if
                    // a new signature hasn't been taken
                    if (!mNewSignature) {
                        mReport.setSignatureDate(null);
                        mReport.setSignatureFile(null);

                        updateSignatureCard(mReport);
                    }
                }

                @Override
                public void onCardClicked(NotesCard fragment) {
                    // Does nothing
                }

            });
        }
        PhotoCard photoCard = (PhotoCard) getCard(PhotoCard.class);

        if (photoCard != null) {
            photoCard.setListener(new PhotoCard.OnPhotoCardChangedInterface() {

                @Override
                public void onAddPhoto() {
                    ((IPhotoRequester) getActivity()).onPhotoRequest();
                }

                @Override
                public void onDeletePhoto() {
                    deletePhoto();
                }

                @Override
                public void onCardClicked(PhotoCard fragment) {
                    // Does nothing
                }

            });
        }
        PhotosCard c = (PhotosCard) getCard(PhotosCard.class);

        if (c != null) {
            c.setListener(new PhotosCard.OnPhotosCardChangedInterface() {

                @Override
                public void onAddPhoto(int index) {
                    ((IPhotoRequester) getActivity()).onPhotosRequest(index);
                }

                @Override
                public void onDeletePhoto(int index) {
                    deleteExtraPhoto(index);
                }

                @Override
                public void onCardClicked(PhotosCard fragment) {
                    // Does nothing
                }

            });
        }

        SignatureCard signatureCard = (SignatureCard) getCard(SignatureCard.class);

        if (signatureCard != null) {
            signatureCard.setListener(new SignatureCard.OnSignatureCardChangedListener() {

                @Override
                public void onCardClicked(SignatureCard fragment) {
                    ((IFragmentListener) getActivity()).onSignatureRequest();
                }

            });
        }
    }

    @Override
    protected void addCards() {
        Log.d(TAG, "addCards: tempReportID "+tempReportID);
        Log.d(TAG,"addCards: mReportId "+mReportId);
        tempReportID=mReportId;
        Log.d(TAG, "addCards: Global tempReportID" + GlobalValues.tempReportID);

        addCardFragments(
                ReportDataCard.newInstance(GlobalValues.tempReportID),
                NotesCard.newInstance(),
                PhotoCard.newInstance(),
                PhotosCard.newInstance(),
                SignatureCard.newInstance(mReportId));
    }

    @Override
    protected void updateCards(T object) {
        mReport = (T) object;

        updateReportDataCard(mReport);

        updateNotesCard(mReport);

        updatePhotoCard(mReport);

        updatePhotosCard(mReport);

        updateSignatureCard(mReport);

    }

    /**
     * Runs the loader with the given id
     *
     * @param loaderId
     *            the id of the loader to run
     *
     * @param args
     *            the arguments to send to the loader
     */
    protected abstract void runQueryLoader(int loaderId, Bundle args);

    @Override
    public void onClick(View v) {
        com.soltador.utilities.Log.v(TAG, "onClick()");

        if (v.getId() == R.id.done_button) {
            performDoneAction();
        }
    }

    /**
     * Clears the machine photo in memory only and offers an undo. The file on disk is deleted when
     * the snackbar hides, and undo prevents that by removing the hide listener first.
     */
    private void deletePhoto() {
        File file = null;

        if (!TextUtils.isEmpty(mReport.getMachine().getPhotoData())) {
            String fullPath = ImageHelper.generateFullPath(getActivity(), mReport.getMachine().getPhotoData());
            file = new File(fullPath);
        }

        // Save old values in case of undo
        final String oldPhotoData = mReport.getMachine().getPhotoData();
        final Bitmap oldThumbnail = mReport.getMachine().getThumbnail();
        mReport.getMachine().setPhotoData(null);
        mReport.getMachine().setThumbnail(null);

        // Only initialize the signature date to null if
        // a new signature hasn't been taken
        if (!mNewSignature) {
            SignatureCard signatureCard = (SignatureCard) getCard(SignatureCard.class);

            if (signatureCard != null) {
                // Only the card's display is cleared here, while mReport keeps its signature
                // fields. performDoneAction reads the signature from the card, so the report is
                // saved unsigned.
                signatureCard.setSignature(null, null);
            }
        }

        mUndoDeleteSnackbar = new MySnackbar(getActivity(), getResources().getString(R.string.ImageRemovedKey), getResources().getString(R.string.UndoKey), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On undo, remove on hide listener
                if (isAdded()) {
                    mUndoDeleteSnackbar.setOnhideListener(null);

                    mReport.getMachine().setPhotoData(oldPhotoData);
                    mReport.getMachine().setThumbnail(oldThumbnail);

                    updatePhotoCard(mReport);
                }
            }

        });

        // The possibly null file is copied into a final local so the anonymous hide listener can
        // capture it.
        final File capturedFile = file;
        mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {

            @Override
            public void onHide() {
                // On hide, delete the old file
                if (isAdded()) {
                    if (capturedFile != null && !capturedFile.delete()) {
                        com.soltador.utilities.Log.w(TAG, "Unable to delete " + mReport.getMachine().getPhotoData());
                    }
                }
            }

        });
        // The snackbar can only be dismissed through its own controls, and the screen behind it is
        // not dimmed.
        mUndoDeleteSnackbar.setCanceledOnTouchOutside(false);
        mUndoDeleteSnackbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mUndoDeleteSnackbar.show();
        // With photoData now null, updatePhotoCard calls removePhoto on the card.
        updatePhotoCard(mReport);
    }

    /**
     * An index at or beyond the list size is ignored. The removed slot is refilled with null so
     * the list size and the other indexes stay the same. For example, [A, B, C] with index 1
     * becomes [A, null, C], and undo puts B back at 1.
     */
    private void deleteExtraPhoto(final int index) {
        if (index < mReport.getExtraPhotos().size()) {
            final ReportPicture pic = (ReportPicture) mReport.getExtraPhotos().remove(index);

            // Keep an empty slot at the removed position
            mReport.getExtraPhotos().add(index, null);

            File file = null;

            if (!TextUtils.isEmpty(pic.getPhotoData())) {
                String fullPath = ImageHelper.generateFullPath(getActivity(), pic.getPhotoData());
                file = new File(fullPath);
            }

            mUndoDeleteSnackbar = new MySnackbar(getActivity(), getResources().getString(R.string.ImageRemovedKey), getResources().getString(R.string.UndoKey), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // On undo, remove on hide listener
                    if (isAdded()) {
                        mUndoDeleteSnackbar.setOnhideListener(null);

                        mReport.getExtraPhotos().set(index, pic);

                        updatePhotosCard(mReport);
                    }
                }

            });

            // Copied into a final local for capture by the hide listener, like the machine photo
            // case.
            final File capturedFile = file;
            mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {

                @Override
                public void onHide() {
                    // On hide, delete the old file
                    if (isAdded()) {
                        // The file is removed from disk only when the snackbar hides without undo.
                        // If the delete fails, the slot stays empty and the list keeps its size.
                        if ((capturedFile != null) && !capturedFile.delete()) {
                            mReport.getExtraPhotos().set(index, null);
                            com.soltador.utilities.Log.w(TAG, "Unable to delete " + pic.getPhotoData());
                        }
                    }
                }

            });
            // The card is refreshed to show the empty slot before the snackbar appears.
            updatePhotosCard(mReport);
            mUndoDeleteSnackbar.show();
        }
    }

    public void setSignatureData(Date date, String filename) {
        // A null date or an empty filename is ignored. A date whose millisecond value equals the
        // current signature date is also ignored: a stored date of 1000 ms and a new date of 1000
        // ms change nothing and leave mNewSignature as it was.
        if ((date != null) && !TextUtils.isEmpty(filename)) {
            if ((mReport.getSignatureDate() == null) || (date.getTime() != mReport.getSignatureDate().getTime())) {
                mReport.setSignatureFile(filename);
                mReport.setSignatureDate(date);

                mNewSignature = true;

                updateSignatureCard(mReport);
            }
        }
    }

    /**
     * Replaces the machine photo without touching the signature state or mNewSignature.
     */
    public void setMachinePhoto(String photoData, Bitmap thumb) {
        mReport.getMachine().setPhotoData(photoData);
        mReport.getMachine().setThumbnail(thumb);

        updatePhotoCard(mReport);
    }

    public void setExtraReportPhoto(int index, String photoData, Bitmap thumb) {

        // List.set needs index to be below the current size of the extra photo list, otherwise it
        // throws. Two separate ReportPicture objects are made: one for the report and one mirrored
        // into the application's ongoing measurement when one exists.
        mReport.getExtraPhotos().set(index, new ReportPicture(thumb, photoData, index));
        if (((TksaApplication) getActivity().getApplication()).getOngoingMeasurement() != null) {
            ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos()
                    .set(index, new ReportPicture(thumb, photoData, index));
        }

        updatePhotosCard(mReport);
    }

    /**
     * Copies the report name, company and operator into the report data card when it is present.
     */
    protected void updateReportDataCard(CommonReport report) {
        ReportDataCard reportDataCard = (ReportDataCard) getCard(ReportDataCard.class);

        if (reportDataCard != null) {
            reportDataCard.setReportName(report.getName());
            reportDataCard.setCompanyName(report.getCompany().getCompany());
            reportDataCard.setOperatorName(report.getCompany().getOperator());
        }
    }

    protected void updateNotesCard(CommonReport report) {
        NotesCard notesCard = (NotesCard) getCard(NotesCard.class);

        if (notesCard != null) {
            notesCard.setNotes(report.getNotes());
        }
    }

    protected void updatePhotoCard(CommonReport report) {
        PhotoCard photoCard = (PhotoCard) getCard(PhotoCard.class);

        if (photoCard != null) {
            // The thumbnail is read from disk and scaled instead of using the machine's in-memory
            // bitmap. If the path is set but the file does not exist, the card is left unchanged;
            // an empty path clears it.
            if (!TextUtils.isEmpty(report.getMachine().getPhotoData())) {
                String fullPath = ImageHelper.generateFullPath(getActivity(), report.getMachine().getPhotoData());
                File f = new File(fullPath);

                if (f.exists()) {
                    Bitmap bm = ImageHelper.scaleBitmap(ImageHelper.readBitmap(fullPath), ImageHelper.getThumbnailSize());
                    photoCard.setPhoto(report.getMachine().getPhotoData(), bm);
                }
            } else {
                photoCard.removePhoto();
            }
        }
    }

    protected void updatePhotosCard(CommonReport report) {
        PhotosCard photosCard = (PhotosCard) getCard(PhotosCard.class);

        if (photosCard != null) {
            // The list passed on includes the null placeholders left by deleteExtraPhoto.
            photosCard.updateList(report.getExtraPhotos());
        }
    }

    protected void updateSignatureCard(CommonReport report) {
        SignatureCard signatureCard = (SignatureCard) getCard(SignatureCard.class);

        if (signatureCard != null) {
            // The card is only ever set to signed here, never back to unsigned; the date and file
            // are passed through even when null.
            if (mNewSignature) {
                signatureCard.setIsSigned(true);
            }

            signatureCard.setSignature(report.getSignatureDate(), report.getSignatureFile());
        }
    }

    /**
     * Deletes a file on the local storage
     *
     * @param photoData
     *            the path to the file to delete
     */
    protected void deleteFile(String photoData) {
        // A null path returns without touching storage. Unlike the photo deletions, the path is
        // used as given, not through generateFullPath.
        if (photoData == null) {
            return;
        }

        File photoFile = new File(photoData);

        // A failed delete is only logged as a warning; no exception reaches the caller.
        if (!photoFile.delete()) {
            com.soltador.utilities.Log.w(TAG, "Unable to delete " + photoData);
        }
    }

    /**
     * Updates the Report in the DB
     *
     * @param reportId
     *            the ID of the report to change
     *
     * @param reportData
     *            the data to update for the given reportId
     *
     * @param addedPhotos
     *            the photos that were added during this editing session
     * @param removedPhotos
     *            the photos that were removed during this editing session
     */
    protected abstract void updateReport(long reportId, ContentValues reportData, List<ReportPicture> addedPhotos, List<ReportPicture> removedPhotos);

   public void performDoneAction() {
        // Values come from the cards' current contents, except the extra photos, which come from
        // mReport. A card that is missing leaves its columns out entirely, while an empty text
        // field stores an explicit null. Non-empty text is also copied into GlobalValues.
        com.soltador.utilities.Log.d(TAG, "PerformDoneAction");
        ContentValues values = new ContentValues();

        ReportDataCard reportDataCard = (ReportDataCard) getCard(ReportDataCard.class);

        if (reportDataCard != null) {
            com.soltador.utilities.Log.d(TAG, "reportDataCard.getIsUpdateMachineID() " + reportDataCard.getIsUpdateMachineID());
            // The machine id column is written only when the card flags a change, and the global
            // change flag is then reset.
            if (reportDataCard.getIsUpdateMachineID()) {
                values.put("machineid", reportDataCard.getMachineID());
                GlobalValues.isMachineIDChanged=false;

            }

            if (!TextUtils.isEmpty(reportDataCard.getReportName())) {
                GlobalValues.report_name = reportDataCard.getReportName();
                values.put("name", reportDataCard.getReportName());
            } else {
                values.putNull("name");
            }

            if (!TextUtils.isEmpty(reportDataCard.getCompanyName())) {
                GlobalValues.companyName = reportDataCard.getCompanyName();
                values.put("company", reportDataCard.getCompanyName());
            } else {
                values.putNull("company");
            }

            if (!TextUtils.isEmpty(reportDataCard.getOperatorName())) {
                GlobalValues.operatorName = reportDataCard.getOperatorName();
                values.put("operator", reportDataCard.getOperatorName());
            } else {
                values.putNull("operator");
            }
        }

        NotesCard notesCard = (NotesCard) getCard(NotesCard.class);

        if (notesCard != null) {
            if (!TextUtils.isEmpty(notesCard.getNotes())) {
                GlobalValues.report_notes = notesCard.getNotes();
                values.put("notes", notesCard.getNotes());
            } else {
                values.putNull("notes");
            }
        }

        PhotoCard photoCard = (PhotoCard) getCard(PhotoCard.class);

        if (photoCard != null) {
            // With no photo path, photodata is set to null but the thumbnail column is left out.
            if (!TextUtils.isEmpty(photoCard.getFullPath())) {
                values.put("photodata", photoCard.getFullPath());
                values.put("thumbnail", ImageHelper.getBytes(photoCard.getThumbnail()));
            } else {
                values.putNull("photodata");
            }
        }

        PhotosCard photosCard = (PhotosCard) getCard(PhotosCard.class);

        // These couples of loops track which pictures were added or removed
        final List<ReportPicture> removedPhotos = new ArrayList<ReportPicture>();
        final List<ReportPicture> addedPhotos = new ArrayList<ReportPicture>();

        if (photosCard != null) {
            for (int i = 0; i < mReport.getExtraPhotos().size(); i++) {
                ReportPicture pic = (ReportPicture) mReport.getExtraPhotos().get(i);

                if ((pic != null) && !originalListOfPhotos.contains(pic)) {
                    addedPhotos.add(pic);
                }
            }

            for (int i = 0; i < originalListOfPhotos.size(); i++) {
                ReportPicture pic = originalListOfPhotos.get(i);

                if ((pic != null) && !mReport.getExtraPhotos().contains(pic)) {
                    removedPhotos.add(pic);
                }
            }
        }

        // The result intent carries REPORT_WAS_SIGNED only when the signature card has a date.
        Intent i = new Intent();

        SignatureCard signatureCard = (SignatureCard) getCard(SignatureCard.class);

        if (signatureCard != null) {
            // The signature is taken from the card, so a signature cleared by deletePhoto is saved
            // as null even though mReport still holds it.
            if (signatureCard.getSignatureDate() != null) {
                i.putExtra("REPORT_WAS_SIGNED", true);

                values.put("signaturedata", signatureCard.getSignatureFile());
                values.put("signaturedate", signatureCard.getSignatureDate().getTime());
            } else {
                values.putNull("signaturedata");
                values.putNull("signaturedate");
            }
        }

        // Persisting is left to the subclass and happens before the activity is finished.
        updateReport(mReportId, values, addedPhotos, removedPhotos);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // The host must be an AppCompatActivity; it receives RESULT_OK with the intent and is
        // finished straight away.
        activity.setResult(Activity.RESULT_OK, i);
        activity.finish();
    }

}
