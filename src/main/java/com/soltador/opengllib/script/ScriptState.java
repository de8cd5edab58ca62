package com.soltador.opengllib.script;

import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.spatial.Spatial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the scripting system. A script state can start, pause and
 * interpolate the transforms of objects in a scene.
 *
 */
public class ScriptState {

    /**
     * Callback interface to receive notifications when the animation is complete
     */
    public interface Callback {
        void onComplete();
    }
    private float mDuration;
    private float mCurrentTime, mAmount;
    private ScriptState mNextState; // State to call upon completion
    private boolean mStarted, mPaused;
    private Callback mCallback;
    private boolean mAutoStart = true;
    private Map<Spatial, ScriptedTransform> mTransforms = new HashMap<Spatial, ScriptedTransform>();
    private boolean mEnded;
    private boolean mSnap; // snap means not to interpolate
    private String mName = "";
    private List<ScriptListener> mListeners = new ArrayList<ScriptListener>();
    private boolean mLockMovement;
    private float[] mEndUserTransform;

    public ScriptState() {
    }

    /**
     * Transforms are set only on the first start. Resuming after a pause does not reset them, but
     * listeners are notified on every call.
     */
    public void onStart() {
        mPaused = false;
        if (!mStarted) {
            mStarted = true;
            for (ScriptedTransform t : mTransforms.values()) {
                t.set();
            }
        }
        for (ScriptListener l : mListeners) {
            l.onScriptStarted(this);
        }
    }

    public void onPause() {
        mPaused = true;
    }

    public void update(float timeFrame) {
        if (mStarted && !mPaused) {
            if (mSnap) {
                mCurrentTime = mDuration;
            } else {

                // The time is clamped so mAmount never exceeds 1. For example, a duration of 0.25
                // with frames of 0.1 gives amounts of 0.4, 0.8 and then 1.0.
                mCurrentTime += timeFrame; // amount of time that has passed
                mCurrentTime = Math.min(mCurrentTime, mDuration);
            }
            // A zero duration counts as already complete, giving an amount of 1.
            mAmount = mDuration > 0 ? mCurrentTime / mDuration : 1f;
            for (ScriptedTransform t : mTransforms.values()) {
                if(GLRenderer.supportsNewAnimations()) {
                    t.update(mAmount, mCurrentTime, mDuration);
                }
                else {
                    // Eases the linear progress in and out. For example, an amount of 0.5 gives
                    // sin(π/4)^1.8 ≈ 0.54, and an amount of 1 gives exactly 1.
                    t.update((float) Math.pow(Math.sin(mAmount * 0.5f * Math.PI), 1.8f));
                }
            }

            // The transforms are driven once more at full completion before onEnd, so each one
            // finishes at its end value whatever easing was applied.
            if (mCurrentTime >= mDuration) {
                if(GLRenderer.supportsNewAnimations()) {
                    for (ScriptedTransform t : mTransforms.values()) {
                        t.update(mAmount, mDuration, mDuration);
                    }
                }
                else {
                    for (ScriptedTransform t : mTransforms.values()) {
                        t.update(1f);
                    }
                }
                onEnd();
            }
        }
    }

    /**
     * The callback runs before the listeners, and mNextState is not started here, so advancing to
     * the next state is left to the caller.
     */
    public void onEnd() {
        mStarted = false;
        mEnded = true;
        if (mCallback != null) {
            mCallback.onComplete();
        }

        for (ScriptListener l : mListeners) {
            l.onScriptEnded(this);
        }
    }

    public void start() {
        onStart();
    }

    public void pause() {
        onPause();
    }

    public ScriptState getNextState() {
        return mNextState;
    }

    /**
     * Sets the state to call after this one has finished playing.
     * You could loop it back onto itself if you wanted to repeat over and over
     * @param nextState the state to play next
     * @return this state
     */
    public ScriptState setNextState(ScriptState nextState) {
        mNextState = nextState;
        return this;
    }

    public float getDuration() {
        return mDuration;
    }

    /**
     * Sets how long it takes to complete all transforms in the script
     * @param secs the duration
     * @return this state
     */
    public ScriptState setDuration(float secs) {
        mDuration = secs;
        return this;
    }

    public float getCurrentTime() {
        return mCurrentTime;
    }

    public ScriptState setCurrentTime(float currentTime) {
        this.mCurrentTime = currentTime;
        return this;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public ScriptState setStarted(boolean started) {
        this.mStarted = started;
        return this;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public ScriptState setPaused(boolean paused) {
        this.mPaused = paused;
        return this;
    }

    public boolean isAutoStart() {
        return mAutoStart;
    }

    public ScriptState setAutoStart(boolean autoStartOnSelected) {
        this.mAutoStart = autoStartOnSelected;
        return this;
    }

    /**
     * Add a transform to the script for the given spatial
     * @param spatial the spatial to transform
     * @param transformArgument the transform application to apply to the spatial
     */
    public ScriptState addTransform(Spatial spatial, ScriptedTransform transformArgument) {
        // The map is keyed by spatial, so a second transform for the same spatial replaces the
        // first one.
        mTransforms.put(spatial, transformArgument);
        return this;
    }

    public boolean isEnded() {
        return mEnded;
    }

    public ScriptState setEnded(boolean ended) {
        this.mEnded = ended;
        return this;
    }

    public Callback getCallback() {
        return mCallback;
    }

    /**
     * Set a callback so you can be notified when the script has completed
     * @param callback the callback to notify you on completion
     */
    public ScriptState setCallback(Callback callback) {
        this.mCallback = callback;
        return this;
    }

    /**
     * Clears the flags and rewinds the time, so a restarted state plays from its beginning.
     */
    public void reset() {
        mStarted = mEnded = mPaused = false;
        mCurrentTime = 0;
    }

    public ScriptState setSnap(boolean mSnap) {
        this.mSnap = mSnap;
        return this;
    }

    public String getName() {
        return mName;
    }

    public ScriptState setName(String name) {
        this.mName = name;
        return this;
    }

    public ScriptState addListener(com.soltador.opengllib.script.ScriptListener listener) {
        mListeners.add(listener);
        return this;
    }

    public ScriptState setLockMovement(boolean locked) {
        mLockMovement = locked;
        return this;
    }

    public boolean isLockMovement() {
        return mLockMovement;
    }

    public ScriptState setEndUserTransform(float[] endUserTransform) {
        mEndUserTransform = endUserTransform;
        return this;
    }

    public float[] getEndUserTransform() {
        return mEndUserTransform;
    }
}
