/*
 * Base class for the report editing dialog. It reads the report id from the intent, hosts the edit
 * fragment that the subclass builds, and serves the fragment's requests for a machine photo, extra
 * photos and a signature. A photo request passes the permission check and then pickPhoto, which
 * launches a chooser combining the gallery with a camera capture written to the output file.
 * onActivityResult decodes the chosen or captured image, scales it and stores it under a new name.
 * It then passes the name and a reduced bitmap back to the fragment. The output path is kept in
 * saved state, and an ACTION_UP outside the measured container triggers the fragment's done
 * action.
 */
package com.soltador.common.activity;

import android.Manifest;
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
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.common.object.ReduceBitmapSize;
import com.soltador.objects.Report;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.Date;

public abstract class CommonEditReportActivity extends PermissionsHandlingActivity implements
        CommonEditReportFragment.IFragmentListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = CommonEditReportActivity.class.getSimpleName();

    /*
        Used to store report id (instead of whole report object) in extras.
     */
    protected static final String EXTRA_REPORT_ID = "EXTRA_REPORT_ID";

    /*
        Deprecated, used only to support old fashion bundle reports.
     */
    @Deprecated
    public static final String REPORT_BUNDLE_KEY = "report";

    public static final String REPORT_WAS_SIGNED = "REPORT_WAS_SIGNED";

    /**
     * Stays 0 when the intent carries no report id; it is passed to the fragment factory and to
     * the signature screen.
     */
    private long mReportId;

    private CommonEditReportFragment mEditReportFragment;
    /**
     * Reads a whole Report parcelled under REPORT_BUNDLE_KEY; Bundle.getParcelable returns null
     * when that key is absent.
     */
    @Deprecated
    public static Report getReport(Bundle b){
        return (Report)b.getParcelable(REPORT_BUNDLE_KEY);
    }


    /**
     * False until measureViewBounds runs, and reset by onConfigurationChanged so the next onStart
     * or touch measures again.
     */
    private boolean mViewBoundsInit = false;
    private int mViewBoundsLeft;
    private int mViewBoundsTop;
    private Rect mViewBoundsRect;
    /**
     * Both codes lie below ACTION_SELECT_EXTRA_PHOTOS, so the branches in onActivityResult never
     * match the same code.
     */
    private static final int ACTION_SELECT_PICTURE = 1;
    private static final int ACTION_MAKE_SIGNATURE = 2;
    // Request codes from this value upwards carry the index of the extra photo
    private static final int ACTION_SELECT_EXTRA_PHOTOS = 12345;
    /**
     * Saved-state key for the absolute path of the camera target file.
     */
    private static final String STATE_OUTPUT = "STATE_OUTPUT";

    /**
     * -1 selects the machine photo, and 0 or more selects an extra photo slot. The request
     * handlers set it and pickPhoto reads and resets it. When a permission request comes first,
     * the value set before the request is what pickPhoto later reads when called from
     * onRequestPermissionsResult.
     */
    private int mPickedPhotoIndex = -1;
    /**
     * Camera target file, set in pickPhoto. When the result intent is null or has no data URI, the
     * result handler reads the image from this file.
     */
    File output;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is restored before anything else because a result can be delivered to a
        // recreated activity, and the handler then needs output.
        if(savedInstanceState != null && savedInstanceState.getString(STATE_OUTPUT) != null) {
            output = new File(savedInstanceState.getString(STATE_OUTPUT));
        }

        setContentView(R.layout.activity_for_dialog);
        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Bundle extras = getIntent().getExtras();
        // Without the extra, mReportId keeps its default of 0 and the fragment is built for that
        // id.
        if(extras != null && extras.containsKey(EXTRA_REPORT_ID)) {
            mReportId = extras.getLong(EXTRA_REPORT_ID);
        }

        // A fragment restored after recreation is reused; the factory runs only on first creation,
        // so the container never gets two edit fragments.
        mEditReportFragment = (CommonEditReportFragment)getSupportFragmentManager().findFragmentByTag(CommonEditReportFragment.TAG);
        if(mEditReportFragment == null) {
            mEditReportFragment = getEditReportFragment(mReportId);
            getSupportFragmentManager().beginTransaction().add(R.id.container, mEditReportFragment, CommonEditReportFragment.TAG).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // output is null until the first photo pick, and in that case nothing is saved.
        if(output != null) {
            outState.putString(STATE_OUTPUT, output.getAbsolutePath());
        }
    }

    /**
     * Subclasses build the concrete fragment for the given id; it is called only when no fragment
     * is registered under the tag.
     */
    protected abstract CommonEditReportFragment getEditReportFragment(long reportId);

    @Override
    public void onStart() {
        super.onStart();
        // Bounds are captured once and cleared on configuration change so they are re-measured.
        // They are read in onStart, which can run before layout, so they are read again on touch
        // while empty or cleared.
        if(!mViewBoundsInit) {
            measureViewBounds();
        }
    }

    /**
     * Takes the container's edges relative to its parent. Before layout they are all 0, which
     * gives an empty Rect, and onTouchEvent treats that as a reason to measure again.
     */
    private void measureViewBounds() {
        View v = findViewById(R.id.edit_report_container);
        mViewBoundsLeft = v.getLeft();
        mViewBoundsTop = v.getTop();
        mViewBoundsRect = new Rect(mViewBoundsLeft, mViewBoundsTop, v.getRight(), v.getBottom());
        mViewBoundsInit = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mViewBoundsInit = false;
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the array requested
        // by isCameraAndStoragePermissionGranted. The request code is not examined here.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            pickPhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent selectedImageIntent) {
        Log.v(TAG, "onActivityResult() " + requestCode);
        if (requestCode == ACTION_SELECT_PICTURE && resultCode == RESULT_OK) {
            Bitmap b = null;
            // On API 29 and above, a result with no intent or no data URI is treated as a camera
            // capture and read from output. Below 29, only a null intent is; a non-null intent
            // goes to getBitmapFromResult, which takes the bitmap from its "data" extra when the
            // URI is null.
            if (Build.VERSION.SDK_INT >= 29) {
                if (selectedImageIntent == null) {
                   // The output file URI is wrapped in an intent so that getBitmapFromResult
                   // decodes camera captures through the same file-path branch as gallery picks.
                   Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output), "image/jpeg");
                    b = getBitmapFromResult(intent);
                } else if (selectedImageIntent.getData() == null) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output), "image/jpeg");
                    b = getBitmapFromResult(intent);

                } else
                    b = getBitmapFromResult(selectedImageIntent);
            } else {
                if (selectedImageIntent == null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output), "image/jpeg");
                    b = getBitmapFromResult(intent);
                } else
                    b = getBitmapFromResult(selectedImageIntent);
            }
            // Each stored image gets a freshly generated filename and is scaled to the report size
            // before it is written.
            String storedFileName = ImageHelper.generateFilename();
            String storedFullPath = ImageHelper.generateFullPath(this, storedFileName);
            b = ImageHelper.scaleBitmap(b, ImageHelper.getReportSize());
            ImageHelper.storeImage(b, storedFullPath);

            // The stored file is looked up again by its bare name in getFilesDir(), so the path
            // from generateFullPath has to point into that directory for the preview to show the
            // file just written.
            File f = new File(getFilesDir(), storedFileName);

            b = ReduceBitmapSize.decodeFile(f);
            Log.d(TAG, "Files dir "+ getFilesDir());
            // The fragment receives the stored filename, not the full path, together with the
            // reduced preview bitmap.
            mEditReportFragment.setMachinePhoto(storedFileName, b);
        } else if (requestCode >= ACTION_SELECT_EXTRA_PHOTOS && requestCode <= (ACTION_SELECT_EXTRA_PHOTOS + getResources().getInteger(R.integer.max_extra_report_photos)) && resultCode == RESULT_OK) {
            // The slot index is recovered from the request code, for example 12347 - 12345 = 2.
            int index = requestCode - ACTION_SELECT_EXTRA_PHOTOS;
            Bitmap b = null;
            if (Build.VERSION.SDK_INT >= 29) {
                if (selectedImageIntent == null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output), "image/jpeg");
                    b = getBitmapFromResult(intent);
                } else if (selectedImageIntent.getData() == null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output), "image/jpeg");
                    b = getBitmapFromResult(intent);
                } else
                    b = getBitmapFromResult(selectedImageIntent);
            } else {
                if (selectedImageIntent == null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output), "image/jpeg");
                    b = getBitmapFromResult(intent);
                } else
                    b = getBitmapFromResult(selectedImageIntent);
            }
            String storedFileName = ImageHelper.generateFilename();
            String storedFullPath = ImageHelper.generateFullPath(this, storedFileName);
            b = ImageHelper.scaleBitmap(b, ImageHelper.getReportSize());
            ImageHelper.storeImage(b, storedFullPath);

            File f = new File(getFilesDir(), storedFileName);
            b = ReduceBitmapSize.decodeFile(f);

            Log.d(TAG, "File extra Image "+ f.getAbsolutePath());
            Log.d(TAG, "Files extra dir "+ getFilesDir());
            // The image goes into the extra photo slot that the fragment asked for in
            // onPhotosRequest.
            mEditReportFragment.setExtraReportPhoto(index, storedFileName, b);
        }else if(requestCode==ACTION_MAKE_SIGNATURE&&resultCode==RESULT_OK){
            Bitmap b = EditSignatureActivity.getBitmap(selectedImageIntent);

            // A null bitmap from the signature screen clears both the signature date and the
            // signature path in the fragment.
            if(b != null) {
                String storedFileName = ImageHelper.generateFilename();
                String storedFullPath = ImageHelper.generateFullPath(this, storedFileName);
                b = ImageHelper.scaleBitmap(b, ImageHelper.getReportSize());
                ImageHelper.storeImage(b, storedFullPath);
                // Unlike the photos, the signature is passed as the full stored path together with
                // the current time.
                mEditReportFragment.setSignatureData(new Date(), storedFullPath);
            } else {
                mEditReportFragment.setSignatureData(null, null);
            }
        }else {
            // Every other request code and any non-OK result is passed to the superclass
            // unchanged.
            super.onActivityResult(requestCode, resultCode, selectedImageIntent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // Touch coordinates are checked directly against the container's bounds. Only
            // ACTION_UP is consumed; other actions go to the superclass.
            if(!mViewBoundsInit || mViewBoundsRect.isEmpty()) {
                measureViewBounds();
            }
            if(!mViewBoundsRect.contains((int)event.getX(), (int)event.getY())) {
                // A tap released outside the container counts as finishing the edit.
                mEditReportFragment.performDoneAction();
            }
            // ACTION_UP is consumed whether it falls inside or outside the container.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onSignatureRequest() {
        Log.v(TAG, "onSignatureRequest()");
        // The ACTION_MAKE_SIGNATURE request code routes the returned bitmap to the signature
        // branch of onActivityResult.
        EditSignatureActivity.startActivityForResult(this, null, ACTION_MAKE_SIGNATURE, mReportId);
    }

    @Override
    public void onPhotoRequest() {
        Log.v(TAG, "onPhotoRequest()");
        mPickedPhotoIndex = -1;
        // When permissions are missing, a request is issued instead, and pickPhoto runs later from
        // onRequestPermissionsResult.
        if(isCameraAndStoragePermissionGranted())
            pickPhoto();
    }

    @Override
    public void onPhotosRequest(int menuItemIndex) {
        Log.v(TAG, "onPhotosRequest()");
        // The menu item index becomes the offset added to ACTION_SELECT_EXTRA_PHOTOS in pickPhoto.
        mPickedPhotoIndex = menuItemIndex;
        if(isCameraAndStoragePermissionGranted())
            pickPhoto();
    }

    private int pickedPhotoIndex = -1;

    private void pickPhoto() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent cmera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The timestamp string names the file in the public DCIM directory. output is replaced on
        // every call, so only the latest capture can be read back.
        Timestamp stamp = new Timestamp(System.currentTimeMillis());
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        output = new File(file, stamp.toString() + ".jpeg");
        cmera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));


        Intent chooser = Intent.createChooser(galleryIntent, getResources().getString(R.string.MachineInfoSelectPhotoKey));
        // The camera intent is added as an initial intent, so it appears in the chooser next to
        // the apps that handle the gallery request.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {cmera});
        // -1 launches with ACTION_SELECT_PICTURE and 2 launches with 12347; a value below -1
        // launches nothing.
        if(mPickedPhotoIndex == -1) {
            startActivityForResult(chooser, ACTION_SELECT_PICTURE);
        } else if(mPickedPhotoIndex > -1) {
            startActivityForResult(chooser, ACTION_SELECT_EXTRA_PHOTOS + mPickedPhotoIndex);
        }
        // The index is reset so that a later request does not reuse a stale slot.
        mPickedPhotoIndex = -1;
    }

    /**
     * Handles three result sources. A null URI means the bitmap in the "data" extra is used. A URI
     * whose string contains the "docs.storage" marker is streamed through the content resolver.
     * Any other URI is resolved to a file path, decoded and rotated.
     */
    private Bitmap getBitmapFromResult(Intent selectedImageIntent) {
        Bitmap scaledBitmap = null;

        Uri selectedImageUri = selectedImageIntent.getData();
        if(selectedImageUri == null){

           scaledBitmap = (Bitmap) selectedImageIntent.getExtras().get("data");


        }else if(selectedImageIntent.getDataString() != null && selectedImageIntent.getDataString().contains("docs.storage")) {
            try {
                scaledBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            String picturePath = ImageHelper.getPath(this, selectedImageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel instead of 4, so a 4000x3000 image decodes to about
            // 24 MB instead of 48 MB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            Bitmap b = BitmapFactory.decodeFile(picturePath, options);
            // The rotation is derived from the file at picturePath and applied to the decoded
            // bitmap.
            b = ImageHelper.getRotatedBitmap(picturePath, b);
            scaledBitmap = b;
        }

        return scaledBitmap;
    }

    /**
     * Below API 23, permissions are granted at install time, so the method returns true. From API
     * 23 on, missing permissions are requested with code 1 and false is returned, and the caller
     * then waits for onRequestPermissionsResult.
     */
    public boolean isCameraAndStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {

            // The order matters because onRequestPermissionsResult checks grantResults[0], which
            // corresponds to WRITE_EXTERNAL_STORAGE.
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (!hasPermissions(PERMISSIONS)) {
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS,
                        1
                );
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

}
