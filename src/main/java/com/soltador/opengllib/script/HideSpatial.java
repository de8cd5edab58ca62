/*
 * Wraps hideSpatial's fade-to-zero transform in a script state lasting a quarter second.
 */
package com.soltador.opengllib.script;

import android.util.Log;

import com.soltador.opengllib.spatial.Spatial;

public class HideSpatial extends ScriptStateTransforms {

    private static final String TAG = com.soltador.opengllib.script.HideSpatial.class
            .getSimpleName();

    public HideSpatial(Spatial spatial) {
        // When hideSpatial returns null, the varargs constructor skips it and the state carries no
        // transform.
        super(CommonTransforms.hideSpatial(spatial));
        Log.d(TAG, "HideSpatial " + spatial.getName());
        setDuration(0.25f);
    }
}
