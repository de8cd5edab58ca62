package com.soltador.opengllib.script;

import android.util.Log;

import com.soltador.opengllib.spatial.Spatial;

/**
 * {@link ScriptStateTransforms} that fades in the supplied {@link Spatial}.
 *
 */
public class ShowSpatial extends ScriptStateTransforms {
	private static final String TAG = ShowSpatial.class.getSimpleName();

	/**
	 * Constructor that uses the common show transform for the provided spatial.
	 */
	public ShowSpatial(final Spatial spatial, final float alpha) {
		// Builds the shared show transform for the spatial and alpha; the quarter-second duration
		// is set below.
		super(CommonTransforms.showSpatial(spatial, alpha));
		Log.d(TAG, "ShowSpatial(" + spatial.getName() + ", " + alpha + ")");
		this.setDuration(0.25f);
	}
}
