/*
 * Shows a BarcodeReaderFragment in the dialog layout and hands the first detected barcode back to
 * the calling activity. The fragment reports through onBarcodeDetected, which puts the Barcode
 * under EXTRA_BARCODE_KEY with RESULT_OK and finishes, while leaving with back sets
 * RESULT_CANCELED.
 */
package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.R;
import com.soltador.common.fragment.BarcodeReaderFragment;
import com.soltador.utilities.Log;

/**
 * Barcode reader activity
 *
 */
public class BarcodeReaderActivity extends AppCompatActivity implements BarcodeReaderFragment.BarcodeReaderListener {

    /**
     * Callers read the detected Barcode from the result intent under this key.
     */
    public static final String EXTRA_BARCODE_KEY = "EXTRA_BARCODE_KEY";
    public static final String TAG = BarcodeReaderActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        setContentView(R.layout.activity_for_dialog);
        // When the landscapeOnly flag is set, this activity requests sensor portrait, and
        // onConfigurationChanged repeats the request.
        if(getResources().getBoolean(R.bool.landscapeOnly))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The fragment is added under its TAG inside R.id.container of the dialog layout, unless a
        // recreated activity already holds the restored one.
        BarcodeReaderFragment fragment = (BarcodeReaderFragment) getSupportFragmentManager().findFragmentByTag(BarcodeReaderFragment.TAG);
        if (fragment == null) {
            fragment = BarcodeReaderFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, BarcodeReaderFragment.TAG).commit();
        }

        // The listener is set on both a new and a found fragment, so a recreated activity still
        // receives detections.
        fragment.setListener(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "onConfigurationChanged()");
        if(getResources().getBoolean(R.bool.landscapeOnly))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onBarcodeDetected(Barcode result) {
        Log.d(TAG, "onBarcodeDetected " + result);
        Intent data = new Intent();
        // The Barcode can be stored directly as an extra because it is Parcelable.
        data.putExtra(EXTRA_BARCODE_KEY, result);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
