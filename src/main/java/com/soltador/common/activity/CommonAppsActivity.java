/*
 * Shows a shared apps screen in a dialog-style layout and adds its fragment to the container only
 * once. When the landscapeOnly resource is true, onCreate locks the screen to sensor landscape,
 * and onConfigurationChanged applies the lock again. Other code opens the screen through the
 * static startActivity helper rather than building the intent itself.
 */
package com.soltador.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.soltador.common.R;
import com.soltador.common.fragment.CommonAppsFragment;
import com.soltador.utilities.Log;

public class CommonAppsActivity extends AppCompatActivity {

    private static final String TAG = CommonAppsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_for_dialog);
        // landscapeOnly is a boolean resource, so its value can differ between resource
        // qualifiers; the lock is set only when it is true and is never cleared here.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment is added only when none is registered under its tag, so a recreated activity
        // keeps the restored instance.
        if (fragmentManager.findFragmentByTag(CommonAppsFragment.TAG) == null) {
            fragmentManager.beginTransaction().add(R.id.container, CommonAppsFragment.getInstance(), CommonAppsFragment.TAG).commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
        // This callback runs only for configuration changes the activity handles itself without
        // being recreated, so onCreate does not run again and the lock has to be reapplied here.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public static void startActivity(Context context) {
        Log.d(TAG, "startActivity()");
        Intent intent = new Intent(context, CommonAppsActivity.class);
        // REORDER_TO_FRONT brings an instance already in the task to the front instead of stacking
        // a second one, and in that case onCreate is not called again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
