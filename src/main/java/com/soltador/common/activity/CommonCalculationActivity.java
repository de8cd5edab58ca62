/*
 * Base class for machine calculation dialogs, built on the machine loading in
 * CommonMachineActivity. It shows the dialog layout, applies the landscape lock, and keeps touches
 * outside the window from finishing the activity. It only looks up a calculations fragment that is
 * already registered under its tag and never adds one itself. Subclasses return their outcome
 * through sendResult.
 */
package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.soltador.common.R;
import com.soltador.common.fragment.CommonCalculationsFragment;
import com.soltador.objects.Machine;

public abstract class CommonCalculationActivity<T extends Machine> extends CommonMachineActivity<T> {

    private static final String TAG = CommonCalculationActivity.class.getSimpleName();

    protected static final String ON_REVERSE_SIDE_KEY = "ON_REVERSE_SIDE_KEY";

    protected CommonCalculationsFragment mCalculateFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_dialog);
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Touches outside the dialog window are ignored, so a calculation can end only through the
        // activity's own controls.
        setFinishOnTouchOutside(false);
        // This finds a fragment only if one is already registered, for example one restored after
        // recreation; otherwise mCalculateFragment stays null.
        mCalculateFragment = (CommonCalculationsFragment) getSupportFragmentManager().findFragmentByTag(CommonCalculationsFragment.TAG);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A non-null bundle is copied into a result intent with RESULT_OK, and null gives
     * RESULT_CANCELED with no data. The activity is not finished here, so the caller receives the
     * result only when the activity finishes.
     */
    public void sendResult(Bundle bundle) {
        if (bundle != null) {
            Intent data = new Intent();
            data.putExtras(bundle);
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
    }

}
