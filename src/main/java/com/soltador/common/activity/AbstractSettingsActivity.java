/*
 * Hosts a settings screen in a dialog layout and turns callbacks from its settings fragment into
 * synchronous writes to the default shared preferences. Photo requests record a target slot in
 * pickedPhotoIndex, check camera and storage permissions, and open a chooser offering content
 * pickers and the camera. If permission must first be asked for, onRequestPermissionsResult opens
 * the chooser after a grant. Results return through onActivityResult by request code: a logo image
 * is decoded, scaled and saved, with its filename kept under "company_logo_file", and a device
 * selection stores or clears the chosen unit serials.
 */
package com.soltador.common.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.ISettingsFragment;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class AbstractSettingsActivity extends PermissionsHandlingActivity implements ISettingsFragment.SettingsFragmentListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = AbstractSettingsActivity.class.getSimpleName();

    private static final int SELECT_PICTURE = 1;
    private static final int SELECT_DEVICES = 2;
    /**
     * Extra report photos use this base plus the photo index, so index 2 gives request code 34578;
     * onActivityResult matches codes from this base up to the base plus the
     * max_extra_report_photos resource.
     */
    private static final int SELECT_EXTRA_PICTURES = 34576;
    private SharedPreferences mPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;
    private ISettingsFragment mSettingsFragment;
    /**
     * -1 targets the company logo, zero or more an extra report photo slot; the value survives the
     * permission round trip so a later grant still picks for the right slot.
     */
    private int pickedPhotoIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_for_dialog);
        // The landscape lock depends on a resource flag and is applied again in
        // onConfigurationChanged.
        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Every callback and result handler below writes through this instance, so it must be set
        // before any of them run.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null) {
            // Get the Uri of the selected file
            Uri uri = data.getData();
            Bitmap bitmap = null;
            // A camera capture can return no uri, in which case the thumbnail bitmap arrives in
            // the "data" extra.
            if (uri == null)
                bitmap = (Bitmap) data.getExtras().get("data");
            else if (data.getDataString() != null && data.getDataString().contains("docs.storage")) {
                try {
                    InputStream stream = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Other uris are resolved to a file path, which ImageHelper uses to rotate the
                // decoded bitmap.
                String path = ImageHelper.getPath(this, uri);
                Bitmap origBitmap = BitmapFactory.decodeFile(path);
                bitmap = ImageHelper.getRotatedBitmap(path, origBitmap);
            }

            // Only the generated filename is saved in preferences, not the full output path built
            // from it.
            String filename = ImageHelper.generateFilename();
            String outputPath = ImageHelper.generateFullPath(this, filename);
            ImageHelper.storeImage(ImageHelper.scaleBitmap(bitmap, ImageHelper.getLogoSize()), outputPath);

            mPrefs.edit().putString("company_logo_file", filename).commit();
        } else if (requestCode >= SELECT_EXTRA_PICTURES && requestCode <= SELECT_EXTRA_PICTURES + getResources().getInteger(R.integer.max_extra_report_photos) && resultCode == RESULT_OK) {
            // Extra report photos are not processed here
        } else if (requestCode == SELECT_DEVICES && resultCode == RESULT_OK) {
            boolean demo = SelectDeviceActivity.getDemoMode(data.getExtras());
            Log.v(TAG, "Select devices with demo mode: " + demo);

            //Save selected units if not demo mode
            if (!demo) {
                // The stationary unit supplies both the model name and its serial, while the
                // movable unit supplies only its serial.
                MeasuringUnit unit = MeasuringUnitManager.getMovable();
                MeasuringUnit station = MeasuringUnitManager.getStationary();

                mPrefs.edit()
                        .putString("device_model", station.getName())
                        .putString("device_stationary", station.getSerialNo())
                        .putString("device_movable", unit.getSerialNo())
                        .commit();
            } else {
                //Clear old ones
                mPrefs.edit()
                        .remove("device_model")
                        .remove("device_stationary")
                        .remove("device_movable")
                        .commit();
            }
        } else {
            // Other codes, including a logo or device result that was not RESULT_OK, go to the
            // parent handler.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSelectDevicesRequest() {
        // SELECT_DEVICES makes the outcome arrive in the device branch of onActivityResult.
        SelectDeviceActivity.startActivityForResult(this, findViewById(android.R.id.content), true, false, null, null, true, SELECT_DEVICES);
    }

    @Override
    public void onFilterLengthChanged(final int value) {
        // Each settings callback stores its value under a fixed key with commit, which writes
        // before returning.
        mPrefs.edit().putInt("filter_length", value).commit();
    }

    @Override
    public void onAngularErrorChanged(final boolean value) {
        mPrefs.edit().putBoolean("angular_error_gap", value).commit();
    }

    @Override
    public void onLiveSensorValues(final boolean value) {
        mPrefs.edit().putBoolean("live_sensors", value).commit();
    }

    @Override
    public void onAutoMeasure(final boolean value) {
        mPrefs.edit().putBoolean("auto_measure", value).commit();
    }

    @Override
    public void onFixedAngles(final boolean value) {
        mPrefs.edit().putBoolean("fixed_positions", value).commit();
    }

    @Override
    public void onUseExtendedFilter(final boolean value) {
        mPrefs.edit().putBoolean("extended_filter", value).commit();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the order
        // isCameraAndStoragePermissionGranted requests them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Permission granted
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pickPhoto();
    }

    @Override
    public void onPhotoRequest() {
        // Resetting to -1 routes the chooser result to the SELECT_PICTURE logo branch.
        pickedPhotoIndex = -1;
        if(isCameraAndStoragePermissionGranted())
            pickPhoto();
    }

    @Override
    public void onPhotosRequest(final int index) {
        // The index is stored before the permission check so that a grant arriving later still
        // uses it in pickPhoto.
        pickedPhotoIndex = index;
        if(isCameraAndStoragePermissionGranted())
            pickPhoto();
    }

    private void pickPhoto() {
        Intent getIntent = new Intent();
        getIntent.setType("image/*");
        getIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent chooserIntent = Intent.createChooser(getIntent, getResources().getString(R.string.MachineInfoSelectPhotoKey));
        // Passing the camera intent as an initial intent lists it beside the content pickers in
        // one chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

        // The request code carries the slot: index 0 launches with 34576, while -1 launches with
        // SELECT_PICTURE.
        if (pickedPhotoIndex > -1)
            startActivityForResult(chooserIntent, SELECT_EXTRA_PICTURES + pickedPhotoIndex);
        else
            startActivityForResult(chooserIntent, SELECT_PICTURE);

        // Resetting here makes a later request default to the logo unless it sets an index again.
        pickedPhotoIndex = -1;
    }

    public boolean isCameraAndStoragePermissionGranted() {
        // Runtime permissions are required from Marshmallow on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
           // We ask user to allow using camera and write external storage
            if(!hasPermissions(permissions)) {
                // Returning false stops the caller; the answer comes back in
                // onRequestPermissionsResult, which then opens the chooser.
                ActivityCompat.requestPermissions(this, permissions, 1);
                return false;
            }
            else
               return true;
        }
        else
           return true;
    }

    public ISettingsFragment getSettingsFragment() {
        return mSettingsFragment;
    }

    public void setSettingsFragment(ISettingsFragment settingsFragment) {
        this.mSettingsFragment = settingsFragment;
    }

}
