/*
 * Base activity that reads a machine parcelled inside a bundle extra of the launching intent and
 * gives it to subclasses through getMachine. Because the intent is kept across recreation,
 * onCreate reads the machine from it again each time.
 */
package com.soltador.common.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

public class CommonMachineActivity<T extends Machine> extends AppCompatActivity {

    private static final String TAG = CommonMachineActivity.class.getSimpleName();

    protected static final String EXTRA_MACHINE = "EXTRA_MACHINE";

    protected static final String EXTRA_MACHINE_BUNDLE = "EXTRA_MACHINE_BUNDLE";

    private T mMachine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // An intent with no extras leaves the machine unset.
        if (getIntent().hasExtra(EXTRA_MACHINE_BUNDLE)) {
            Bundle bundle = getIntent().getBundleExtra(EXTRA_MACHINE_BUNDLE);
            if (bundle.containsKey(EXTRA_MACHINE)) {
                // The cast is unchecked, so because of type erasure a parcel of the wrong subtype
                // fails with ClassCastException only where T is used, not here.
                mMachine = (T) bundle.getParcelable(EXTRA_MACHINE);
            }
        }
    }

    /**
     * Returns null when the intent had no bundle or the bundle lacked the machine.
     */
    public T getMachine() {
        Log.d(TAG, "getMachine()");
        return mMachine;
    }

}
