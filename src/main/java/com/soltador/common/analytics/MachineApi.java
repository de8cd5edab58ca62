/*
 * Records in preferences whether the machine library or the QR-code library has grown past ten
 * entries. Each created call compares the count it is given with its threshold. In non-debuggable
 * builds only, it then commits a true flag under a public key that AnalyticsHelper listens for.
 */
package com.soltador.common.analytics;

import android.content.Context;

import com.soltador.utilities.Log;

public class MachineApi extends BaseApi {

    private static final String TAG = MachineApi.class.getSimpleName();

    public static final String ELEVEN_MACHINES_IN_LIBRARY_KEY = "ElevenMachinesInLibraryKey";
    public static final String ELEVEN_QR_CODES_IN_LIBRARY_KEY = "ElevenQRCodesInLibraryKey";

    /**
     * Counts are compared with strict greater-than, so a count of 10 leaves the flag alone and 11
     * sets it.
     */
    private static final int MACHINE_COUNT_THRESHOLD = 10;
    private static final int QR_CODE_COUNT_THRESHOLD = 10;

    private boolean mDebuggable;

    private boolean elevenMachinesInLibrary = false;
    private boolean elevenQrCodesInLibrary = false;

    public MachineApi(Context context, boolean debuggable) {
        super(context);
        mDebuggable = debuggable;
    }

    /**
     * The flag is only ever written as true. A later call with a smaller count returns false, and
     * a stored true stays in place.
     */
    public boolean createdMachine(int machineCount) {
        if (!mDebuggable) {
            Log.d(TAG, "createdMachine(" + machineCount + ")");
            if (machineCount > MACHINE_COUNT_THRESHOLD) {
                getEditor().putBoolean(ELEVEN_MACHINES_IN_LIBRARY_KEY, true).commit();
                return true;
            }
        }
        return false;
    }

    public boolean createdQrCode(int qrCodeCount) {
        if (!mDebuggable) {
            Log.d(TAG, "createdQrCode(" + qrCodeCount + ")");
            if (qrCodeCount > QR_CODE_COUNT_THRESHOLD) {
                getEditor().putBoolean(ELEVEN_QR_CODES_IN_LIBRARY_KEY, true).commit();
                return true;
            }
        }
        return false;
    }

    /**
     * These setters change only the in-memory fields and write nothing to preferences.
     */
    public void setElevenMachinesInLibrary(boolean elevenMachinesInLibrary) {
        this.elevenMachinesInLibrary = elevenMachinesInLibrary;
    }

    public void setElevenQrCodesInLibrary(boolean elevenQrCodesInLibrary) {
        this.elevenQrCodesInLibrary = elevenQrCodesInLibrary;
    }
}
