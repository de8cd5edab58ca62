/*
 * Base screen for editing the machine set up for the ongoing alignment measurement. It hosts a
 * fixed set of card fragments for ID, distances, coupling gap, main photo and report information,
 * and writes each card's edits straight into the shared Machine and ongoing report held by
 * TksaApplication. Card listeners are wired in onStart, after the cards exist, and each change is
 * forwarded to the hosting activity's listener so it can recompute. The update*Card methods push
 * the shared state back into the cards. Photo deletion is deferred behind an undo snackbar, and
 * the file is removed only when the snackbar hides. Subclasses provide loading, QR handling and
 * the final send step.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentTransaction;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.activity.CommonMachineInfoActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AutoResettingEditText;
import com.soltador.common.view.cards.DistancesCard;
import com.soltador.common.view.cards.GapCard;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.ReportInformationCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.objects.MachinePhoto;
import com.soltador.objects.ReportPicture;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;

/**
 * Shared Machine and report state live on the application object, not in this fragment, so every
 * read and write goes through getActivity().getApplication() and needs the fragment to be
 * attached.
 */
public abstract class CommonMachineInfoFragment extends CardFragment<Machine> {

    private static final String TAG = CommonMachineInfoFragment.class.getSimpleName();
    /**
     * Bundle key for a Parcelable Machine that onCreate copies into the private machine field when
     * present.
     */
    protected static final String ARG_MACHINE = "ARG_MACHINE";
    /**
     * Preference key set to true each time the toolbar Done action runs, before
     * sendMachineInformation is called.
     */
    private static final String DONE_BUTTON_CLICKED = "isDoneButtonClicked";
    /**
     * Bundle key under which onSelectedMachine passes the chosen machine's UUID to loadArguments.
     */
    public static final String ARG_MACHINE_UUID = "ARG_MACHINE_UUID";
    /**
     * Default shared preferences, assigned in onViewCreated; the Done handler relies on the view
     * having been created before it runs.
     */
    private SharedPreferences prefs;

    private ButtonRectangle mProceedButton;

    private ValueFormatter mValueFormatter;
    private Machine machine;

    protected IMachineInfoFragment.IMachineInformationFragmentListener mFragmentListener;

    /**
     * Taken from the fragment arguments in onCreate and left false when there are no arguments or
     * no ongoing measurement.
     */
    protected boolean mOnReverseSide;
    /**
     * Mirrors the focus state reported by the DistancesCard; the keyboard layout listener shows
     * the proceed button only while it is true.
     */
    protected boolean mInputHasFocus;
    /**
     * True when the ongoing measurement's serial device unit starts with the TKSA 71 name prefix;
     * it selects the DistancesCard variant.
     */
    protected boolean mUsingTksa71;
    /**
     * True when the fragment's root view has a zero top margin; only then is the keyboard-tracking
     * layout listener installed.
     */
    protected boolean mFullScreen;

    /**
     * Holds the most recent undo snackbar so its click handler can clear the hide listener, which
     * keeps undo from also deleting the file.
     */
    private MySnackbar mUndoDeleteSnackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        // All state here is read only when a measurement is in progress; without one, the flags
        // stay false and machine stays null.
        final String SERIAL_DEVICE_UNIT_TKSA_71 = getResources().getString(R.string.DeviceNameTksa71Key);
        if (((TksaApplication)getActivity().getApplication()).getOngoingMeasurement() != null) {
            if (((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM() != null) {
                mUsingTksa71 = ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM()
                        .startsWith(SERIAL_DEVICE_UNIT_TKSA_71);
            }

            if (getArguments() != null) {
                mOnReverseSide = CommonMachineInfoActivity.getOnReverseSideFromBundle(getArguments());
                if (getArguments().containsKey(ARG_MACHINE))
                    machine = getArguments().getParcelable(ARG_MACHINE);
            }
            // Pads the extra-photo list with null slots up to the configured maximum so that later
            // set(position, ...) calls have an index to write to. For example, with a maximum of 4
            // and one stored photo, three nulls are added. The surrounding if keeps the do-while
            // from adding a slot when the list is already full.
            if (((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size() <
                    getResources().getInteger(R.integer.max_extra_report_photos))
                    do
                        ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().add(null);
                    while (((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size() <
                            getResources().getInteger(R.integer.max_extra_report_photos));

        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_for_cards_with_button;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProceedButton = (ButtonRectangle) view.findViewById(R.id.done_button);
        // The button stays hidden until the keyboard heuristic below shows it.
        mProceedButton.setVisibility(View.GONE);    // default
        mProceedButton.setRippleSpeed(60f);
        setFont(getActivity(),mProceedButton, FontHelper.FontStyle.LIGHT);
        mProceedButton.getTextView().setTextSize(20);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The proceed button clears focus before sending, so that a field still being edited can
        // commit its value through its focus listener first.
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NPE protection
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    getActivity().getCurrentFocus().clearFocus();
                }
                sendMachineInformation();
            }
        });

        // A zero top margin is taken to mean the fragment fills the screen rather than sitting in
        // a dialog.
        mFullScreen = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin == 0;
        if (mFullScreen) {
            final View activityRootView = view.findViewById(R.id.machine_info_fragment);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The difference between the window root height and this view's height
                            // approximates the soft keyboard's height. For example, with a root of
                            // 1920 and a view of 1200 the difference is 720, which is over 100, so
                            // the button is hidden. A difference of 21 to 100 shows the button
                            // only if a distance field has focus. At 20 or below, the visibility
                            // is left as it is.
                            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                            if (heightDiff > 100) {
                                mProceedButton.setVisibility(View.GONE);
                            } else if (heightDiff > 20) {
                                if (mInputHasFocus) {
                                    mProceedButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void addCards() {
        // The order given here is the order in which the cards are added. The listeners wired in
        // onStart look each card up by class.
        addCardFragments(
                MachineIdCard.newInstance(),
                DistancesCard.newInstance(mUsingTksa71),
                GapCard.newInstance(),
                PhotoCard.newInstance(),
                ReportInformationCard.newInstance()
        );
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach()");
        try {
            // The hosting activity must implement the listener; otherwise attaching fails at once
            // with a message naming the activity, rather than failing later on first use.
            mFragmentListener = (IMachineInfoFragment.IMachineInformationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IMachineInformationFragmentListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached here rather than in onViewCreated because the child card
        // fragments are looked up through getCard. Each lookup is null-checked, so a card that
        // getCard does not return is simply skipped.
        mValueFormatter = ValueFormatter.getInstance(getActivity());

        MachineIdCard machineIdCard = (MachineIdCard) getCard(MachineIdCard.class);
        if (machineIdCard != null) {
            machineIdCard.setListener(new MachineIdCard.OnMachineIdCardChangedInterface() {
                @Override
                public void onMachineIdChanged(String newMachineId, boolean isEnabled) {
                    // A disabled ID state turns off the toolbar up action and stops the activity
                    // from closing on an outside touch. The machine ID is only stored while the
                    // card reports it as enabled.
                    if(isEnabled) {
                        ((TksaApplication) getActivity().getApplication()).getMachine().setMachineId(newMachineId);
                        changeUpState(ToolbarDialogFragment.State.ENABLED);
                        getActivity().setFinishOnTouchOutside(true);
                    } else {
                        changeUpState(ToolbarDialogFragment.State.DISABLED);
                        getActivity().setFinishOnTouchOutside(false);
                    }
                }

                @Override
                public void onSelectedMachine(String uuid) {
                    Bundle arguments = new Bundle();
                    arguments.putString(ARG_MACHINE_UUID, uuid);

                    // Selecting an existing machine reloads the screen through the subclass's
                    // loadArguments, passing only the UUID.
                    loadArguments(arguments);
                }

                @Override
                public void onQrCodeClicked(String text) {
                    // Reports whether the card already has QR text, so the listener can treat the
                    // scan as a replacement or as a first scan.
                    mFragmentListener.onLaunchQrReader(!TextUtils.isEmpty(text));
                }

                @Override
                public void onCardClicked(MachineIdCard card) {} // ignored
            });
        }

        DistancesCard distancesCard = (DistancesCard) getCard(DistancesCard.class);
        if (distancesCard != null) {
            distancesCard.setListener(new DistancesCard.OnDistancesCardChangedListener() {
                @Override
                public void focusChanged(boolean hasFocus) {
                    // Only this card reports focus, so mInputHasFocus tracks the distance inputs
                    // alone.
                    mInputHasFocus = hasFocus;
                }

                @Override
                public void onNewDistanceStoC(double newDistance) {
                    ((TksaApplication)getActivity().getApplication()).getMachine().setLengthSToC(newDistance);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onNewDistanceCtoM(double newDistance) {
                    ((TksaApplication)getActivity().getApplication()).getMachine().setLengthCToM(newDistance);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onNewDistanceMtoF1(double newDistance) {
                    ((TksaApplication)getActivity().getApplication()).getMachine().setLengthMToF1(newDistance);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onNewDistanceF1toF2(double newDistance) {
                    ((TksaApplication)getActivity().getApplication()).getMachine().setLengthF1ToF2(newDistance);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onCardClicked(DistancesCard card) {} // ignored
            });
        }

        GapCard couplingDiameterCard = (GapCard) getCard(GapCard.class);
        if (couplingDiameterCard != null) {
            couplingDiameterCard.setListener(new GapCard.OnGapCardChangedListener() {
                @Override
                public void onDiameterChanged(double newDiameter) {
                    ((TksaApplication)getActivity().getApplication()).getMachine().setCouplingDiameter(newDiameter);
                    mFragmentListener.onUpdateCouplingDiameter();
                }

                @Override
                public void onCardClicked(GapCard card) {} // ignored
            });
        }

        PhotoCard photoCard = (PhotoCard) getCard(PhotoCard.class);
        if (photoCard != null) {
            photoCard.setListener(new PhotoCard.OnPhotoCardChangedInterface() {
                @Override
                public void onAddPhoto() {
                    mFragmentListener.onPhotoRequest();
                }

                @Override
                public void onDeletePhoto() {
                    deletePhoto();
                }

                @Override
                public void onCardClicked(PhotoCard card) {} // ignored
            });
        }

        VerticalAdjustmentCard verticalAdjustmentCard = (VerticalAdjustmentCard) getCard(VerticalAdjustmentCard.class);
        if (verticalAdjustmentCard != null) {
            verticalAdjustmentCard.setListener(new VerticalAdjustmentCard.OnVerticalAdjustmentCardChangedListener() {
                @Override
                public void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod newMethod) {
                    // Any method other than CHOCKS counts as shims. The choice is stored on the
                    // Machine and persisted under "live_shims" with a synchronous commit before
                    // the listener is notified.
                    boolean usesChocks = newMethod == VerticalAdjustmentCard.AdjustmentMethod.CHOCKS;
                    ((TksaApplication) getActivity().getApplication()).getMachine().usesChocks(usesChocks);
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("live_shims", usesChocks).commit();
                    mFragmentListener.onUpdateLiveChocks();
                }

                @Override
                public void onCardClicked(VerticalAdjustmentCard card) {} // ignored
            });
        }

        ReportInformationCard reportInformationCard = (ReportInformationCard) getCard(ReportInformationCard.class);
        if (reportInformationCard != null) {
            reportInformationCard.setListener(new ReportInformationCard.OnReportInformationCardChangedListener() {
                @Override
                public void onReportNameChanged(String reportName) {
                    ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().setName(reportName);
                }

                @Override
                public void onSoftfootCheckChanged(boolean isEnabled) {
                    ((TksaApplication)getActivity().getApplication()).getMachine().setSoftFootCheckPerformed(isEnabled);
                }

                @Override
                public void onAddPhoto(int id) {mFragmentListener.onPhotosRequest(id);}

                @Override
                public void onDeletePhoto(int id) {
                    deleteExtraPhoto(id);
                }

                @Override
                public void onCardClicked(ReportInformationCard card) {} // ignored
            });
        }

        setupToolbar();
    }

    private void setupToolbar() {
        Log.d(TAG, "@setupToolbar");
        // Done commits the pending machine photo, fills in a default ID when none was typed,
        // clears focus so the edits land, records the click and then sends.
        setUp(getString(R.string.DoneKey), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "@setupToolbar button clicked ");
                new MachinePhoto();
                // MachinePhoto's getters are called through the class, so they are static. The
                // photo kept by setPhotos is copied onto the Machine only when both the bitmap and
                // the path are set.
                if(MachinePhoto.getMachineBitmap()!=null && MachinePhoto.getPhotoPath()!=null ){
                    ((TksaApplication) getActivity().getApplication()).getMachine().setPhotoData(MachinePhoto.getPhotoPath());
                    ((TksaApplication) getActivity().getApplication()).getMachine().setThumbnail(MachinePhoto.getMachineBitmap());
                }
                String name = (((AutoResettingEditText)getActivity().findViewById(R.id.machine_id_text)).getText()).toString();
                // An empty ID gets a generated one from a persistent counter. For example, with a
                // stored count of 0 the machine becomes "ID0" and the count is saved as 1, so the
                // next unnamed machine gets "ID1".
                if (name.equalsIgnoreCase("")) {
                    Machine mac = ((TksaApplication) getActivity().getApplication()).getMachine();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    int id = sharedPref.getInt("default_machine_id_count", 0);
                    sharedPref.edit().putInt("default_machine_id_count", id + 1).commit();
                    mac.setMachineId("ID" + id);

                }
                // NPE protection
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    getActivity().getCurrentFocus().clearFocus();
                }
                Log.d(TAG, "Done button clicked");
                prefs.edit().putBoolean(DONE_BUTTON_CLICKED, true).commit();
                sendMachineInformation();

            }
        });
        setTitle(getString(R.string.MachineInformationKey));
        setSubTitle(null);
        Drawable qrCode = getResources().getDrawable(R.drawable.ic_scan_qr_white_48px);

        // The toolbar's next slot shows only a QR icon, with empty text, in the third
        // compound-drawable position.
        setNext("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentListener.onScanQrCode();
            }
        }, new Drawable[]{null, null, qrCode, null});
    }

    // --------------
    // Common methods
    // --------------

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public String getEditText_id(){
        // Assumes the MachineIdCard exists; unlike canSave, there is no null check.
        return ((MachineIdCard) getCard(MachineIdCard.class)).getEditTextId();

    }

    public abstract void setQrCode(String rawText);

    /**
     * Decodes the image at imagePath and files it under filepath. Position -1 targets the main
     * machine photo, which is kept in MachinePhoto's static state until Done copies it to the
     * Machine. Any other position replaces that slot in the extra-photo list, so the position must
     * be below the list size or set throws. A missing image file is only logged.
     */
    public void setPhotos(int position, final String filepath, String imagePath) {
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            Bitmap photoBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (position == -1) {
                new MachinePhoto();
                MachinePhoto.setPhotoPath(filepath);
                MachinePhoto.setMachineBitmap(photoBitmap);
                updatePhotoCard();
            }
            else
            {
                ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().set(position, new ReportPicture(photoBitmap, filepath, position));
                // After a slot is filled, another null slot is appended while the list is below
                // the maximum, so there is always an empty slot to add into.
                if (((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size() <
                        getResources().getInteger(R.integer.max_extra_report_photos))
                    ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().add(null);

                updateReportInformationCard();
            }
        } else {
            Log.d(TAG, "Image not exists" + imagePath);
        }
    }

    /**
     * Same routing as setPhotos, but it takes a bitmap already in memory and scales it to the
     * thumbnail size first. A main photo goes straight onto the Machine instead of through
     * MachinePhoto.
     */
    public void setPhoto(int position, String photoPath, Bitmap photoBitmap) {
        Log.d(TAG, "setPhoto(" + position + ", " + photoPath + ", " + ((photoBitmap != null) ? "bitmap" : "null") + ")");
        photoBitmap = ImageHelper.scaleBitmap(photoBitmap, ImageHelper.getThumbnailSize());
        if (position == -1) {
            ((TksaApplication)getActivity().getApplication()).getMachine().setPhotoData(photoPath);
            ((TksaApplication)getActivity().getApplication()).getMachine().setThumbnail(photoBitmap);
            updatePhotoCard();
        }
        else
        {
            ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().set(position, new ReportPicture(photoBitmap, photoPath, position));
            if (((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size() <
                    getResources().getInteger(R.integer.max_extra_report_photos))
                ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().add(null);

            updateReportInformationCard();
        }
    }

    /**
     * False when the ID card is absent; otherwise the card decides.
     */
    public boolean canSave() {
        MachineIdCard machineIdCard = (MachineIdCard) getCard(MachineIdCard.class);
        return machineIdCard != null && machineIdCard.canSave();
    }

    /**
     * Called with a Bundle that holds ARG_MACHINE_UUID when a machine is picked from the ID card.
     */
    public abstract void loadArguments(Bundle args);

    protected void updateMachineIdCard() {
        Log.d(TAG, "updateMachineIdCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        MachineIdCard machineIdCard = (MachineIdCard) getCard(MachineIdCard.class);
        if (machine != null && machineIdCard != null) {
            // The UUID goes along with the ID so the card can tell whether a stored machine is
            // loaded.
            machineIdCard.setMachineId(machine.getMachineId(), machine.getMachineUuid());
            machineIdCard.setQrCode(machine.getRawTag());
        }
    }

    protected void updateDistancesCard() {
        Log.d(TAG, "updateDistancesCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        DistancesCard distancesCard = (DistancesCard) getCard(DistancesCard.class);
        // Unlike the other update methods, the Machine is not null-checked here, only the card.
        if (distancesCard != null) {
            distancesCard.setLengthStoC(machine.getLengthSToC());
            distancesCard.setLengthCtoM(machine.getLengthCToM());
            distancesCard.setLengthMtoF1(machine.getLengthMToF1());
            distancesCard.setLengthF1toF2(machine.getLengthF1ToF2());
            distancesCard.setUsesTksa71(mUsingTksa71);
        }
    }

    protected void updateGapCard() {
        Log.d(TAG, "updateGapCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        if (machine != null) {
            // A machine without a UUID falls back to the "angular_error_gap" preference, which
            // defaults to false; a machine with a UUID uses its own setting. For example, a new
            // machine with the preference unset hides the card.
            boolean usesGap = TextUtils.isEmpty(machine.getMachineUuid())
                    ? PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("angular_error_gap", false)
                    : machine.usesGap();
            GapCard gapCard = (GapCard) getCard(GapCard.class);
            if (gapCard != null) {
                if (usesGap) {
                    // A transaction is committed only when the visibility actually has to change.
                    // The diameter is refreshed whenever the card is shown.
                    if (!gapCard.isVisible()) {
                        FragmentTransaction fragmentTransaction = getChildFragmentManager()
                                .beginTransaction();
                        fragmentTransaction.show(gapCard);
                        fragmentTransaction.commit();
                    }
                    gapCard.setDiameter(machine.getCouplingDiameter());
                } else {
                    if (!gapCard.isHidden()) {
                        FragmentTransaction fragmentTransaction = getChildFragmentManager()
                                .beginTransaction();
                        fragmentTransaction.hide(gapCard);
                        fragmentTransaction.commit();
                    }
                }

            }
        }
    }

    protected void updatePhotoCard() {
        Log.d(TAG, "updatePhotoCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        // setMachineBitmap and setPhotoPath are called on this instance, but setPhotos calls the
        // same methods through the class, so they are static. Writes here update the shared
        // MachinePhoto state, which the later checks then read back.
        MachinePhoto machinePhoto = new MachinePhoto();
        if (machine != null) {
            Log.d(TAG, "mahcine photo " + machine.getPhotoData());
            if (machine.getPhotoData() != null) {
                machinePhoto.setMachineBitmap(machine.getThumbnail());
                machinePhoto.setPhotoPath(machine.getPhotoData());
            }
        }
        PhotoCard photoCard = (PhotoCard) getCard(PhotoCard.class);
        if (photoCard != null) {
            // The card is cleared when there is no bitmap, whether or not a path exists. A photo
            // is shown only when a bitmap is present.
            if (machinePhoto.getMachineBitmap() == null &&  (TextUtils.isEmpty(machinePhoto.getPhotoPath()))) {
                photoCard.removePhoto();
            } else {

                Log.d("ImageQualityIssue", "Common Machine Info Fragment1 " + machinePhoto.getPhotoPath() + " " + machinePhoto.getMachineBitmap());
                if(machinePhoto.getMachineBitmap()==null){
                    photoCard.removePhoto();
                }else {
                    photoCard.setPhoto(machinePhoto.getPhotoPath(), machinePhoto.getMachineBitmap());
                }
            }
        }
    }

    protected void updateVerticalAdjustmentCard() {
        Log.d(TAG, "updateVerticalAdjustmentCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        VerticalAdjustmentCard verticalAdjustmentCard = (VerticalAdjustmentCard) getCard(VerticalAdjustmentCard.class);
        if (machine != null && verticalAdjustmentCard != null) {
            // The selection shown comes from the "selected_adjustment_chocks" preference, which
            // defaults to shims, not from the Machine.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("selected_adjustment_chocks", false)) {
                verticalAdjustmentCard.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.CHOCKS);
            } else {
                verticalAdjustmentCard.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.SHIMS);
            }
        }
    }

    protected void updateReportInformationCard() {
        Log.d(TAG, "updateReportInformationCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        CommonReport report = ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement();
        ReportInformationCard reportInformationCard = (ReportInformationCard) getCard(ReportInformationCard.class);
        if (machine != null && reportInformationCard != null) {
            reportInformationCard.setReportName(report.getName());
            reportInformationCard.setSoftfootCheckPerformed(machine.isSoftFootCheckPerformed());
            // The padded list is passed whole, null slots included, so the card can lay out empty
            // slots by position.
            reportInformationCard.updatePhotosList(((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos());

        }
    }

    /**
     * Clears the main photo from the Machine at once but defers deleting the file until the undo
     * snackbar hides. The file path is resolved before the Machine's photo data is cleared,
     * because afterwards it can no longer be derived.
     */
    private void deletePhoto() {
        Log.d(TAG, "Delete Photo");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        MachinePhoto machinePhoto = new MachinePhoto();
        Log.d(TAG, "Delete Photo" + machinePhoto.getPhotoPath());
        File photoFile =null;
        if (!TextUtils.isEmpty(machine.getPhotoData())){
            Log.d(TAG, "Delete Photo photo data not null");
            String path = ImageHelper.generateFullPath(getActivity(), machine.getPhotoData());
            photoFile =  new File(path);
        }else{
            Log.d(TAG, "Delete Photo photo data not null in else ");
        }
        // The path and bitmap are captured from the shared MachinePhoto state before it is reset,
        // for the undo handler to use.
        final String copyOfPhotoPathBeforeDeletion =machinePhoto.getPhotoPath();

        final Bitmap temp = machinePhoto.getMachineBitmap();
        machinePhoto = new MachinePhoto();
        machinePhoto.setMachineBitmap(null);
        machinePhoto.setPhotoPath(null);
        ((TksaApplication) getActivity().getApplication()).getMachine().setPhotoData(null);
        ((TksaApplication) getActivity().getApplication()).getMachine().setThumbnail(null);
        mUndoDeleteSnackbar = new MySnackbar(getActivity(),
                getResources().getString(R.string.ImageRemovedKey),
                getResources().getString(R.string.UndoKey),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Removing the hide listener first keeps the file from being deleted when
                        // the snackbar hides after undo.
                        mUndoDeleteSnackbar.setOnhideListener(null);
                        // isAdded guards against the fragment having been detached while the
                        // snackbar was on screen.
                        if (isAdded()) {
                            MachinePhoto machinePhoto2=new MachinePhoto();
                            machinePhoto2.setPhotoPath(copyOfPhotoPathBeforeDeletion);
                            machinePhoto2.setMachineBitmap(temp);
                            updatePhotoCard();
                        }
                    }
                });
        // A final copy is needed because the anonymous listener captures it; photoFile stays null
        // when the Machine had no photo data, and then nothing is deleted.
        final File capturedPhotoFile =photoFile;
        mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {

            @Override
            public void onHide() {
                if (capturedPhotoFile != null) {
                    if (!capturedPhotoFile.delete()) {
                        Log.d(TAG, "Unable to delete " + machine.getPhotoData());
                    }
                    if (isAdded()) {
                        ((TksaApplication) getActivity().getApplication()).getMachine().setPhotoData(null);
                        ((TksaApplication) getActivity().getApplication()).getMachine().setThumbnail(null);
                        MachinePhoto machinePhoto1 =  new MachinePhoto();
                        machinePhoto1.setPhotoPath(null);
                        machinePhoto1.setMachineBitmap(null);
                        updatePhotoCard();
                    }
                }
            }
        });


        // The card is refreshed before the snackbar appears, so the photo disappears right away
        // while undo is still possible.
        updatePhotoCard();
        mUndoDeleteSnackbar.show();
    }

    /**
     * Removes the extra photo at id but puts a null back at the same index, so the later slots
     * keep their positions. An id at or beyond the list size does nothing.
     */
    private void deleteExtraPhoto(final int id){

        if (id <((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size()) {
            final ReportPicture pic = ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().remove(id);
            ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().add(id, null);
            File photoFile = null;
            // Only a picture with stored photo data has a file to delete on hide.
            if (!TextUtils.isEmpty(pic.getPhotoData())) {
                String path = ImageHelper.generateFullPath(getActivity(), pic.getPhotoData());
                photoFile = new File(path);
            }

            mUndoDeleteSnackbar = new MySnackbar(getActivity(),
                    getResources().getString(R.string.ImageRemovedKey),
                    getResources().getString(R.string.UndoKey),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Undo puts the removed picture back into its original slot. Clearing
                            // the hide listener stops the file from being deleted.
                            mUndoDeleteSnackbar.setOnhideListener(null);
                                ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().set(id, pic);
                                updateReportInformationCard();
                        }
                    });
            final File capturedPhotoFile = photoFile;
            mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {

                @Override
                public void onHide() {
                    // The card is refreshed after the file is deleted only when there was a file.
                    if (capturedPhotoFile != null) {
                        if (!capturedPhotoFile.delete()) {
                            Log.w(TAG, "Unable to delete " + pic.getPhotoData());
                        }
                        updateReportInformationCard();
                    }
                }
            });

            // Refreshed at once so the slot shows as empty while the undo is still on offer.
            updateReportInformationCard();
            mUndoDeleteSnackbar.show();
        }
    }
    public abstract void updateTolerances(int mTolerancePos, String mToleranceType, double lowerToleranceVal, double upperToleranceVal);

    public abstract void updateThermalGrowthCompensation();

    /**
     * Invoked from both the proceed button and the toolbar Done action, after focus has been
     * cleared.
     */
    public abstract void sendMachineInformation();

    protected abstract void runQueryLoader(int id, Bundle args);
}
