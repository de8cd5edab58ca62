/*
 * Shows details of a stationary and a movable measuring unit in a dialog-style activity, and
 * shares text built from data the fragment passes back. The units arrive as parcelable extras and
 * are handed to ShowInfoFragment, which calls back onClose or onShare.
 */
package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.soltador.common.R;
import com.soltador.common.fragment.ShowInfoFragment;
import com.soltador.common.measuringunit.MeasuringUnit;

import java.util.Map;
import java.util.Set;

public class ShowInfoActivity extends Activity implements ShowInfoFragment.FragmentListener {

    private static final String STATIONARY_TAG = "Stationary";
    private static final String MOVABLE_TAG = "Movable";
    private ShowInfoFragment mInfoFragment;

    /**
     * Both units go in as parcelable extras; a null unit is read back as null in onCreate.
     */
    public static void startActivity(Activity activity, MeasuringUnit stationary, MeasuringUnit movable){
        Intent i = new Intent(activity, ShowInfoActivity.class);

        i.putExtra(STATIONARY_TAG, stationary);
        i.putExtra(MOVABLE_TAG, movable);

        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_for_dialog);
        if (getResources().getBoolean(R.bool.landscapeOnly)){
            // Only change orientation to landscape if told to
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        MeasuringUnit stationary = null;
        MeasuringUnit movable = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stationary = extras.getParcelable(STATIONARY_TAG);
            movable = extras.getParcelable(MOVABLE_TAG);
        }

        // A fragment restored under its tag is reused; setListener runs only for a newly created
        // one.
        mInfoFragment = (ShowInfoFragment) getFragmentManager().findFragmentByTag(ShowInfoFragment.TAG);
        if(mInfoFragment == null){
            mInfoFragment = ShowInfoFragment.newInstance(stationary, movable);

            getFragmentManager().beginTransaction()
                    .add(R.id.container, mInfoFragment, ShowInfoFragment.TAG)
                    .commit();

            mInfoFragment.setListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.landscapeOnly)){
            // Only change orientation to landscape if told to
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    /**
     * onShare
     */
    @Override
    public void onShare(Object data){
        // Builds a plain-text ACTION_SEND intent. A String[] becomes the app name header plus one
        // "serial;" line per entry, for example {"12", "34"} gives "<app name>:\n12;\n34;\n". A
        // Map becomes "Info:\n" plus "key: value\n " per entry, in the map's key order. Any other
        // type adds no text, only the subject.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""}); // recipients

        if(data instanceof String[]) {
            String dataToShare = getResources().getString(R.string.app_name) + ":\n";
            for(String serial : (String[]) data) {
                dataToShare += serial + ";\n";
            }
            intent.setData(Uri.parse(dataToShare));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, dataToShare);

        } else if(data instanceof Map) {

            //Iterating over Map
            Map<String, Object> deviceInfoToShare = (Map<String, Object>) data;
            String dataToShare = "Info:\n";
            Set<String> keys = deviceInfoToShare.keySet();

            for(String key : keys) {
                dataToShare += key + ": " + deviceInfoToShare.get(key) + "\n ";
            }
            intent.setData(Uri.parse(dataToShare));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, dataToShare);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.AboutKey)); // subject of e-mail

        startActivity(intent);
    }

}
