package com.soltador.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.R;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.common.fragment.IMachineInfoFragment;
import com.soltador.common.fragment.IReportFragmentListener;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the machine library: the machine list (or a machine's report list) in one pane and, on a
 * large screen, the selected machine's details or report in a second pane. On a small screen the
 * details and reports open in their own activities. A machine chosen for a new alignment is handed
 * back to the caller under {@link #EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT}.
 */
public abstract class CommonMachineLibraryActivity extends ToolbarActivity implements
        CommonMachineListFragment.OnMachineListListener,
        CommonReportListFragment.OnReportListListener,
        IMachineInfoFragment.IMachineInformationFragmentListener,
        IReportFragmentListener {

    private static final String TAG = CommonMachineLibraryActivity.class.getSimpleName();

    /**
     * Result extra: the machine (Parcelable) to start a new alignment with.
     */
    public static final String EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT = "EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT";

    static final int REQ_SELECT_PICTURE = 832;
    static final int REQ_ADD_BARCODE = 833;
    static final int REQ_FIND_BARCODE = 834;
    private static final int REQ_MACHINE_DETAILS = 835;
    /**
     * The subclasses handle the tolerance result themselves.
     */
    static final int REQ_EDIT_TOLERANCES = 838;

    public enum Types {
        MACHINE_LIST,
        MACHINE,
        REPORT_LIST,
        REPORT
    }

    /**
     * True when the layout has no details pane, so details and reports open in their own screens.
     */
    protected boolean isSmallScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_library);
        setupToolbar(true);
        setToolbarTitle(R.string.MachineLibraryKey);
        setToolbarSubTitle(null);
        setRightAction(null, null);
        setLeftAction(null, null);

        isSmallScreen = findViewById(R.id.details_container) == null;

        if (savedInstanceState == null) {
            changeContentTo(Types.MACHINE_LIST, false, false, null);
            if (!isSmallScreen) {
                changeContentTo(Types.MACHINE, false, false, null);
            }
        }
    }

    /**
     * Shows a list in the list pane, or a machine or report in the details pane (on a small screen
     * in its own activity, which gets the arguments as extras).
     *
     * @param type           what to show.
     * @param addToBackStack whether Back undoes the change.
     * @param animate        whether the change fades.
     * @param args           the arguments of the fragment or activity, e.g. "ARG_MACHINE_UUID".
     */
    protected void changeContentTo(Types type, boolean addToBackStack, boolean animate, Bundle args) {
        Log.d(TAG, "changeContentTo(" + type + ")");
        switch (type) {
            case MACHINE_LIST:
                showFragment(R.id.list_container, getMachineListFragment(args), CommonMachineListFragment.TAG, addToBackStack, animate);
                break;
            case REPORT_LIST:
                showFragment(R.id.list_container, getReportListFragment(args), CommonReportListFragment.TAG, addToBackStack, animate);
                break;
            case MACHINE:
                if (isSmallScreen) {
                    startActivityForResult(withExtras(getMachineDetailIntent(args), args), REQ_MACHINE_DETAILS);
                } else {
                    showFragment(R.id.details_container, getMachineDetailsFragment(args), CommonMachineDetailsFragment.TAG, addToBackStack, animate);
                }
                break;
            case REPORT:
                if (isSmallScreen) {
                    startActivity(withExtras(getReportDetailIntent(args), args));
                } else {
                    showFragment(R.id.details_container, getReportDetailsFragment(args), CommonReportFragment.TAG, addToBackStack, animate);
                }
                break;
        }
    }

    private static Intent withExtras(Intent intent, Bundle args) {
        if (args != null) {
            intent.putExtras(args);
        }
        return intent;
    }

    /**
     * A fragment that is already shown stays; its getter has handed it the new arguments.
     */
    private void showFragment(int containerId, Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        if (fragment.isAdded()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * Hands the machine back to the caller for a new alignment and closes the library.
     */
    protected void passMachineAndFinish(Machine machine) {
        Intent data = new Intent();
        data.putExtra(EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT, machine);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment reports = getSupportFragmentManager().findFragmentByTag(CommonReportListFragment.TAG);
        if (reports != null && reports.isAdded()) {
            onCloseReportsList();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------
    // Machine list, report list and report callbacks
    // ---------------------------------------------

    @Override
    public void onSelectedMachineReports(String machineUuid) {
        Bundle args = new Bundle();
        args.putString("ARG_MACHINE_UUID", machineUuid);
        changeContentTo(Types.REPORT_LIST, false, true, args);
    }

    @Override
    public void onCloseReportsList() {
        changeContentTo(Types.MACHINE_LIST, false, true, null);
    }

    @Override
    public void onReportSelected(boolean fromCache, long reportId) {
        Bundle args = new Bundle();
        args.putLong(CommonReportFragment.ARG_REPORT_ID, reportId);
        changeContentTo(Types.REPORT, false, true, args);
    }

    @Override
    public void onScanQrCode() {
        startBarcodeReader(this, REQ_FIND_BARCODE);
    }

    // ---------------------------------------------
    // Machine details callbacks
    // ---------------------------------------------

    @Override
    public void onLaunchQrReader(boolean hasTag) {
        if (!hasTag) {
            startBarcodeReader(this, REQ_ADD_BARCODE);
        } else {
            final String machineUuid = getSelectedMachineUuid(this);
            confirmQrCodeRemoval(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteQrCodeFor(machineUuid);
                }
            });
        }
    }

    @Override
    public void onPhotoRequest() {
        requestPhoto(this);
    }

    @Override
    public void onPhotosRequest(int photoIndex) {
        // A library machine has a single photo.
    }

    @Override
    public void onEditTolerances(int couplingDiameter) {
        EditTolerancesActivity.startActivityForResult(this, findViewById(android.R.id.content), null,
                couplingDiameter, REQ_EDIT_TOLERANCES, null);
    }

    /**
     * Library edits are written at once, so there is nothing left to hand back.
     */
    @Override
    public void onMachineInformation(Machine machine) {
    }

    @Override
    public void onUpdateDistances() {
    }

    @Override
    public void onUpdateLiveChocks() {
    }

    @Override
    public void onUpdateCouplingDiameter() {
    }

    @Override
    public void onEditThermalGrowthCompensation() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_MACHINE_DETAILS && resultCode == Activity.RESULT_OK) {
            // The details screen chose its machine for a new alignment: hand it on.
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (requestCode == REQ_ADD_BARCODE && resultCode == Activity.RESULT_OK) {
            requestAddBarCode((Barcode) data.getParcelableExtra(BarcodeReaderActivity.EXTRA_BARCODE_KEY));
        } else if (requestCode == REQ_FIND_BARCODE && resultCode == Activity.RESULT_OK) {
            requestFindBarCode((Barcode) data.getParcelableExtra(BarcodeReaderActivity.EXTRA_BARCODE_KEY));
        } else if (requestCode == REQ_SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            ContentValues values = storePicture(this, data);
            String machineUuid = getSelectedMachineUuid(this);
            if (values != null && !TextUtils.isEmpty(machineUuid)) {
                selectedPicture(machineUuid, values);
            }
        }
    }

    // ---------------------------------------------
    // QR code and photo flows, shared with the details screen
    // ---------------------------------------------

    /**
     * The UUID of the machine the details fragment shows, or null.
     */
    static String getSelectedMachineUuid(PermissionsHandlingActivity activity) {
        CommonMachineDetailsFragment details = (CommonMachineDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CommonMachineDetailsFragment.TAG);
        return details != null && details.isAdded() ? details.getMachineUuid() : null;
    }

    /**
     * Opens the barcode reader, asking for the camera first when needed; the permission request
     * carries the same request code, so the grant continues the same flow.
     */
    static void startBarcodeReader(PermissionsHandlingActivity activity, int requestCode) {
        if (activity.hasPermissions(Manifest.permission.CAMERA)) {
            activity.startActivityForResult(new Intent(activity, BarcodeReaderActivity.class), requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * Continues the barcode or photo flow once the camera permission is granted.
     */
    static void onPermissionResult(PermissionsHandlingActivity activity, int requestCode, int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == REQ_ADD_BARCODE || requestCode == REQ_FIND_BARCODE) {
            activity.startActivityForResult(new Intent(activity, BarcodeReaderActivity.class), requestCode);
        } else if (requestCode == REQ_SELECT_PICTURE) {
            pickPhoto(activity);
        }
    }

    static void confirmQrCodeRemoval(Activity activity, DialogInterface.OnClickListener onRemove) {
        new SkfAlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(activity.getString(R.string.RemoveQRCodeKey))
                .setMessage(activity.getString(R.string.RemoveQRCodeKey))
                .setNegativeButton(activity.getString(R.string.CancelKey), null)
                .setPositiveButton(activity.getString(R.string.YesKey), onRemove)
                .create()
                .show();
    }

    /**
     * Lets the user pick a picture, asking for the camera first when needed.
     */
    static void requestPhoto(PermissionsHandlingActivity activity) {
        if (activity.hasPermissions(Manifest.permission.CAMERA)) {
            pickPhoto(activity);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQ_SELECT_PICTURE);
        }
    }

    /**
     * Lets the user pick a picture from the gallery or take one with the camera.
     */
    private static void pickPhoto(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        Intent chooser = Intent.createChooser(pick, activity.getString(R.string.MachineInfoSelectPhotoKey));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        activity.startActivityForResult(chooser, REQ_SELECT_PICTURE);
    }

    /**
     * Stores the picture of a pick result (a content URI, or the camera's bitmap under "data") as a
     * photo file in the app's files.
     *
     * @return the machine columns to update ("photodata": the file name, "thumbnail": the
     * thumbnail's bytes), or null when the result holds no readable picture.
     */
    static ContentValues storePicture(Activity activity, Intent data) {
        Bitmap bitmap = null;
        if (data != null && data.getData() != null) {
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "Cannot read picture: " + e.getMessage());
            }
        } else if (data != null && data.getExtras() != null) {
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        if (bitmap == null) {
            return null;
        }
        String fileName = ImageHelper.generateFilename();
        ImageHelper.storeImage(ImageHelper.scaleBitmap(bitmap, ImageHelper.getReportSize()),
                ImageHelper.generateFullPath(activity, fileName));
        ContentValues values = new ContentValues();
        values.put("photodata", fileName);
        values.put("thumbnail", ImageHelper.getBytes(ImageHelper.scaleBitmap(bitmap, ImageHelper.getThumbnailSize())));
        return values;
    }

    // ---------------------------------------------
    // Implemented by the app
    // ---------------------------------------------

    /**
     * Stores a machine's new photo.
     *
     * @param machineUuid the machine.
     * @param values      "photodata" and "thumbnail".
     */
    protected abstract void selectedPicture(String machineUuid, ContentValues values);

    /**
     * Stores tolerances ("speed", "ang_err", "offset_err", "coupling") for the selected machine.
     */
    protected abstract void requestEditTolerance(Bundle arguments);

    /**
     * Attaches a scanned code to the selected machine.
     */
    protected abstract void requestAddBarCode(Barcode barcode);

    /**
     * Selects the machine that has the scanned code.
     */
    protected abstract void requestFindBarCode(Barcode barcode);

    protected abstract void deleteQrCodeFor(String machineUuid);

    protected abstract void removeSignature(long reportId);

    protected abstract CommonMachineListFragment getMachineListFragment(Bundle args);

    protected abstract CommonReportListFragment getReportListFragment(Bundle args);

    protected abstract CommonMachineDetailsFragment getMachineDetailsFragment(Bundle args);

    protected abstract CommonReportFragment getReportDetailsFragment(Bundle args);

    /**
     * The activity that shows a machine on a small screen; it gets the arguments as extras.
     */
    protected abstract Intent getMachineDetailIntent(Bundle args);

    /**
     * The activity that shows a report on a small screen; it gets the arguments as extras.
     */
    protected abstract Intent getReportDetailIntent(Bundle args);
}
