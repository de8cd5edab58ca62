package com.soltador.opengllib.script;

import android.animation.TimeInterpolator;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;

/**
 * A class that defines the difference between two states (visibility, rotation,
 * position, fade etc) of a {@link Spatial}.
 *
 */
public class ScriptedTransform {
	private static final String TAG = ScriptedTransform.class.getSimpleName();
    /** The start position. */
    private Vector3f startTranslation;
    /** The end position. */
    private Vector3f endTranslation = new Vector3f();
    /** The start rotation. */
    private Quaternion startRotation;
    /** The end rotation. */
    private Quaternion endRotation = new Quaternion();
    /** The {@link Spatial} that is affected by this transform. */
    protected Spatial spatial;
    /** Starting alpha. (Default -1, i e no fading). -1 means no fading. */
    private float startAlpha = -1;
    /** Ending alpha. (Default -1, i e no fading). -1 means no fading. */
    private float endAlpha = -1;
    /** Rotation multiplication factor (speed) */
    private float rotationInterpolationFactor = 1f;
    /** Vector multiplication factor (speed) */
    private float vectorInterpolationFactor = 1f;
    /** Starting visibility */
    private boolean startVisible = true;
    /** Ending visibility */
    private boolean endVisible = true;
    /** Have we initialized values? **/
    private boolean mInit = false;
    /** Used when interpolating non-linear. **/
    private TimeInterpolator mTimeInterpolator;
    /** Name of the transform. Default is object's simple class name. **/
    private String mName;

    public ScriptedTransform() {
    	mName = this.getClass().getSimpleName();
    }

    public ScriptedTransform(final String name) {
    	mName = name;
    }

    /**
     * Initializes values.
     */
    public void set() {
        // Start values left unset are taken from the spatial's current state, so set() must run
        // after setSpatial() and before update().
        if (startRotation == null)
            startRotation = spatial.getLocalRotation().clone();
        if (startTranslation == null)
            startTranslation = spatial.getLocalTranslation().clone();
        spatial.setLocalRotation(startRotation);
        spatial.setLocalTranslation(startTranslation);
    }

    /**
     * Updates the object state according to the interpolation progress toward
     * the end state.
     *
     * @param percentage
     *            The percentage progress between start and end current value
     *            (0..1)
     */
    public void update(float percentage) {

        // Rotation is written into the spatial's own quaternion; the factor scales speed, so a
        // factor of 2 reaches the end rotation at 0.5 progress.
        if (!startRotation.equals(endRotation)) {

            spatial.getLocalRotation().slerp(startRotation, endRotation,
                    percentage * rotationInterpolationFactor);
        }

        // Translation is reset to the start and then interpolated toward the end, so the result
        // depends only on percentage and not on earlier frames.
        if (!startTranslation.equals(endTranslation)) {
            spatial.setLocalTranslation(startTranslation);
            spatial.getLocalTranslation().interpolate(
                    endTranslation,
                    percentage * vectorInterpolationFactor);
        }

        // Visibility changes play out only over the last fifth of progress: (percentage - 0.8) * 5
        // maps 0.8..1 to 0..1, e.g. 0.9 gives alpha 0.5.
        if (startVisible != endVisible && percentage > 0.8f) {
            if (endVisible) {
                fadeSpatial(spatial, (percentage - 0.8f) * 5f);
            } else {
                // Fading out runs the other way over the same window, e.g. 0.9 gives (1 - 0.9) * 5
                // = 0.5 and 1.0 gives 0.
                fadeSpatial(spatial, (1 - percentage) * 5f);
            }
        } else if (!startVisible && !endVisible) {
            fadeSpatial(spatial, 0f);
        }

        else if ( (startAlpha > -1) && (endAlpha > -1)) {
            if (Float.compare(startAlpha, endAlpha) != 0)
                fadeSpatial(spatial, startAlpha + percentage * (endAlpha - startAlpha));
        }

        spatial.updateTransforms();

    }

    /**
     * Updates the object state according to the interpolation progress toward
     * the end state.
     *
     * @param normalizedProgress
     *            The percentage progress between start and end current value
     *            (0..1)
     * @param startTime
     *            Not used.
     * @param endTime
     *            Not used.
     */
    public void update(float normalizedProgress, float startTime, float endTime) {
    	//Apply the start visibility and alpha on the first update
    	if (!mInit) {
    		spatial.setVisible(startVisible);
    		if (startAlpha != -1) {
    			fadeSpatial(spatial, startAlpha);
    		}
    		mInit = true;
    	}
    	
    	float progress = normalizedProgress;

    	// The interpolator reshapes only the interpolation value; the checks against 1 below still
    	// use the raw progress so completion is detected exactly.
    	if (mTimeInterpolator != null) {
    		progress = mTimeInterpolator.getInterpolation(normalizedProgress);
    	}

        if (!startRotation.equals(endRotation)) {
            spatial.getLocalRotation().slerp(startRotation, endRotation,
                    progress * rotationInterpolationFactor);
        }

        if (!startTranslation.equals(endTranslation)) {
            spatial.setLocalTranslation(startTranslation);
            spatial.getLocalTranslation().interpolate(
                    endTranslation,
                    progress * vectorInterpolationFactor);
        }
        if ( (startAlpha > -1) && (endAlpha > -1)) {
            if (Float.compare(startAlpha, endAlpha) != 0) {
                fadeSpatial(spatial, startAlpha + progress * (endAlpha - startAlpha));
                //Snap to the end alpha once the transform has completed
                if (Float.compare(normalizedProgress, 1f) == 0) {
                	fadeSpatial(spatial, endAlpha);
                }
            }
        }   
        // End visibility is applied only when progress is exactly 1, so a run that stops short
        // keeps the start visibility.
        if (Float.compare(normalizedProgress, 1f) == 0) {
        	spatial.setVisible(endVisible);
        }
        spatial.updateTransforms();
    }

    /**
     * Alpha is pushed into every Geometry under a Node, recursing through nested Nodes; each
     * material is cast to AbstractMaterial.
     */
    private void fadeSpatial(final Spatial spatial, final float alpha) {
    	if (spatial instanceof Node) {
    		for (final Spatial child : ((Node)spatial).getChildren()) {
    			if (child instanceof Node) {
    				fadeSpatial(child, alpha);
    			}
    			else if (child instanceof Geometry) {
    				((AbstractMaterial)((Geometry)child).getMaterial()).setAlpha(alpha);
    	    	}
    		}
    	}
    	else if (spatial instanceof Geometry) {
			((AbstractMaterial)((Geometry)spatial).getMaterial()).setAlpha(alpha);
    	}
    }

    public Spatial getSpatial() {
        return spatial;
    }

    /**
     * End state defaults to the spatial's current state, so a transform with no explicit end
     * values leaves that property unchanged.
     */
    public void setSpatial(Spatial spatial) {
        this.spatial = spatial;
        // Start values already set are overwritten in place with the new spatial's current state.
        if (this.startRotation != null)
            this.startRotation.set(spatial.getLocalRotation());
        if (this.startTranslation != null)
            this.startTranslation.set(spatial.getLocalTranslation());

        this.endRotation.set(spatial.getLocalRotation());
        this.endTranslation.set(spatial.getLocalTranslation());
    }

    public Vector3f getStartTranslation() {
        return startTranslation;
    }

    public void setStartTranslation(Vector3f startTranslation) {
        this.startTranslation = startTranslation;
    }

    public Vector3f getEndTranslation() {
        return endTranslation;
    }

    public void setEndTranslation(Vector3f endTranslation) {
        this.endTranslation = endTranslation;
    }

    public Quaternion getStartRotation() {
        return startRotation;
    }

    public void setStartRotation(Quaternion startRotation) {
        this.startRotation = startRotation;
    }

    public Quaternion getEndRotation() {
        return endRotation;
    }

    public void setEndRotation(Quaternion endRotation) {
        this.endRotation = endRotation;
    }

    /**
     * @return the start alpha value (0..1). Returns -1 if no
     *         fade is being performed.
     */
    public float getStartAlpha() {
        return this.startAlpha;
    }

    /**
     * Set the start alpha between 0 (transparent) and 1 (visible)
     * @param startAlpha
     */
    public void setStartAlpha(float startAlpha) {
        this.startAlpha = startAlpha;
    }

    /**
     * @return the end alpha value (0..1). Returns -1 if no
     *         fade is being performed.
     */
    public float getEndAlpha() {
        return this.endAlpha;
    }

    /**
     * Set the end alpha between 0 (transparent) and 1 (visible)
     * @param endAlpha
     */
    public void setEndAlpha(float endAlpha) {
        this.endAlpha = endAlpha;
    }

    public boolean isStartVisible() {
        return this.startVisible;
    }

    public void setStartVisible(boolean startVisible) {
        this.startVisible = startVisible;
    }

    public boolean isEndVisible() {
        return this.endVisible;
    }

    public void setEndVisible(boolean endVisible) {
        this.endVisible = endVisible;
    }

    public void setRotationInterpolationFactor(float rotationInterpolationFactor) {
        this.rotationInterpolationFactor = rotationInterpolationFactor;
    }

    public void setVectorInterpolationFactor(float vectorInterpolationFactor) {
        this.vectorInterpolationFactor = vectorInterpolationFactor;
    }

    /**
     * Alpha values, interpolation factors, the interpolator and the name's init state are not
     * copied; start values must be non-null or this throws.
     */
    @Override
    public Object clone() {
        ScriptedTransform clone = new ScriptedTransform(mName);
        clone.setSpatial(this.spatial);
        clone.setEndVisible(this.endVisible);
        clone.setStartVisible(this.startVisible);
        clone.setStartRotation(this.startRotation.clone());
        clone.setEndRotation(this.endRotation.clone());
        // setSpatial above already wrote the end values, so these clones replace them with this
        // transform's values.
        clone.setStartTranslation(this.startTranslation.clone());
        clone.setEndTranslation(this.endTranslation.clone());
        return clone;
    }

    public void setTimeInterpolator(final TimeInterpolator timeInterpolator) {
    	mTimeInterpolator = timeInterpolator;
    }

    /**
     * @return null if we should interpolate linear.
     */
    public TimeInterpolator getTimeInterpolator() {
    	return mTimeInterpolator;
    }
}
