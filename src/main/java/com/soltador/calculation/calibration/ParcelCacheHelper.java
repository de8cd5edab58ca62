package com.soltador.calculation.calibration;

import android.os.Parcelable;

/**
 * Cache of parcelable objects, declared by the scanner and the connecting state for the measuring
 * units they handle. Neither stores anything in it yet (their storeCache callbacks only log), so
 * it has no members.
 */
public class ParcelCacheHelper<T extends Parcelable> {

    /**
     * Holds no state, so every instance behaves the same.
     */
    public ParcelCacheHelper() {
    }
}
