/*
 * Hosts the machine-information fragment in a dialog-styled screen and answers its callbacks by
 * launching the tolerance editor, the barcode reader or a photo picker, then applying each result
 * in onActivityResult. For photos, onPhotoRequest or onPhotosRequest records which slot is wanted
 * and checks camera and storage permissions. When permission is missing,
 * onRequestPermissionsResult later calls pickPhoto, which encodes the slot in the request code and
 * points the camera at GlobalValues.output. The onUpdate callbacks set flags that
 * onMachineInformation returns to the caller, who reads them with the static getters.
 * GlobalValues.output is saved and restored across recreation so a camera capture can still be
 * located afterwards.
 */
package com.soltador.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonMachineInfoFragment;
import com.soltador.common.fragment.IMachineInfoFragment;
import com.soltador.common.object.ReduceBitmapSize;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Timestamp;

/**
 * Subclasses supply QR code deletion and thermal growth editing; every other fragment callback
 * shown here is handled in this class.
 */
@SuppressWarnings("Convert2Diamond")
public abstract class CommonMachineInfoActivity extends PermissionsHandlingActivity implements
        IMachineInfoFragment.IMachineInformationFragmentListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = CommonMachineInfoActivity.class.getSimpleName();
    private static final String LOG_CAMERA = "LOG_CAMERA";
    /**
     * Used both as a permission request code and as the activity request code for the barcode
     * reader, so onRequestPermissionsResult can tell barcode requests from photo requests.
     */
    protected static final int REQ_ADD_BARCODE = 63;
    /**
     * Keys of the boolean extras in the result intent; callers should read them through the static
     * getters below.
     */
    public static final String UPDATED_LIVE_CHOCKS = "updated_live_chocks";
    public static final String UPDATED_DISTANCES_KEY = "updated_distances";
    public static final String UPDATED_GAP_VALUE = "updated_gap_value";
    protected static final int REQ_FIND_BARCODE = 66;
    public static final String ON_REVERSE_SIDE_KEY = "reverse_side";

    private boolean mDistancesUpdated;
    private boolean mLiveChocksUpdated;
    private boolean mGapValueUpdated;
    private boolean mOnReverseSide;
    /**
     * -1 selects the main report photo and 0 or more selects an extra photo slot; pickPhoto resets
     * it to -1 after each launch.
     */
    private int mPickedPhotoIndex = -1;

    protected CommonMachineInfoFragment mMachineInfoFragment;

    private static final int SELECT_PICTURE = 1;
    /**
     * Base request code for extra photos: slot i is launched as SELECT_EXTRA_PICTURES + i, so slot
     * 2 uses 43115, and onActivityResult maps it back to slot 2.
     */
    private static final int SELECT_EXTRA_PICTURES = 43113;

    public static final int EDIT_TOLERANCE_REQUEST = 11;
    public static final int EDIT_THERMALGROWTH_REQUEST = 12;
    /**
     * Bundle key holding the absolute path of the pending camera output file.
     */
    private static final String STATE_OUTPUT = "STATE_OUTPUT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path so a capture started before the activity was recreated
        // can still be read in onActivityResult.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_OUTPUT) != null) {
            GlobalValues.output = new File(savedInstanceState.getString(STATE_OUTPUT));
        }

        setContentView(R.layout.activity_for_dialog);
        // The landscapeOnly resource can differ per device configuration; when it is true, the
        // screen follows the sensor but stays in landscape.
        if (this.getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Taps outside the dialog-styled window do not close it, so leaving goes through
        // onBackPressed and its canSave check.
        setFinishOnTouchOutside(false);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Read once at creation and exposed through isOnReverseSide; it stays false when the
            // intent has no extras.
            mOnReverseSide = getOnReverseSideFromBundle(extras);
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Only finds the fragment if one tagged "MachineInfoFragment" is already attached when
        // onCreate runs; otherwise the field stays null here.
        mMachineInfoFragment = (CommonMachineInfoFragment) fragmentManager.findFragmentByTag("MachineInfoFragment");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the path only when a camera output file is pending, so the restore in onCreate
        // only runs when one existed.
        if (GlobalValues.output != null) {
            outState.putString(STATE_OUTPUT, GlobalValues.output.getAbsolutePath());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the landscape lock after a configuration change because the resource value may
        // differ in the new configuration.
        if (this.getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onMachineInformation(Machine machine) {

        // The machine argument is not used; the result carries only the three update flags, which
        // stay false unless the matching onUpdate callback ran.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(UPDATED_DISTANCES_KEY, mDistancesUpdated);
        returnIntent.putExtra(UPDATED_LIVE_CHOCKS, mLiveChocksUpdated);
        returnIntent.putExtra(UPDATED_GAP_VALUE, mGapValueUpdated);

        setResult(Activity.RESULT_OK, returnIntent);

        Log.d(TAG, "onMachineInformation() ");
        finish();
    }

    @Override
    public void onEditTolerances(int couplingDiameter) {
        // The tolerance speed comes from the application's current machine, and the coupling
        // diameter from the fragment; the editor's answer arrives in onActivityResult under
        // EDIT_TOLERANCE_REQUEST.
        Machine machine = ((TksaApplication) this.getApplication()).getMachine();
        String speed = machine.getToleranceRpm();

        EditTolerancesActivity.startActivityForResult(this, findViewById(android.R.id.content),
                speed, couplingDiameter, EDIT_TOLERANCE_REQUEST, null);
    }

    @Override
    public void onBackPressed() {

        // When the fragment reports it cannot save, the back press is swallowed and the screen
        // stays open.
        if (mMachineInfoFragment.canSave()) {

            // Clear the focus before the machine information is sent
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }

            // Sending comes before super.onBackPressed, so the fragment hands on its information
            // while the activity is still running.
            mMachineInfoFragment.sendMachineInformation();

            super.onBackPressed();
        }
    }

    /**
     * Callback for the result from requesting permissions.
     * The barcode request launches the barcode reader, any other granted request picks a photo.
     *
     * @param requestCode  The request code passed when requesting the permissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     * @see ActivityCompat.OnRequestPermissionsResultCallback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult " + requestCode + " grantResults " + grantResults);
        // Barcode requests start the reader without checking grantResults. Every other code, in
        // practice 1 from isCameraAndStoragePermissionGranted, checks only grantResults[0], which
        // is the storage entry of that request. mPickedPhotoIndex is still set from the original
        // request, so the photo goes to the slot first asked for.
        if (requestCode == REQ_FIND_BARCODE || requestCode == REQ_ADD_BARCODE) {
            onScanQrCodesUpdated(requestCode);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhoto();
        }
    }

    /**
     * Launches the barcode reader for the request (find or add) that asked for the camera.
     */
    private void onScanQrCodesUpdated(int requestCode) {
        Log.d(TAG, "onScanQrCodesUpdated ");
        // The permission request code doubles as the activity request code, so a find request
        // stays a find and an add stays an add.
        Intent intent = new Intent(CommonMachineInfoActivity.this, BarcodeReaderActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onUpdateDistances() {
        // These flags are only ever set to true, so once set they stay set for the life of the
        // activity and are reported by onMachineInformation.
        mDistancesUpdated = true;
    }

    @Override
    public void onUpdateLiveChocks() {
        mLiveChocksUpdated = true;
    }

    @Override
    public void onUpdateCouplingDiameter() {
        mGapValueUpdated = true;
    }

    @Override
    public void onPhotoRequest() {
        // -1 marks the main photo; it must be set before pickPhoto, which reads the index and then
        // resets it.
        mPickedPhotoIndex = -1;
        if (isCameraAndStoragePermissionGranted()) {
            pickPhoto();
        }
    }


    @Override
    public void onPhotosRequest(int photoIndex) {
        // The slot index is kept in the field because, when permission is missing, pickPhoto runs
        // later from onRequestPermissionsResult.
        mPickedPhotoIndex = photoIndex;
        if (isCameraAndStoragePermissionGranted()) {
            pickPhoto();
        }
    }

    /**
     * Returns true at once below API 23, where permissions are granted at install. A false result
     * means a request with code 1 was just started and the caller should wait for
     * onRequestPermissionsResult.
     */
    public boolean isCameraAndStoragePermissionGranted() {
        boolean isCameraAndStoragePermissionGranted = true;
        //Check for Marshmellow
        if (Build.VERSION.SDK_INT >= 23) {
            final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (!hasPermissions(permissions)) {
                ActivityCompat.requestPermissions(this, permissions, 1);
                isCameraAndStoragePermissionGranted = false;
            }
        }
        return isCameraAndStoragePermissionGranted;
    }

    @Override
    public void onScanQrCode() {

        // Only the camera is needed for scanning; without it the permission request with
        // REQ_FIND_BARCODE leads to the reader through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {Manifest.permission.CAMERA};
            if (!hasPermissions(permissions)) {
                Log.d(TAG, "onScanQrCode inside if ");
                ActivityCompat.requestPermissions(this, permissions, REQ_FIND_BARCODE);
            } else {
                Log.d(TAG, "onScanQrCode inside else ");
                Intent intent = new Intent(CommonMachineInfoActivity.this, BarcodeReaderActivity.class);
                startActivityForResult(intent, REQ_FIND_BARCODE);
            }
        } else {

            Intent intent = new Intent(CommonMachineInfoActivity.this, BarcodeReaderActivity.class);
            startActivityForResult(intent, REQ_FIND_BARCODE);

        }
    }

    @Override
    public void onLaunchQrReader(boolean hasRcTag) {
        // Without a stored tag the reader is launched to add a code. With a tag, a confirmation
        // dialog offers to remove it through the subclass's deleteQrCodeFor. The two API branches
        // differ only in the permission check.
        Log.d(TAG, "onLaunchQrReader " + hasRcTag + " hasPermissions(CAMERA) " + hasPermissions(Manifest.permission.CAMERA));
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {Manifest.permission.CAMERA};
            if (!hasPermissions(permissions)) {
                Log.d(TAG, "onLaunchQrReader has permission");
                ActivityCompat.requestPermissions(this, permissions, REQ_ADD_BARCODE);
            } else {
                Log.d(TAG, "onLaunchQrReader already has permission");
                if (!hasRcTag) {
                    Log.d(TAG, "onLaunchQrReader not having TAG");
                    Intent intent = new Intent(CommonMachineInfoActivity.this, BarcodeReaderActivity.class);
                    startActivityForResult(intent, REQ_ADD_BARCODE);
                } else {
                    Log.d(TAG, "onLaunchQrReader already having TAG from DB");
                    final Machine machine = ((TksaApplication) getApplication()).getMachine();
                    // The uuid is taken when the dialog is built, so the deletion targets the
                    // machine that was current when the dialog opened.
                    final String machineUuid = machine.getMachineUuid();
                    SkfAlertDialog.Builder builder = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.RemoveQRCodeKey))
                            .setMessage(getString(R.string.RemoveQRCodeKey))
                            .setNegativeButton(getString(R.string.CancelKey), null)
                            .setPositiveButton(getString(R.string.YesKey), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteQrCodeFor(machineUuid);
                                }
                            })
                            .create()
                            .show();
                }
            }
        } else {
            Log.d(TAG, "Pre Marshmellow devices");
            if (!hasRcTag) {
                Intent intent = new Intent(CommonMachineInfoActivity.this, BarcodeReaderActivity.class);
                startActivityForResult(intent, REQ_ADD_BARCODE);
            } else {
                final Machine machine = ((TksaApplication) getApplication()).getMachine();
                final String machineUuid = machine.getMachineUuid();
                SkfAlertDialog.Builder builder = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.RemoveQRCodeKey))
                        .setMessage(getString(R.string.RemoveQRCodeKey))
                        .setNegativeButton(getString(R.string.CancelKey), null)
                        .setPositiveButton(getString(R.string.YesKey), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteQrCodeFor(machineUuid);
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Called only from the confirmation dialog's positive button, with the uuid of the machine
     * current when the dialog was built.
     */
    protected abstract void deleteQrCodeFor(String machineUuid);

    @Override
    protected void onActivityResult(int motorOrGeneratorRequestCode, int resultCode, Intent data) {
        Bitmap bitmap;
        Log.v(TAG, "onActivityResult() " + motorOrGeneratorRequestCode + " " + resultCode);
        Machine machine = ((TksaApplication)getApplication()).getMachine();
        if (motorOrGeneratorRequestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            // From API 29 (Q), a result whose intent has no data URI is treated as a camera
            // capture written to GlobalValues.output; a view intent with that file's URI is built
            // so getPictureFromResult can decode it like a picked file. Below Q, a null intent
            // means the camera.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && data != null) {
                if (data.getData() == null) {
                    Log.d(LOG_CAMERA, "FROM CAMERA version 10");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(GlobalValues.output), "image/jpeg");
                    bitmap = getPictureFromResult(intent);
                } else {
                    Log.d(LOG_CAMERA, "FROM gallery version 10");
                    bitmap = getPictureFromResult(data);
                }
            }else {
                if (data == null) {
                    Log.d(LOG_CAMERA, "FROM CAMERA");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(GlobalValues.output), "image/jpeg");
                    bitmap = getPictureFromResult(intent);
                }else{
                    Log.d(LOG_CAMERA, "FROM gallery");
                    bitmap = getPictureFromResult(data);
                }
            }

            // The picture is scaled to report size and written under a fresh name, then reloaded
            // through ReduceBitmapSize from getFilesDir(); the reload finds it only where
            // generateFullPath resolves into that directory.
            String photoFileName = ImageHelper.generateFilename();
            String photoFilePath = ImageHelper.generateFullPath(this, photoFileName);
            ImageHelper.storeImage(ImageHelper.scaleBitmap(bitmap, ImageHelper.getReportSize()), photoFilePath);


            Log.d(LOG_CAMERA, "file name = " + photoFileName);

            File photoFile = new File(this.getFilesDir(), photoFileName);
            bitmap = ReduceBitmapSize.decodeFile(photoFile);

            Log.d(LOG_CAMERA, "Bitmap Size = "+bitmap.getByteCount());
            Log.d(TAG, "Files dir " + this.getFilesDir());

            Log.d(LOG_CAMERA, "file name = " + photoFileName+", bitmap size"+bitmap.getByteCount());
            // -1 tells the fragment this is the main photo rather than an extra slot.
            mMachineInfoFragment.setPhoto(-1, photoFileName, bitmap);

        } else if (motorOrGeneratorRequestCode >= SELECT_EXTRA_PICTURES &&
                motorOrGeneratorRequestCode < SELECT_EXTRA_PICTURES + getResources().getInteger(R.integer.max_extra_report_photos) &&
                resultCode == Activity.RESULT_OK) {

            // Recovers the slot from the request code, for example 43114 - 43113 = 1; the range
            // check above limits it to 0 up to max_extra_report_photos - 1.
            int index = motorOrGeneratorRequestCode - SELECT_EXTRA_PICTURES;
            Log.d(LOG_CAMERA, "onActivityResult2");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && data != null) {
                if (data.getData() == null) {
                    Log.d(LOG_CAMERA, "FROM CAMERA version 10");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(GlobalValues.output), "image/jpeg");
                    bitmap = getPictureFromResult(intent);
                } else {
                    Log.d(LOG_CAMERA, "FROM gallery version 10");
                    bitmap = getPictureFromResult(data);
                }
            }else {
                if (data == null) {
                    Log.d(LOG_CAMERA, "FROM CAMERA");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(GlobalValues.output), "image/jpeg");
                    bitmap = getPictureFromResult(intent);
                }else {
                    Log.d(LOG_CAMERA, "FROM gallery");
                    bitmap = getPictureFromResult(data);
                }
            }

            String photoFileName = ImageHelper.generateFilename();
            String photoFilePath = ImageHelper.generateFullPath(this, photoFileName);
            ImageHelper.storeImage(ImageHelper.scaleBitmap(bitmap, ImageHelper.getReportSize()), photoFilePath);
            File photoFile = new File(this.getFilesDir(), photoFileName);
            bitmap = ReduceBitmapSize.decodeFile(photoFile);
            Log.d(TAG, "File extra Image " + photoFile.getAbsolutePath());
            Log.d(TAG, "Files extra dir " + this.getFilesDir());
            mMachineInfoFragment.setPhoto(index, photoFileName, bitmap);

        } else if (motorOrGeneratorRequestCode == EDIT_TOLERANCE_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {

                Log.d(LOG_CAMERA, "onActivityResult3");

                // The editor returns its values as extras named index, speed, ang_err, offset_err
                // and coupling. The first four update the shared machine in place before the
                // fragment is refreshed, while coupling only goes to the fragment.
                Bundle bundle = data.getExtras();

                int tolEnumIndex = bundle.getInt("index");
                machine.setToleranceIndex(tolEnumIndex);

                String speed = bundle.getString("speed");
                machine.setToleranceRpm(speed);

                double angErr = bundle.getDouble("ang_err");
                machine.setAcceptableAngleTolerance(angErr);

                double offErr = bundle.getDouble("offset_err");
                machine.setAcceptableOffsetTolerance(offErr);

                int index = bundle.getInt("coupling");

                mMachineInfoFragment.updateTolerances(index, speed, angErr, offErr);
            }
        } else if (motorOrGeneratorRequestCode == EDIT_THERMALGROWTH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();

                Log.d(LOG_CAMERA, "onActivityResult4");
                // The whole machine is replaced by the parcel from the target values editor, so
                // the fragment is refreshed afterwards to read the new compensation.
                Machine updatedMachine = bundle.getParcelable(CommonEditTargetValuesActivity.EXTRA_UPDATED_MACHINE);

                // Update the machine
                TksaApplication application = ((TksaApplication) getApplication());
                application.setMachine(updatedMachine);

                // Update the UI
                mMachineInfoFragment.updateThermalGrowthCompensation();
            }
        } else {
            Log.d(LOG_CAMERA, "onActivityResult5");
            // The barcode request codes 63 and 66 are not matched above, so in this class their
            // results reach the superclass here.
            super.onActivityResult(motorOrGeneratorRequestCode, resultCode, data);
        }
    }

    /**
     * Chooses a decoder by the intent's content. With no URI it takes the thumbnail Bitmap from
     * the "data" extra. With a URI string containing "docs.storage" it reads through the content
     * resolver, leaving the bitmap null if the stream cannot be opened. Otherwise it resolves a
     * file path, decodes it and rotates it with ImageHelper.
     */
    private Bitmap getPictureFromResult(Intent data) {

        Uri selectedImageUri = data.getData();
        Bitmap bitmap = null;

        if (selectedImageUri == null) {
            Bundle extras = data.getExtras();
            bitmap = (Bitmap) extras.get("data");
        } else if (data.getDataString() != null && data.getDataString().contains("docs.storage")) {
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(selectedImageUri);
                bitmap = BitmapFactory.decodeStream(imageStream);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {

            String imagePath = ImageHelper.getPath(this, selectedImageUri);

            //Read in the image & orient it if need be
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel instead of 4, so a 4000 x 3000 picture takes about
            // 24 MB instead of 48 MB; dithering softens the reduced colour depth.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            o.inDither = true;

            bitmap = BitmapFactory.decodeFile(imagePath, o);

            bitmap = ImageHelper.getRotatedBitmap(imagePath, bitmap);
        }

        return bitmap;
    }

    /**
     * Builds a chooser over gallery content with the camera added as an initial option. The camera
     * writes to a new file in the public DCIM folder, named from the current Timestamp string plus
     * ".jpeg", and that file is kept in GlobalValues.output for onActivityResult and saved state.
     */
    private void pickPhoto() {
        // Creating intent to receive image
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Camera capture offered alongside the image gallery
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        Timestamp lastImported = new Timestamp(System.currentTimeMillis());
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Create a media file name
        GlobalValues.output = new File(mediaStorageDir, lastImported.toString()+ ".jpeg");


        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(GlobalValues.output));
        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.MachineInfoSelectPhotoKey));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureIntent });

        // An index below -1 launches nothing; either way the index goes back to -1, so the next
        // request must set it again.
        if (mPickedPhotoIndex == -1) {
            startActivityForResult(chooser, SELECT_PICTURE);
        } else if (mPickedPhotoIndex > -1) {
            startActivityForResult(chooser, SELECT_EXTRA_PICTURES + mPickedPhotoIndex);
        }
        mPickedPhotoIndex = -1;

    }

    /**
     * These getters read the result flags; an absent key reads as false, Bundle's default.
     */
    public static boolean getUpdatedLiveChocks(Bundle bundle) {
        return bundle.getBoolean(UPDATED_LIVE_CHOCKS);
    }

    public static boolean getUpdatedDistances(Bundle bundle) {
        return bundle.getBoolean(UPDATED_DISTANCES_KEY);
    }

    public static boolean getUpdatedGapValue(Bundle bundle) {
        return bundle.getBoolean(UPDATED_GAP_VALUE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On touch-down only, when the focused EditText's resource name matches the fragment's
        // getEditText_id (ignoring case) and the touch falls outside that field's visible
        // rectangle, focus is cleared and the keyboard hidden. The event is passed on in every
        // case, so the touched view still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            //hide the keyboard when touched outside the edittext
            if (view instanceof EditText && mMachineInfoFragment.getEditText_id().equalsIgnoreCase(getCurrentFocus().getResources().getResourceName(getCurrentFocus().getId()))) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reads the reverse-side flag that starters of this activity put under ON_REVERSE_SIDE_KEY;
     * absent means false.
     */
    public static boolean getOnReverseSideFromBundle(Bundle bundle) {
        return bundle.getBoolean(ON_REVERSE_SIDE_KEY);
    }

    /**
     * Set only in onCreate from the launching intent; false when the intent had no extras.
     */
    public boolean isOnReverseSide() {
        return mOnReverseSide;
    }

    /**
     * Left to subclasses; if one launches its editor with EDIT_THERMALGROWTH_REQUEST,
     * onActivityResult installs the returned machine and refreshes the fragment.
     */
    @Override
    public abstract void onEditThermalGrowthCompensation();
}
