package com.soltador.opengllib.script;

/**
 * A class to queue multiple scripted states, as an alternative to
 * chaining states together with setNextState().
 *
 */
public abstract class QueuedScriptStates extends ScriptState {

    /**
     * Counts the non-null states linked after this one. The counter stays 0 when nothing was
     * queued.
     */
    protected static final String TAG = QueuedScriptStates.class.getSimpleName();
    int states = 0;

    public QueuedScriptStates(ScriptState... states) {
        super();
        queueScriptStates(states);
    }

    /**
     * Chains the non-null states in order, each pointing to the next, and points this state at the
     * first one. Calling this again restarts the count but does not clear the existing links.
     */
    public void queueScriptStates(ScriptState... states) {
        this.states = 0;
        if (states.length == 0)
            return;
        int i = 0;
        // skip over any leading nulls
        while (i < states.length && states[i] == null) {
            i++;
        }
        if (i == states.length)
            return;

        // start the queuing
        this.states++;
        setNextState(states[i++]);
        // This is the state just passed to setNextState, after i++ has moved past it.
        ScriptState lastNonNullScript = states[i - 1];
        // now we are at the second element
        while (i < states.length) {
            // skip any null elements
            while (i < states.length && states[i] == null) {
                i++;
            }
            if (i == states.length)
                break;
            lastNonNullScript.setNextState(states[i]);
            lastNonNullScript = states[i];
            this.states++;
            i++;
        }
    }

    /**
     * Walks "states" links from this state to put the callback on the last queued state, so it
     * fires when the whole queue finishes. With an empty queue, getNextState is null and this
     * throws NullPointerException.
     */
    @Override
    public ScriptState setCallback(Callback callback) {
        ScriptState lastState = getNextState();
        for (int i = 1; i < states; i++) {
            lastState = lastState.getNextState();
        }

        lastState.setCallback(callback);
        return this;
    }

    /**
     * Appends after the last counted state. As with setCallback, this needs at least one queued
     * state.
     */
    public ScriptState addStateToEnd(ScriptState state) {
        ScriptState lastState = getNextState();
        for (int i = 1; i < states; i++) {
            lastState = lastState.getNextState();
        }

        lastState.setNextState(state);
        states++;
        return this;
    }
}
