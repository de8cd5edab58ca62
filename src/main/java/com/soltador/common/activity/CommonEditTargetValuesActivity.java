/*
 * Base class for the target-values editing dialog, built on the machine loading in
 * CommonMachineActivity. It shows the dialog layout, applies the landscape lock and keeps touches
 * outside the window from finishing it. On first creation it adds a fragment that the subclass
 * builds from the machine in the launching intent. After recreation it reuses the fragment that
 * was restored under the tag.
 */
package com.soltador.common.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.soltador.common.R;
import com.soltador.common.fragment.CommonEditTargetValuesFragment;
import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

public abstract class CommonEditTargetValuesActivity<T extends Machine> extends CommonMachineActivity<T> implements CommonEditTargetValuesFragment.CommonEditTargetValuesFragmentListener {

    private static final String TAG = CommonEditTargetValuesActivity.class.getSimpleName();

    public static final String EXTRA_UPDATED_MACHINE = "EXTRA_UPDATED_MACHINE";

    private CommonEditTargetValuesFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_dialog);
        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Touches outside the dialog window do not finish the activity, so editing ends only
        // through its own controls.
        setFinishOnTouchOutside(false);
        FragmentManager fragmentManager = getSupportFragmentManager();

        mFragment = (CommonEditTargetValuesFragment) fragmentManager.findFragmentByTag(CommonEditTargetValuesFragment.TAG);
        // The fragment is built only when none is registered under the tag, so a recreated
        // activity keeps the restored fragment and its state.
        if (mFragment == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String json = sharedPref.getString("machineObject", "");
            Gson gson = new Gson();
            Machine obj = gson.fromJson(json, Machine.class);
            // The machine comes from the launching intent through getMachine and is null when the
            // intent had no machine bundle.
            mFragment = createFragment(getMachine());
            fragmentManager.beginTransaction().add(R.id.container, mFragment, CommonEditTargetValuesFragment.TAG).commit();
        }

    }

    /**
     * Called only on first creation; the returned fragment is added to the container under
     * CommonEditTargetValuesFragment.TAG.
     */
    protected abstract CommonEditTargetValuesFragment createFragment(T machine);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

}
