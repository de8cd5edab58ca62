package com.soltador.common.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the machine library's fragments (machine list, machine details, report list), which
 * load their data with loaders.
 */
public abstract class CommonMachineLibraryFragment extends Fragment {

    /**
     * Starts the loader with this id, or restarts it with the new arguments.
     */
    protected abstract void runQueryLoader(int loaderId, Bundle args);
}
