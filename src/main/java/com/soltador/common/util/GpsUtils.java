package com.soltador.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.soltador.utilities.Log;

/**
 * Bluetooth scans find nothing while location is off. This checks the location setting and, when
 * it is off, opens the system's location settings so the user can turn it on (once per run of the
 * app, so a user who declines is not asked again on every scan).
 */
public class GpsUtils {

    private static final String TAG = GpsUtils.class.getSimpleName();

    /**
     * Static, so the flag is shared by every instance and holds for as long as the process lives.
     */
    private static boolean sAskedToTurnOn;

    private final Activity mActivity;

    public interface OnGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }

    public GpsUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Reports whether location is on; when it is off, asks the user to turn it on.
     */
    public void turnGPSOn(OnGpsListener listener) {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Activity.LOCATION_SERVICE);
        // A missing location manager counts as off. Either provider being enabled is enough.
        boolean enabled = locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (!enabled && !sAskedToTurnOn) {
            // Set before the screen opens, so a device without a settings screen is also not asked
            // again.
            sAskedToTurnOn = true;
            try {
                mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No location settings screen");
            }
        }
        // Reports the state at the time of the check, not after the user comes back from settings.
        if (listener != null) {
            listener.gpsStatus(enabled);
        }
    }
}
