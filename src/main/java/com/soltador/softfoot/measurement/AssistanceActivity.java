/*
 * Shows a help screen whose content lives in an AssistanceFragment, with a toolbar and an optional
 * landscape lock. Callers open it through the static helper with a request code, so their
 * onActivityResult gets the outcome. onCreate sets the layout, applies the lock, configures the
 * toolbar and then attaches the fragment only if the fragment manager does not already hold one
 * under its tag. onConfigurationChanged applies the same lock again.
 */
package com.soltador.softfoot.measurement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.activity.ToolbarActivity;
import com.soltador.softfoot.R;
import com.soltador.softfoot.measurement.fragment.AssistanceFragment;

public class AssistanceActivity extends ToolbarActivity {

    private static final String TAG = AssistanceActivity.class.getSimpleName();
    private AssistanceFragment mAssistanceFragment;

    /**
     * Launches the screen for a result under the given request code and always returns null, so
     * callers cannot use the return value to reach the activity.
     */
    public static AssistanceActivity startActivityForResult(Activity activity, View transitionView, int requestCode) {
        Intent intent = new Intent(activity, AssistanceActivity.class);
        // Below API 21 the launch carries a scene transition bundle built from transitionView
        // under the "select_device" name; on later levels it is a plain launch.
        if (Build.VERSION.SDK_INT < 21) {
            activity.startActivityForResult(intent, requestCode,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView,
                            "select_device").toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistance);

        // landscapeOnly is a boolean resource, so it can differ per resource configuration; when
        // true, the sensor landscape lock still lets the screen flip between both landscape
        // directions.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            Log.d(TAG, "onConfigurationChanged:inside if " + getResources().getBoolean(R.bool.landscapeOnly));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setupToolbar(true);
        setToolbarTitle(getResources().getString(R.string.AssistanceTitleKey));
        setToolbarSubTitle(null);
        setBackText(getResources().getString(R.string.NavCorrectionShimKey));
        // Looking the fragment up by tag first means that after recreation the instance restored
        // by the framework is reused, instead of a second copy being added into R.id.container.
        mAssistanceFragment = (AssistanceFragment) getFragmentManager().findFragmentByTag(AssistanceFragment.TAG);
        if (mAssistanceFragment == null) {
            mAssistanceFragment = AssistanceFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.container, mAssistanceFragment, AssistanceFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The lock is applied again here because this callback runs instead of onCreate when the
        // activity handles the configuration change itself.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
