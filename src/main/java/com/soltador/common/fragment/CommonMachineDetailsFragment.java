/*
 * Abstract base fragment that shows one machine's details as a vertical stack of child card
 * fragments, each added under its class's simple name so that getCard can find it again. onAttach
 * captures the host activity as the listener for photo and QR requests. onCreate then reads the
 * ongoing measurement's serial to set mUsingTksa71 before the cards are built. onStart wires each
 * card that is present to abstract hooks that subclasses implement, and subclasses push a Machine
 * into the cards through the update*Card methods. Deleting a photo clears the card at once but
 * removes the file only when the undo snackbar hides without being undone.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.cards.DistancesCard;
import com.soltador.common.view.cards.GapCard;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.ToleranceCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.File;

/**
 * T is the concrete machine type a subclass handles; it is held through setMachine and getMachine
 * and passed to loadMachine.
 */
public abstract class CommonMachineDetailsFragment<T extends Machine> extends CommonMachineLibraryFragment {
    public static final String TAG = CommonMachineDetailsFragment.class.getSimpleName();

    /**
     * Selects which of the two views toggleActiveViewContent makes visible: the scrolling card
     * form or the no-machine text.
     */
    public static enum ContentType {
        FORM,
        PLACEHOLDER
    }

    private T machine;
    private ScrollView mContentViews;
    private TextView mNoMachineSelected;
    /**
     * Set only in onCreate, before addCards runs, so DistancesCard.newInstance receives it. It
     * stays false when there is no ongoing measurement or its serial is null. updateDistancesCard
     * applies it to the card again.
     */
    protected boolean mUsingTksa71;

    private IMachineInfoFragment.IMachineInformationFragmentListener mFragmentListener;

    private MySnackbar mUndoDeleteSnackbar;

    /**
     * Uses the method's own type parameter rather than the class's T, so the result is cast
     * unchecked to whatever type the caller assigns. It finds the card by the class's simple name,
     * the same tag addCardFragments uses. It returns null for any card that was never added; for
     * example, the default addCards adds no ToleranceCard or VerticalAdjustmentCard.
     */
    protected <T> T getCard(Class<? extends Fragment> cardClass) {
        return (T) getChildFragmentManager().findFragmentByTag(cardClass.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String tksa71DeviceName = getResources().getString(R.string.DeviceNameTksa71Key);
        /*Check whether the ongoing measurement uses a TKSA 71; if so the Distances card
        * shows its extra fields.*/
        if (((TksaApplication) getActivity().getApplication()).getOngoingMeasurement()!=null){
            if(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM()!=null){
                // True when the serial begins with the device name from
                // R.string.DeviceNameTksa71Key; the comparison is a case-sensitive prefix check.
                mUsingTksa71 = ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM().startsWith(tksa71DeviceName);
            }
        }

        // Runs on every creation, including recreation. Cards restored by the child fragment
        // manager are not added a second time, because addCardFragments skips tags that already
        // exist.
        addCards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must provide scroll_view, no_machine_text and card_container; onViewCreated
        // and addCardFragments look these up by id.
        return inflater.inflate(R.layout.fragment_machine_library, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentViews = (ScrollView) view.findViewById(R.id.scroll_view);
        mNoMachineSelected = (TextView) view.findViewById(R.id.no_machine_text);
    }

    /**
     * Subclasses may override this to add a different set of cards, such as the tolerance or
     * vertical adjustment cards. Their tags then let onStart and the update methods find them.
     */
    protected void addCards() {
        addCardFragments(MachineIdCard.newInstance(),
                DistancesCard.newInstance(mUsingTksa71),
                GapCard.newInstance(),
                PhotoCard.newInstance());
    }

    protected void addCardFragments(Fragment... cards) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < cards.length; ++i) {
            // Each card is tagged with its class's simple name. A fresh instance whose tag is
            // already taken is dropped, so a recreated fragment keeps its restored card and shows
            // no duplicate.
            if (getChildFragmentManager().findFragmentByTag(cards[i].getClass().getSimpleName()) == null) {
                ft.add(R.id.card_container, cards[i], cards[i].getClass().getSimpleName());
            }
        }
        // commit() is asynchronous, so the cards cannot be found by tag until the transaction
        // runs. onStart, which comes later in the lifecycle, is where they are first looked up.
        ft.commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached on every start to whichever card instances are found by tag at
        // that moment. A card that is absent gets no listener, and its events are never routed.
        MachineIdCard machineIdCard = getCard(MachineIdCard.class);
        if (machineIdCard != null) {
            machineIdCard.hideDropDown();
            machineIdCard.setListener(new MachineIdCard.OnMachineIdCardChangedInterface() {
                @Override
                public void onMachineIdChanged(String selection, boolean fromUser) {
                    // Only changes flagged as coming from the user reach the subclass hook; all
                    // other changes are dropped.
                    if (fromUser) {
                        CommonMachineDetailsFragment.this.onMachineIdChanged(selection);
                    }
                }

                @Override
                public void onSelectedMachine(String selection) {
                }

                @Override
                public void onQrCodeClicked(String existingCode) {
                    // Passes true when the card already holds a code; a null or empty code passes
                    // false.
                    mFragmentListener.onLaunchQrReader(!TextUtils.isEmpty(existingCode));
                }

                @Override
                public void onCardClicked(MachineIdCard card) {
                }
            });
        }

        GapCard gapCard = getCard(GapCard.class);
        if (gapCard != null) {
            gapCard.setListener(new GapCard.OnGapCardChangedListener() {
                @Override
                public void onDiameterChanged(double diameter) {
                    CommonMachineDetailsFragment.this.onGapDiameterChanged(diameter);
                }

                @Override
                public void onCardClicked(GapCard card) {
                }
            });
        }

        PhotoCard photoCard = getCard(PhotoCard.class);
        if (photoCard != null) {
            photoCard.setListener(new PhotoCard.OnPhotoCardChangedInterface() {
                @Override
                public void onAddPhoto() {
                    mFragmentListener.onPhotoRequest();
                }

                @Override
                public void onDeletePhoto() {
                    CommonMachineDetailsFragment.this.attemptDeletePhotoFile();
                }

                @Override
                public void onCardClicked(PhotoCard card) {
                }
            });
        }

        ToleranceCard toleranceCard = getCard(ToleranceCard.class);
        if (toleranceCard != null) {
            toleranceCard.setListener(new ToleranceCard.OnToleranceCardChangedListener() {
                @Override
                public void onCardClicked(ToleranceCard card) {
                    // The tolerance card's RPM profile string goes unchanged to the subclass,
                    // which decides how to edit it.
                    String rPMProfile = card.getRpm();
                    CommonMachineDetailsFragment.this.onRequestEditTolerance(rPMProfile);
                }
            });
        }

        VerticalAdjustmentCard verticalAdjustment = getCard(VerticalAdjustmentCard.class);
        if (verticalAdjustment != null) {
            verticalAdjustment.setListener(new VerticalAdjustmentCard.OnVerticalAdjustmentCardChangedListener() {
                @Override
                public void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod newMethod) {
                    CommonMachineDetailsFragment.this.onAdjustmentMethodChanged(newMethod);
                }

                @Override
                public void onCardClicked(VerticalAdjustmentCard card) {
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.v(TAG, "onAttach()");
        try {
            // A host that does not implement the listener fails fast here with a message naming
            // the activity, instead of failing later inside a card callback.
            mFragmentListener = (IMachineInfoFragment.IMachineInformationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IMachineInformationFragmentListener");
        }
    }

    /**
     * Must be called after onViewCreated has bound both views. A null contentType changes nothing.
     */
    protected void toggleActiveViewContent(ContentType contentType) {
        if (contentType == ContentType.FORM) {
            mContentViews.setVisibility(View.VISIBLE);
            mNoMachineSelected.setVisibility(View.GONE);
        } else if (contentType == ContentType.PLACEHOLDER) {
            mContentViews.setVisibility(View.GONE);
            mNoMachineSelected.setVisibility(View.VISIBLE);
        }
    }

    public abstract void loadArguments(Bundle args);

    public abstract void loadMachine(T machine);

    /**
     * Besides returning the card's UUID, this copies it into GlobalValues.MachineUUID. If the card
     * is not found, the method returns null and leaves the global value unchanged.
     */
    public String getMachineUuid() {
        MachineIdCard machineIdCard = (MachineIdCard) getChildFragmentManager().findFragmentByTag(MachineIdCard.TAG);
        if (machineIdCard != null) {
            GlobalValues.MachineUUID = machineIdCard.getMachineUuid();
            return machineIdCard.getMachineUuid();
        }
        return null;
    }

    private void attemptDeletePhotoFile() {
        Log.d(TAG, "deletePhoto()");

        PhotoCard photoCard = (PhotoCard) getChildFragmentManager().findFragmentByTag(PhotoCard.TAG);
        if (photoCard != null) {
            File file = null;
            if (!TextUtils.isEmpty(photoCard.getFullPath())) {
                // The card stores a path that ImageHelper expands into a full file path; without a
                // stored path, file stays null.
                String fullFilePath = ImageHelper.generateFullPath(getActivity(), photoCard.getFullPath());
                file = new File(fullFilePath);
            }
            // Path, thumbnail and file are captured before removePhoto clears the card, so Undo
            // can restore the same photo and the hide listener can delete the right file.
            final File fileFinal = file;
            final String fullPath = photoCard.getFullPath();
            final Bitmap thumbnail = photoCard.getThumbnail();
            mUndoDeleteSnackbar = new MySnackbar(getActivity(),
                    getResources().getString(R.string.ImageRemovedKey),
                    getResources().getString(R.string.UndoKey), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the hide listener before the snackbar dismisses means that Undo
                    // skips both the file delete and the onDeletePhoto hook.
                    mUndoDeleteSnackbar.setOnhideListener(null);
                    PhotoCard photoCard = (PhotoCard) getChildFragmentManager().findFragmentByTag(PhotoCard.TAG);
                    if (photoCard != null) {
                        photoCard.setPhoto(fullPath, thumbnail);
                    }
                }
            });
            mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {
                @Override
                public void onHide() {
                    // When the card had no path, hiding does nothing, and onDeletePhoto is not
                    // called either.
                    if (fileFinal != null) {
                        if (!fileFinal.delete()) {
                            // A failed delete is only logged; onDeletePhoto is still called, so
                            // the subclass updates its record whether or not the file is gone.
                            android.util.Log.w(TAG, "Unable to delete " + fullPath);
                        }
                        CommonMachineDetailsFragment.this.onDeletePhoto();
                    }
                }
            });

            // The photo disappears from the card at once, while the file on disk stays until the
            // snackbar hides.
            photoCard.removePhoto();
            mUndoDeleteSnackbar.show();
        }
    }

    protected abstract void onMachineIdChanged(String selection);

    protected abstract void onGapDiameterChanged(double diameter);

    protected abstract void onDeletePhoto();

    protected abstract void onRequestEditTolerance(String rPMProfile);

    protected abstract void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod newMethod);


    /**
     * The machine must not be null; the ID, UUID and raw QR tag are written into the card
     * together.
     */
    protected void updateMachineIdCard(Machine machine) {
        MachineIdCard machineIdCard = getCard(MachineIdCard.class);
        if (machineIdCard != null) {
            machineIdCard.setMachineId(machine.getMachineId(), machine.getMachineUuid());
            machineIdCard.setQrCode(machine.getRawTag());
        }
    }

    protected void updateDistancesCard(Machine machine) {
        Log.d(TAG, "updateDistancesCard()");
        DistancesCard distancesCard = getCard(DistancesCard.class);
        if (distancesCard != null) {
            distancesCard.setLengthStoC(machine.getLengthSToC());
            distancesCard.setLengthCtoM(machine.getLengthCToM());
            distancesCard.setLengthMtoF1(machine.getLengthMToF1());
            distancesCard.setLengthF1toF2(machine.getLengthF1ToF2());
            distancesCard.setUsesTksa71(mUsingTksa71);
        }
    }

    protected void updateGapCard(Machine machine) {
        Log.d(TAG, "updateGapCard()");

        boolean usesGap;
        // A saved machine, one with a non-empty UUID, uses its own usesGap flag. A new machine
        // without a UUID falls back to the "angular_error_gap" preference, which defaults to
        // false.
        if (!TextUtils.isEmpty(machine.getMachineUuid())) {
            usesGap = machine.usesGap();
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            usesGap = preferences.getBoolean("angular_error_gap", false);
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        GapCard gapCard = (GapCard) getCard(GapCard.class);
        if (usesGap) {
            // A hidden card is shown, and the diameter is set whether or not the card was already
            // visible.
            if (gapCard != null) {
                if (gapCard.isHidden()) {
                    ft.show(gapCard);
                }
                gapCard.setDiameter(machine.getCouplingDiameter());
            }
        } else {
            // Hiding happens only when the card is currently visible, so a card that is already
            // hidden adds no operation to the transaction.
            if (gapCard != null && gapCard.isVisible()) {
                ft.hide(gapCard);
            }
        }
        // The transaction is committed even when it holds no operation.
        ft.commit();
    }

    protected void updatePhotoCard(Machine machine) {
        Log.d(TAG, "updatePhotoCard() " + machine);
        PhotoCard photoCard = (PhotoCard) getCard(PhotoCard.class);
        if (photoCard != null) {
            // Whether the thumbnail is null decides between clearing and setting the photo;
            // getPhotoData is passed as the card's path.
            if (machine.getThumbnail() == null) {
                Log.d(TAG, "Machine Photo not null");
                photoCard.removePhoto();
            } else {
                photoCard.setPhoto(machine.getPhotoData(), machine.getThumbnail());
                Log.d(TAG, "Machine Photo null");
            }
        }
    }

    protected void updateVerticalAdjustmentCard(Machine machine) {
        Log.d(TAG, "updateVerticalAdjustmentCard()");
        VerticalAdjustmentCard verticalAdjustment = (VerticalAdjustmentCard) getCard(VerticalAdjustmentCard.class);
        if (verticalAdjustment != null) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The method comes from the "selected_adjustment_chocks" preference rather than from
            // the machine. With the default false, for example, the card shows SHIMS.
            boolean usesCustomMethod = preferences.getBoolean("selected_adjustment_chocks", false);
            if (usesCustomMethod) {
                verticalAdjustment.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.CHOCKS);
            } else {
                verticalAdjustment.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.SHIMS);
            }

        }
    }

    protected T getMachine() {
        return machine;
    }

    protected void setMachine(T machine) {
        this.machine = machine;
    }

}
